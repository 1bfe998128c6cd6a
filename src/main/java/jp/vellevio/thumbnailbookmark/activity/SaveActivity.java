/*
 * Shows a URL and title received through an intent, lets the user pick a folder, and saves them as
 * a bookmark when the confirm button is tapped. onCreate closes the screen early unless AppConfig
 * reports an internal bookmark source. Otherwise it builds the repositories, sets up the shared
 * image loader and fills the folder spinner through loadFolders. It then takes a URL starting at
 * the first "http" in the passed text and starts loading its favicon and thumbnail. onClick saves
 * to the folder selected in the spinner, reports the result, may post a notification, updates the
 * badge and tutorial flag, and finishes.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.List;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes.Action;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes.Category;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes.Screen;
import jp.vellevio.thumbnailbookmark.analytics.MeasurementLogger;
import jp.vellevio.thumbnailbookmark.analytics.MeasurementNames;
import jp.vellevio.thumbnailbookmark.core.BookmarkFolderStore;
import jp.vellevio.thumbnailbookmark.core.BookmarkRepository;
import jp.vellevio.thumbnailbookmark.core.bookmark.DefaultBookmarkRepository;
import jp.vellevio.thumbnailbookmark.bookmark.FolderRepository;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkSourceException;
import jp.vellevio.thumbnailbookmark.util.AppConfig;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants.BookmarkOrigin;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants.SortOrder;

/**
 * ブックマーク追加画面のActivity
 *
 */
public class SaveActivity extends Activity implements View.OnClickListener {
	private TextView                                   urlView;
	private TextView                                  titleView;
	private ImageView                               faviconView;
	private ImageView                             thumbnailView;
	private Button                               confirmButton;
	private ProgressBar                             progressBar;
	private Toolbar                                   toolbar;
	private Spinner                             folderSpinner;
	/**
	 * Where the request came from, read from an intent extra in onCreate; it decides whether
	 * onClick may post a notification and which analytics action it sends.
	 */
	private BookmarkOrigin                      bookmarkRoute;
	private BookmarkRepository                   bookmarkSaver;
	private BookmarkFolderStore                  folderStore;
	private LocalBroadcastManager             broadcastManager;
	private SharedPreferences                   preferences;
	private int                                defaultFolderId;
	/**
	 * Folder whose spinner entry loadFolders preselects.
	 */
	private int                                currentFolderId;
	/**
	 * Kept parallel to folderNames and to the spinner entries: index i in each refers to the same
	 * folder, so a spinner position can index this list directly.
	 */
	private List<Integer>                             folderIds;
	private List<String>                           folderNames;

	
	/*
     * フォルダ一覧をロードする.
     */
	private void loadFolders() {
		// Both lists are rebuilt from scratch on each call, so calling again does not add
		// duplicate entries.
		this.folderIds = new ArrayList<Integer>();
		this.folderNames = new ArrayList<String>();
        String folderSortField = AppConfig.getFolderSortField(this);
        SortOrder folderSortOrder = AppConfig.getFolderSortOrder(this);
        // Sort field and order come from app settings; a null cursor leaves both lists empty and
        // the spinner with no entries.
        Cursor cursor = this.folderStore.queryAllFolders(folderSortField, folderSortOrder);
        if (cursor != null) {
            while(cursor.moveToNext()) {
            	 // Column indexes are looked up by name for each row, so the query must return the
            	 // _id and name columns.
            	 final int id    = cursor.getInt(cursor.getColumnIndex("_id"));
            	 String folderName = cursor.getString(cursor.getColumnIndex("name"));
            	 this.folderIds.add(id);
            	 
            	 // The root folder shows the localized home label instead of its stored name; for
            	 // example, if the root id is 1, the row with _id 1 is listed as the home string.
            	 if(id == this.defaultFolderId) {
            	    this.folderNames.add(getString(R.string.home));
            	 } else {
            	    this.folderNames.add(folderName);
            	 }
            }
            cursor.close();
        }

        // The adapter is given an array copied from folderNames at this point, so later changes to
        // the list do not reach the spinner.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.save_folder_row, R.id.folderName, this.folderNames.toArray(new String[0]));
        this.folderSpinner.setAdapter(adapter);
        
        //  ディフォルトで現在いるフォルダを選択して表示する.
        for(int i=0; i<this.folderIds.size(); i++) {
        	// equals compares the boxed id with an autoboxed int, so ids match by value; if none
        	// matches, the spinner keeps its default selection.
        	if(this.folderIds.get(i).equals(this.currentFolderId)) {
        		this.folderSpinner.setSelection(i);
        	}
        }
	}
	
