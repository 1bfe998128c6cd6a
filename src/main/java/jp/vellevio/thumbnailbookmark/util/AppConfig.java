/*
 * Static helpers for the app's settings and device-dependent values. The data source, the sort
 * fields and orders, and the first-run flag all live in the private "AppConf" SharedPreferences
 * file, written with synchronous commit() calls. getBookmarkDataSource turns the stored source
 * name into a content provider URI, and on Android 6.0 and newer it always picks the app's own
 * bookmarks. Other helpers size grids by orientation and tablet resource flags, build search URLs,
 * set up the image loader, send local refresh and restart broadcasts, and post the ongoing
 * bookmark-count notification.
 */
package jp.vellevio.thumbnailbookmark.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.activity.MainActivity;
import jp.vellevio.thumbnailbookmark.core.BookmarkFileIo;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;
import jp.vellevio.thumbnailbookmark.core.ThumbnailDownloader;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants.SortOrder;

public final class AppConfig
{
	/**
	 * Read by SourceChoiceListener: while false, picks 0 and 1 in the source dialog are replaced
	 * by 2. Nothing in this class sets it.
	 */
	public static boolean browserSourcesSupported = false;
	/**
	 * Index into bookmark_source_values for the choice made in the source dialog.
	 * SourceChoiceListener sets it and SourceOkListener saves it; it starts at 0.
	 */
	public static int pendingDataSource = 0;

	public static void saveBookmarkDataSource(Context context, int newIdx) {
		// The string at newIdx is stored, not the index, and it is what getBookmarkDataSource's
		// switch compares with. An out-of-range newIdx throws ArrayIndexOutOfBoundsException.
		String[] sources = context.getResources().getStringArray(R.array.bookmark_source_values);
		SharedPreferences prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("bookmark_data_source", sources[newIdx]);
		// commit() writes synchronously, so a read or restart that follows sees the new value.
		editor.commit();
	}

	public static void saveBookmarkSortField(Context context, String newSortField) {
		SharedPreferences prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("bookmark_sort_field", newSortField);
		editor.commit();
	}

	public static void saveBookmarkSortOrder(Context context, SortOrder newSortOrder) {
		SharedPreferences prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Stored by enum name, e.g. "DESC", which getBookmarkSortOrder compares against.
		editor.putString("bookmark_sort_order", newSortOrder.name());
		editor.commit();
	}
	
	public static void saveFolderSortField(Context context, String newSortField) {
		SharedPreferences prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("folder_sort_field", newSortField);
		editor.commit();
	}

	public static void saveFolderSortOrder(Context context, SortOrder newSortOrder) {
		SharedPreferences prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("folder_sort_order", newSortOrder.name());
		editor.commit();
	}
	
	public static String getBookmarkSortField(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
		// "date" is used until a field has been saved.
		return prefs.getString("bookmark_sort_field", "date");
	}

	public static SortOrder getBookmarkSortOrder(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
		String sort = prefs.getString("bookmark_sort_order", SortOrder.DESC.name());
		// Any stored value other than "DESC" maps to ASC. With nothing stored, the default is
		// DESC.
		return (SortOrder.DESC.name().equals(sort)) ? SortOrder.DESC : SortOrder.ASC;
	}

	public static String getFolderSortField(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
		return prefs.getString("folder_sort_field", "name");
	}

	public static SortOrder getFolderSortOrder(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
		// Same mapping as for bookmarks, but an unset folder order defaults to ASC.
		String sort = prefs.getString("folder_sort_order", SortOrder.ASC.name());
		return (SortOrder.DESC.name().equals(sort)) ? SortOrder.DESC : SortOrder.ASC;
	}

	public static void setFirstRunDone(Context context) {
		SharedPreferences pref = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Storing false makes isFirstRun return false from now on. The absent key defaults to
		// true, so a fresh install counts as a first run.
		editor.putBoolean("first_run_flag", false);
		editor.commit();
	}

	public static boolean isFirstRun(Context context) {
		SharedPreferences pref = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
		return pref.getBoolean("first_run_flag", true);
	}

	private static boolean isPackageInstalled(Context context, String packagename) {
		try {
			// Only whether the lookup succeeds matters; NameNotFoundException means the package is
			// absent.
			context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}   
	}

	/**
	 * Check if using internal bookmarks data source.
	 */
	public static boolean isInternalSource(Context context) {
		Uri sourceUri = getBookmarkDataSource(context);
		// This always holds on Android 6.0 and newer, because getBookmarkDataSource returns this
		// URI there.
		return sourceUri.equals(BookmarkUris.BOOKMARKS_URI);
	}

