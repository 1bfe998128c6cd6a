package jp.vellevio.thumbnailbookmark.core;

import java.util.Locale;

/**
 * Fills the store: default bookmarks and folders for a locale, and bookmarks copied from a browser.
 */
public interface LocaleManager {
    public void provisionBookmarks(final Locale locale);
    public void provisionFolders(final Locale locale);
    public int migrateBookmarks();
}
