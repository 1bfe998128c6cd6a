/*
 * Maps Java constants to the snake_case strings that MeasurementLogger logs as event names and
 * user property names.
 */
package jp.vellevio.thumbnailbookmark.analytics;

/**
 * MeasurementNames
 *
 * Names of the events and user properties logged by MeasurementLogger.
 */

public interface MeasurementNames {

    enum Event {

        BookmarkTutorialBegin("bookmark_tutorial_begin"),
        BookmarkTutorialComplete("bookmark_tutorial_complete"),
        BookmarkAddUrlBegin("bookmark_add_url_begin"),
        BookmarkAddUrlComplete("bookmark_add_url_complete"),
        BookmarkOpenUrl("bookmark_open_url"),
        BookmarkImportBegin("bookmark_import_begin"),
        BookmarkImportComplete("bookmark_import_complete");

        /**
         * The string actually logged: BookmarkOpenUrl logs "bookmark_open_url", and the constant's
         * name() is never used.
         */
        final String eventName;

        Event(String name) {
            eventName = name;
        }

    }

    enum UserProperty {

        AppFirstAccessTime("app_first_access_time"),
        AppLastAccessTime("app_last_access_time"),
        AppDatabaseState("app_database_state"),
        CountBookmarks("count_bookmarks"),
        CountFolders("count_folders"),
        ViewType("view_type");

        /**
         * The string used as the user property name: CountFolders sets "count_folders".
         */
        final String propertyName;

        UserProperty(String name) {
            propertyName = name;
        }

    }
}
