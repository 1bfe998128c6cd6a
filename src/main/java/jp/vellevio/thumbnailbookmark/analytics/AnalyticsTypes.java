/*
 * Fixed vocabularies for analytics hits: event categories, screen names and event actions.
 * AnalyticsReporter sends each constant's name() as the hit string, so the spelling of a constant
 * is the value that reaches the reports.
 */
package jp.vellevio.thumbnailbookmark.analytics;

public interface AnalyticsTypes {

    /**
     * Passed as the event category; Notification and Error have no action whose name begins with
     * theirs, while every other category does.
     */
    enum Category {
        Launch,
        UserLeave,
        Bookmark,
        Folder,
        Cache,
        Menu,
        Fab,
        Tab,
        Ad,
        AddBookmark,
        Config,
        Notification,
        Error,
        Import,
        Export,
        Backup,
        Restore,
        Migrate,
        Search
    }

    /**
     * Sent by sendScreenView as the tracker's screen name.
     */
    enum Screen {
        GridScreen,
        ListScreen,
        IconScreen,
        EmptyScreen,
        SettingsScreen,
        BrowserScreen,
        SaveScreen,
        ImportExportScreen,
        BackupRestoreScreen,
        HelpScreen,
    }

    /**
     * Passed as the event action; callers pair each action with the category whose name it starts
     * with, but nothing in the types enforces that pairing.
     */
    enum Action {
        LaunchByNormal,
        LaunchByRestart,
        LaunchByComeBackFromBrowser,
        LaunchByNotification,
        UserLeaveByHomeButton,
        UserLeaveByBackButton,
        BookmarkCount,
        BookmarkOpen,
        BookmarkShowAll,
        FolderCount,
        FolderOpen,
        CacheStatus,
        MenuFolderRename,
        MenuFolderDelete,
        MenuFolderMove,
        MenuRefreshThumbnail,
        MenuBookmarkEdit,
        MenuBookmarkDelete,
        MenuBookmarkShare,
        MenuBookmarkMove,
        MenuMultipleMove,
        MenuMultipleDelete,
        MenuOpenNavigationView,
        MenuSwitchView,
        MenuRefresh,
        MenuHome,
        MenuWebsite,
        MenuHelp,
        MenuShareApp,
        MenuRateOurApp,
        MenuReport,
        MenuImportExport,
        MenuBackupRestore,
        MenuSettings,
        FabAddFolder,
        FabAddBookmarkUseSearchEngine,
        FabAddBookmarkEnterUrlManually,
        TabLastTabName,
        AdBannerLoad,
        AdBannerLoadFail,
        AddBookmarkFromBrowser,
        AddBookmarkFromApp,
        ConfigViewType,
        ConfigBookmarkDataSrc,
        ConfigShowInBar,
        ConfigOperationSystem,
        ImportCompleted,
        ImportFailed,
        ExportCompleted,
        ExportFailed,
        BackupCompleted,
        BackupFailed,
        RestoreCompleted,
        RestoreFailed,
        MigrateCompleted,
        MigrateFailed,
        SearchInGoogle,
        SearchInBookmark,
    }

}