	/*
	 * ブックマークを追加する
	 */
	private boolean saveBookmark(final String title,
			final String url,
			final int parentFolderId) {
		// false comes back both when create reports failure and when it throws; in the throwing
		// case the exception message is shown here and onClick then shows its failure toast as
		// well.
		boolean result = false;
		try {
		    result = this.bookmarkSaver.create(title, url, parentFolderId);
		}catch(BookmarkSourceException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return result;
	}
	
	
	@Override
	public void onClick(View view) {
		// Only the confirm button is handled; a click from any other view does nothing.
		if(view.getId() == this.confirmButton.getId()) {
			 final int selectedPosition    = this.folderSpinner.getSelectedItemPosition();
			 // The spinner position maps straight into folderIds because loadFolders filled both
			 // in the same order.
			 final int selectedFolderId = this.folderIds.get(selectedPosition);
			 
			 boolean result=false;
			 result = saveBookmark(this.titleView.getText().toString(), 
			       this.urlView.getText().toString(),
			       selectedFolderId);
			 
			 CharSequence successText   = getText(R.string.bookmark_added_successfully);
			 CharSequence failureText = getText(R.string.bookmark_added_unsuccessfully);
			 
			  //  ブックマーク追加に成功した場合.
		      Toast toast = null;
		      if(result) {
		          // Only saves on the browser route may post a notification; saves from inside the
		          // app get just the toast.
		          if (this.bookmarkRoute == BookmarkOrigin.BOOKMARK_FROM_BROWSER) {
		        	  Bitmap icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_launcher);
				      CharSequence contentTitle = this.titleView.getText();
			          final SharedPreferences pref = this.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
	        	      // The notification is built only when show_in_bar is false, which is also
	        	      // the value used when the key is unset.
	        	      final boolean showsInStatusBar = pref.getBoolean("show_in_bar", false);
		        	  if(!showsInStatusBar) {
				          Notification.Builder notificationBuilder = new Notification.Builder(this)
				             .setTicker(successText)
				              .setSmallIcon(R.drawable.ic_star)
				              .setLargeIcon(icon)
				              .setContentTitle(successText)
				              .setContentText(contentTitle)
				              .setAutoCancel(true);
				               // Android 8.0 and later require a channel id, so this is set only
				               // from that level on.
				               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				            	   notificationBuilder.setChannelId("channel_bookmark");
				               }
				          
					      Intent notificationIntent = new Intent(this, MainActivity.class);
					      notificationIntent.setAction(Intent.ACTION_MAIN);
					      notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					      notificationIntent.putExtra("jp.vellevio.thumbnailbookmark.intent.extra.LAUNCH_FROM_NOTIFICATION", true);
					      // The task stack puts MainActivity's declared parent activities beneath
					      // it, so Back from the opened screen goes through them.
					      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
					      stackBuilder.addParentStack(MainActivity.class);
					      stackBuilder.addNextIntent(notificationIntent);
					      // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses one pending
					      // intent and refreshes its extras on each save.
					      PendingIntent pendingIntent =  stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
					      notificationBuilder.setContentIntent(pendingIntent);
			              NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			              // The fixed notification id 0 means a new save replaces the previous
			              // save notification instead of adding another.
			              notificationManager.notify(0, notificationBuilder.build()); 
		          } 
		        }
		          
		          MeasurementLogger.logEvent(this, MeasurementNames.Event.BookmarkAddUrlComplete);
		          toast = Toast.makeText(this, successText, Toast.LENGTH_SHORT);
		      }else {
		    	  toast = Toast.makeText(this, failureText, Toast.LENGTH_SHORT);
		      }
		      toast.show();
		      // The refresh broadcast is sent after both successful and failed saves.
		      AppConfig.sendRefreshWithScrollBroadcast(this);
		      Action sendAction = Action.AddBookmarkFromApp;
	    	  // Browser-route saves switch to the browser action; both branches send the same
	    	  // category.
	    	  if (this.bookmarkRoute == BookmarkOrigin.BOOKMARK_FROM_BROWSER) {
	    	    sendAction = Action.AddBookmarkFromBrowser;
	    	    AnalyticsReporter.sendEvent(this,  Category.AddBookmark, sendAction);
	    	  }else {
	    	    AnalyticsReporter.sendEvent(this, Category.AddBookmark, sendAction);
	    	  }
	    
	          //   バッジカウンタを更新する.
	          ShortcutBadger.applyCount(this, 1);
		      
	          //   もうチュートリアルは必要ないフラグを作成.
	          SharedPreferences.Editor prefEditor = this.preferences.edit();
		      // The tutorial flag is written after every confirm, whatever the result; commit
		      // writes it synchronously before the activity finishes.
		      prefEditor.putBoolean("tutorial_no_longer_needed", true);
		      prefEditor.commit();
		      // The success and failure paths both reach this point, so the caller receives
		      // RESULT_OK either way.
		      setResult(RESULT_OK);
		      finish();
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save);
		
