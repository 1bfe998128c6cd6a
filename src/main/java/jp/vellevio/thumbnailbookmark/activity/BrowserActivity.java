/*
 * Opens a WebView browser on the URL passed as EXTRA_TEXT, so the user can browse and then save
 * the current page as a bookmark. The URL box, the page callbacks and the progress callback keep
 * the address, title, favicon, spinner and add-bookmark button in step with loading. The button
 * opens a dialog with the page's title, URL and the folder id taken from the intent. When an
 * RC_RETURN_ON_BOOKMARK_ADD result returns OK, the activity passes OK to its caller and closes.
 * onDestroy takes the WebView down and releases it.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.common.base.Strings;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes;
import jp.vellevio.thumbnailbookmark.core.BookmarkFolderStore;
import jp.vellevio.thumbnailbookmark.bookmark.FolderRepository;
import jp.vellevio.thumbnailbookmark.dialog.DialogHelper;

public class BrowserActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Request code checked in onActivityResult; only an OK result with this code closes the
	 * browser.
	 */
	public static final int RC_RETURN_ON_BOOKMARK_ADD = 1000;

	private Toolbar toolbar;
	private SwipeRefreshLayout swipeRefresh;
	WebView webView;
	private LinearLayout addressBar;
	EditText urlBox;
	private ImageView favicon;

	private FloatingActionButton addBookmarkButton;

	/**
	 * defaultFolderId holds the root folder id, and currentFolderId is what the add-bookmark
	 * dialog receives.
	 */
	private int defaultFolderId;
	private int currentFolderId;

	/**
	 * Neither flag changes in this class, so their initial values decide behaviour: the
	 * software-layer branch is not taken, and the loading spinner is shown.
	 */
	private boolean useHardwareLayer = true;
	private boolean refreshOnLoad = true;

	private BookmarkFolderStore folderProvider;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_RETURN_ON_BOOKMARK_ADD && resultCode == RESULT_OK) {
			// Passing OK before finish lets the activity that opened the browser know a bookmark
			// was added.
			setResult(RESULT_OK);

			// すぐ終わらせる
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.buttonAddBookmark:
				// Dialog を出す使用
				DialogHelper.showAddBookmarkDialog(this, webView.getTitle(), webView.getUrl(), currentFolderId);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.browser);

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(Color.WHITE);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_logo);

		// Keeps the keyboard hidden on entry, so the page stays in view until the user taps the
		// URL box.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
		// Turning this off disables the pull gesture; the layout is used only as a spinner driven
		// by setRefreshing from the callbacks.
		swipeRefresh.setEnabled(false);

		webView = (WebView)findViewById(R.id.webView);
		addressBar = (LinearLayout)findViewById(R.id.addressBar);
		urlBox = (EditText)findViewById(R.id.urlBox);
		favicon = (ImageView)findViewById(R.id.favicon);
		addBookmarkButton = (FloatingActionButton)findViewById(R.id.buttonAddBookmark);

		addBookmarkButton.setOnClickListener(this);

		webView.setWebViewClient(new BrowserWebViewClient());
		webView.setWebChromeClient(new BrowserChromeClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setSaveFormData(true);
		webView.getSettings().setSavePassword(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		if (!useHardwareLayer) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		urlBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				// Only the Enter key press is handled; the key release and other keys fall through
				// to the EditText.
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					String url = urlBox.getText().toString();
					if (!Strings.isNullOrEmpty(url) && url.startsWith("http")) {
						webView.loadUrl(url);
					}

					InputMethodManager inputMethodManager =
							(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					// Returning true consumes Enter so the EditText does not handle it as well.
					return true;
				}
				return false;
			}
		});

		urlBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public final void onFocusChange(View view, boolean isFocused) {
				if (!isFocused) {
					InputMethodManager inputMethodManager =
							(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		Intent intent = getIntent();
		String loadUrl = intent.getStringExtra(Intent.EXTRA_TEXT);

		folderProvider = new FolderRepository(this);
		// Must be set before currentFolderId, which uses it as the fallback value.
		defaultFolderId = folderProvider.getRootFolderId();

		// Without the extra, the current folder falls back to defaultFolderId, which holds the
		// result of getRootFolderId().
		currentFolderId = intent.getIntExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_CURRENT_FOLDER_ID", defaultFolderId);
		
		webView.loadUrl(loadUrl);

		AnalyticsReporter.sendScreenView(this, AnalyticsTypes.Screen.BrowserScreen);
	}

	@Override
	public void onDestroy() {
		// Loading about:blank and stopping first ends the current page; removing the clients means
		// later callbacks no longer reach this activity's views before destroy releases the
		// WebView.
		webView.loadUrl("about:blank");
		setVisible(false);
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);

		ViewGroup parent = (ViewGroup)webView.getParent();

		if (parent != null) {
			parent.removeView(webView);
		}

		webView.destroy();
		webView = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While there is history, back goes to the previous page and super is skipped, so the
			// activity stays open; once canGoBack is false, the default back handling runs.
			if (webView.canGoBack()) {
				webView.stopLoading();
				webView.goBack();

				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private final class BrowserWebViewClient extends WebViewClient {
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// ここでリンクを ブラウザーに渡さない = WebView で開くようにする
			return false;
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each new page resets the URL box to the real address and hides the add button until
			// progress reaches 95.
			urlBox.setText(url);
			if (refreshOnLoad) {
				swipeRefresh.setRefreshing(true);
			}

			addBookmarkButton.hide();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Uses the page title as the activity title once loading ends.
			setTitle(view.getTitle());
			// 読み込み完了したので　ローダ なし
			if (refreshOnLoad) {
				swipeRefresh.setRefreshing(false);
			}
		}
	}

	private final class BrowserChromeClient extends WebChromeClient {
		@Override
		public final void onProgressChanged(WebView view, int progress) {
			// Activity progress uses a 0 to 10000 range, so WebView's 0 to 100 is scaled; for
			// example, 42 becomes 4200.
			setProgress(progress * 100);

			// At 95 or more the spinner stops and the add button returns, even before
			// onPageFinished fires.
			if (swipeRefresh.isRefreshing() && progress >= 95) {
				swipeRefresh.setRefreshing(false);
			}

			if (progress >= 95) {
				addBookmarkButton.show();
			}
		}

		@Override
		public final void onReceivedIcon(WebView view, Bitmap favicon_) {
			// Without a page icon, the generic web site drawable is shown instead, so an earlier
			// page's icon is not left in place.
			if (null != favicon_) {
				favicon.setImageBitmap(favicon_);
			} else {
				favicon.setImageResource(R.drawable.ic_web_site);
			}
		}
	}
}