	/**
	 * Get user preferred bookmarks data source. Return value is actual content 
	 * provider URI for the data source. If user specified CHROME and Chrome is not
	 * installed, it returns default browser content provider URI.
	 */
	public static Uri getBookmarkDataSource(Context context)
	{
		Uri result = BookmarkConstants.browserBookmarksUri;
		// if running Android 6.0 or higher, use built-in file stored bookmarks instead of browser ones
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = BookmarkUris.BOOKMARKS_URI;
		} else {
			SharedPreferences prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
			// "INTERNAL" is used when nothing is stored. A value matching no case keeps the
			// browser URI set above.
			String source = prefs.getString("bookmark_data_source", "INTERNAL");
			switch (source) {
			case "DEFAULT" :
				result = BookmarkConstants.browserBookmarksUri;
				break;
			case "CHROME" :
				// check if Chrome is installed or not
				// if Chrome is not installed, use default browser
				if (isPackageInstalled(context, "com.android.chrome")) {
					result = BookmarkConstants.chromeBookmarksUri;
				} else {
					result = BookmarkConstants.browserBookmarksUri;
				}
				break;
			case "INTERNAL" :
				result = BookmarkUris.BOOKMARKS_URI;
				break;
			}
		}
		return result;
	}
	
	public static String getGoogleSearchUrl(Context context, String query) {
		String encodedQuery = query;
		try {
			// Form encoding turns spaces into '+', so "a b" becomes "a+b". UTF-8 is always
			// supported, so the raw-query fallback is not normally reached.
			encodedQuery = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// keep the query as it is
		}
		// The encoded query is appended as is, so the resource string must end where the query
		// belongs.
		return context.getString(R.string.google_search_url) + encodedQuery;
	}

	public static String getGoogleSuggestUrl(Context context, String query) {
		String encodedQuery = query;
		try {
			encodedQuery = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// keep the query as it is
		}
		return context.getString(R.string.google_suggest_url) + encodedQuery;
	}

	/**
	 * extract host part from input URL; empty string if it cannot be parsed.
	 */
	public static String getHost(String urlInput) {
		try {
			if (!Strings.isNullOrEmpty(urlInput)) {
				URL url = new URL(urlInput);
				return url.getHost();
			}
		} catch (MalformedURLException e) {
		}
		return "";
	}

	public static boolean isLandscape(Context context) {
		return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	private static boolean isTablet7Inch(Context context) {
		// These are resource booleans, so the result follows whichever resource variant the device
		// matches.
		return context.getResources().getBoolean(R.bool.tablet_07_inch);
	}

	private static boolean isTablet8Inch(Context context) {
		return context.getResources().getBoolean(R.bool.tablet_08_inch);
	}

	private static boolean isTablet10Inch(Context context) {
		return context.getResources().getBoolean(R.bool.tablet_10_inch);
	}

	/**
	 * get number of columns in folder view.
	 */
	public static int getFolderColumnCount(Context context) {
		// Checks the larger sizes first, so if several flags are true the largest wins. Landscape
		// gives 7, 6 or 4 columns; portrait gives 5, 5, 4 or 3 for 10-inch, 8-inch, 7-inch and
		// other devices. The initial 3 is always overwritten.
		int columnCount = 3;
		if (isLandscape(context)) {
			if (isTablet10Inch(context) || isTablet8Inch(context)) {
				columnCount = 7;
			} else if (isTablet7Inch(context)) {
				columnCount = 6;
			} else {
				columnCount = 4;
			}
		} else if (isTablet10Inch(context)) {
			columnCount = 5;
		} else if (isTablet8Inch(context)) {
			columnCount = 5;
		} else if (isTablet7Inch(context)) {
			columnCount = 4;
		} else {
			columnCount = 3;
		}
		return columnCount;
	}

	/**
	 * get number of columns in bookmark view.
	 */
	public static int getBookmarkColumnCount(Context context) {
		// Every branch gives one column fewer than getFolderColumnCount for the same case:
		// landscape 6, 5 or 3, portrait 4, 4, 3 or 2.
		int columnCount = 3;
		if (isLandscape(context)) {
			if (isTablet10Inch(context) || isTablet8Inch(context)) {
				columnCount = 6;
			} else if (isTablet7Inch(context)) {
				columnCount = 5;
			} else {
				columnCount = 3;
			}
		} else if (isTablet10Inch(context)) {
			columnCount = 4;
		} else if (isTablet8Inch(context)) {
			columnCount = 4;
		} else if (isTablet7Inch(context)) {
			columnCount = 3;
		} else {
			columnCount = 2;
		}
		return columnCount;
	}

	/**
	 * Get screen width in pixel.
	 */
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point size = new Point();
		// The size follows the current orientation, so width and height swap on rotation.
		disp.getSize(size);
		return size.x;
	}

	/**
	 * Get screen height in pixel.
	 */
	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point size = new Point();
		disp.getSize(size);
		return size.y;
	}

	/**
	 * Convert input density-independent pixel value to pixel value.
	 */
	public static int dpToPx(Context context, int inputDp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// For density 2.0, 48 dp gives 96 px. For density 1.5, 5 dp is 7.5 and rounds to 8.
		return Math.round(inputDp * scale);
	}

	public static void initImageLoader(Context context)
	{
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.showImageOnLoading(R.drawable.ic_image_loading);
		optionsBuilder.showImageForEmptyUri(R.drawable.ic_image_nothumbnail);
		optionsBuilder.showImageOnFail(R.drawable.ic_image_failed);
		// Clears a recycled view first, so its previous image is not shown while the new one
		// loads.
		optionsBuilder.resetViewBeforeLoading(true);
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisk(true);
		// RGB_565 uses 2 bytes per pixel instead of 4 and keeps no alpha channel, halving memory
		// for cached thumbnails.
		DisplayImageOptions.Builder configuredBuilder = optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
		// new Handler() binds to the calling thread's Looper and throws without one, so this
		// method must run on a thread that has one, such as the main thread.
		configuredBuilder.extraForDownloader(new Handler());
		DisplayImageOptions defaultOptions = configuredBuilder.build();
		ImageLoaderConfiguration config = AppConfig.buildImageLoaderConfig(context, defaultOptions);
		ImageLoader.getInstance().init(config);
	}

	/**
	 * The library's defaults, with these display options, ThumbnailDownloader as the downloader of
	 * every URI (it renders thumbnail:// ones and hands the rest to its base) and a pool of 5
	 * threads.
	 */
	public static ImageLoaderConfiguration buildImageLoaderConfig(Context context, DisplayImageOptions defaultOptions) {
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
		builder.defaultDisplayImageOptions(defaultOptions);
		builder.imageDownloader(new ThumbnailDownloader(context));
		builder.threadPoolSize(5);
		return builder.build();
	}

	public static void showBrowserUnsupportedToast(Context context) {
		// The resource string takes one format argument, filled with the Android release version.
		String text = String.format(context.getText(R.string.browser_bookmark_unsupported).toString(), Build.VERSION.RELEASE);
		Toast.makeText(context,
				text,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Send broadcast to local receivers asking them to refresh.
	 */
	public static void sendRefreshBroadcast(Context context) {
		// Only receivers registered with LocalBroadcastManager in this process get it.
		Intent intent = new Intent("jp.vellevio.thumbnailbookmark.REFRESH_REQUIRED");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void sendRefreshWithScrollBroadcast(Context context) {
		Intent intent = new Intent("jp.vellevio.thumbnailbookmark.REFRESH_REQUIRED");
		// Same action as sendRefreshBroadcast; only this boolean extra tells the two apart, so
		// receivers must read it.
		intent.putExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_INIT_SCROLL_POS", true);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Send broadcast to local receivers asking for a restart.
	 */
	public static void sendRestartBroadcast(Context context) {
		Intent intent = new Intent("jp.vellevio.thumbnailbookmark.RESTART_REQUIRED");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void showNotification(Context context) {
		// The count is read once per call, so the notification shows a snapshot; calling again
		// re-posts it with a fresh count.
		int bookmarkCount = BookmarkFileIo.getBookmarkCount(context);

		CharSequence ticker = context.getText(R.string.app_name);
		// Locale.US keeps the number formatting the same whatever the device locale.
		String text = String.format(Locale.US,
				context.getString(R.string.show_in_bar_detail),
				bookmarkCount);

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher);

		// Ongoing and without auto-cancel, the notification stays after a tap and cannot be swiped
		// away.
		Notification.Builder builder = new Notification.Builder(context)
				.setTicker(ticker)
				.setSmallIcon(R.drawable.ic_star)
				.setLargeIcon(largeIcon)
				.setContentTitle(ticker)
				.setContentText(text)
				.setAutoCancel(false)
				.setOngoing(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android 8.0 and newer a notification is shown only if a channel with this id has
			// been created.
			builder.setChannelId("channel_shortcut");
		}

		Intent intent = new Intent(context, MainActivity.class);

		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Lets MainActivity tell a launch from this notification apart from a normal launcher
		// launch.
		intent.putExtra("jp.vellevio.thumbnailbookmark.intent.extra.LAUNCH_FROM_NOTIFICATION", true);

		TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
		// Builds the back stack from MainActivity's parent declarations in the manifest, so Back
		// behaves as after normal navigation.
		taskStackBuilder.addParentStack(MainActivity.class);
		taskStackBuilder.addNextIntent(intent);
		// With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
		// refresh its extras.
		PendingIntent contentIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each call replace the earlier notification instead of adding
		// another.
		notiManager.notify(1, builder.build());
	}
}