		//  ブックマークを追加できない設定の場合は画面を閉じる
		if(!AppConfig.isInternalSource(SaveActivity.this)) {
			 // The return below is what stops onCreate; finish alone would let the rest of the
			 // method run with no fields set.
			 Toast.makeText(this, getText(R.string.browser_bookmark_cannotadded), Toast.LENGTH_LONG).show();
		     finish();
		     return;
		}


		// The repositories and preferences are created before loadFolders and onClick, which
		// depend on them.
		this.bookmarkSaver              = new DefaultBookmarkRepository(this);
		this.folderStore              = new FolderRepository(this);
		this.broadcastManager       = LocalBroadcastManager.getInstance(this);
		this.preferences                   = getSharedPreferences("AppConf", Context.MODE_PRIVATE);

		Intent intent = getIntent();
		// Subject is used as the title; the text may hold other words around the URL, which is
		// pulled out further down.
		final String title =  intent.getStringExtra(Intent.EXTRA_SUBJECT);
		final String url      =  intent.getStringExtra(Intent.EXTRA_TEXT);

	    // The home folder is the root folder. loadFolders shows its id under
	    // the home string instead of its stored name. It is also the fallback when no current
	    // folder id is passed.
	    this.defaultFolderId = this.folderStore.getRootFolderId();
		this.currentFolderId = intent.getIntExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_CURRENT_FOLDER_ID", this.defaultFolderId);
		
		// A missing route extra is treated as a browser share, which enables the notification path
		// in onClick.
		this.bookmarkRoute = (BookmarkOrigin)intent.getSerializableExtra("jp.vellevio.thumbnailbookmark.intent.extra.BOOKMARK_ROUTE");
		if(this.bookmarkRoute == null) {
			this.bookmarkRoute = BookmarkConstants.BookmarkOrigin.BOOKMARK_FROM_BROWSER;
		}

