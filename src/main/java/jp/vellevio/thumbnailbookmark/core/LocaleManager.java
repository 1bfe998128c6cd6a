package jp.vellevio.thumbnailbookmark.core;

import java.util.Locale;

/**
 * Locale handling, split into applying a locale, saving it and reading the mode.
 */
public interface LocaleManager {
    public void setLocale(final Locale locale);
    public void saveLocale(final Locale locale);
    public int getLocaleMode();
}