        DisplayImageOptions.Builder options = null;
		options = new DisplayImageOptions.Builder();
		// Nothing shows while loading, a placeholder shows for an empty URI and an error image on
		// failure; results are cached in memory and on disk and decoded as RGB_565, which uses
		// half the memory per pixel of ARGB_8888.
		options.showImageOnLoading((Drawable) null);
		options.showImageForEmptyUri(R.drawable.ic_image_nothumbnail);
		options.showImageOnFail(R.drawable.ic_image_failed);
		options.resetViewBeforeLoading(true);
		options.cacheInMemory(true);
		options.cacheOnDisk(true);
		DisplayImageOptions.Builder configuredOptions = options.bitmapConfig(Bitmap.Config.RGB_565);
		// Passes a Handler bound to the thread running onCreate to the downloader through the
		// options' extra field.
		configuredOptions.extraForDownloader(new Handler());
		ImageLoaderConfiguration config = AppConfig.buildImageLoaderConfig(this, configuredOptions.build());
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);


			this.urlView      = (TextView)findViewById(R.id.url);
			this.titleView    = (TextView)findViewById(R.id.title);
			this.faviconView    = (ImageView)findViewById(R.id.favicon);
			this.thumbnailView = (ImageView)findViewById(R.id.thumbnail);
			this.confirmButton = (Button)findViewById(R.id.buttonConfirmed);
			this.progressBar   = (ProgressBar)findViewById(R.id.progress);
			this.toolbar         = (Toolbar)findViewById(R.id.toolbar);
            this.folderSpinner = (Spinner)findViewById(R.id.spinner);
			
			// Clicks on the confirm button reach onClick, with this activity acting as the
			// listener.
			this.confirmButton.setOnClickListener(this);
			
	        //  ツールバーにロゴを設定する.
	        this.toolbar.setLogo(R.drawable.ic_logo);
			
			// Must run after the spinner is found and after defaultFolderId and currentFolderId
			// are set, because it fills the spinner and preselects an entry in it.
			loadFolders();
			
	        //  渡された文字列からURLを抽出する.
	        boolean successed = true;
	        Optional<String> extractedUrl=null;
	        if(!Strings.isNullOrEmpty(url)) {
	    		final String lowerCaseUrl = url.toLowerCase();
	        	// Null or empty text, and text without "http" anywhere in it, give no URL, which
	        	// closes the screen below.
	        	if(lowerCaseUrl.contains("http")) {
	        		if(lowerCaseUrl.startsWith("http")) {
	        		   extractedUrl = Optional.of(url);
	        		}else {
	        		   final int position = lowerCaseUrl.indexOf("http");
	            	   final String usableUrl = url.substring(position);
	            	   extractedUrl = Optional.of(usableUrl);
	        		}
	        	}else {
	        		extractedUrl = Optional.absent();
	        	}
	        }else {
	        	extractedUrl = Optional.absent();
	        }

	        if(extractedUrl.isPresent()) {
	    		final String newUrl = extractedUrl.get();
			    // Sets the same shared static flag that onResume and onPause toggle.
			    MainActivity.resumed = true;
		        imageLoader = ImageLoader.getInstance();
		        this.urlView.setText(newUrl);
		        this.titleView.setText(title);
		        // The favicon is fetched from an external favicon service, keyed by the host that
		        // AppConfig extracts from the URL.
		        final String favIconFetchUrl = String.format("http://www.google.com/s2/favicons?domain=%s", AppConfig.getHost(newUrl));
		        imageLoader.displayImage(favIconFetchUrl  , this.faviconView);
		        // Uses loadImage rather than displayImage, so the thumbnail reaches thumbnailView
		        // only through ImageLoadListener.
		        imageLoader.loadImage("thumbnail://" + newUrl, new ImageLoadListener());
		     }else {
		        	 successed = false;
		     }
		    
	        if(!successed) {
		           // The raw passed text is shown, not an extracted URL; finish does not return,
		           // so the analytics calls below still run.
		           Toast.makeText(this, String.format("InvalidURL[%s]", url), Toast.LENGTH_SHORT).show();
		           finish();	
	       }

			
	       AnalyticsReporter.sendScreenView(this, Screen.SaveScreen);
	      //   ブックマーク追加イベント
	       MeasurementLogger.logEvent(this, MeasurementNames.Event.BookmarkAddUrlBegin);
	}
	
	
	@Override
	public void onPause() {
		// The flag is cleared before the superclass pause, and onResume sets it again after the
		// superclass resume.
		MainActivity.resumed = false;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.resumed = true;
	}

	
	
	/**
	 * サムネイル読み込み中はプログレスバーを表示する.
	 *
	 */
	private final class ImageLoadListener implements ImageLoadingListener {
	        @Override
	        public final void onLoadingStarted(String imageUri, View view) {
	        	SaveActivity.this.progressBar.setVisibility(View.VISIBLE);
	        }
	        @Override
	        public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	        	SaveActivity.this.progressBar.setVisibility(View.GONE);
	        	// All three end states hide the progress bar; only completion sets a bitmap, so
	        	// after a failure or cancel thumbnailView is left unchanged.
	        	SaveActivity.this.thumbnailView.setImageBitmap(loadedImage);
	        }
	        @Override
	        public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	        	SaveActivity.this.progressBar.setVisibility(View.GONE);
	        }
	      
	        @Override
	        public final void onLoadingCancelled(String imageUri, View view) {
	        	SaveActivity.this.progressBar.setVisibility(View.GONE);
	        }
	      
	 }
}
