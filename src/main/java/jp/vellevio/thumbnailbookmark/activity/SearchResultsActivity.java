/*
 * Shows bookmarks that match a search query in a list fragment whose layout follows the saved view
 * type. For ACTION_SEARCH intents the query is put in the title and saved to recent suggestions
 * before the fragment is created; for other intents query stays null. A local receiver is
 * registered in onCreate and removed in onDestroy. When a refresh broadcast arrives, it ends
 * selection mode and disables the adapter on each attached fragment.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.List;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes.Action;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes.Category;
import jp.vellevio.thumbnailbookmark.provider.BookmarkSearchRecentSuggestionsProvider;

/**
 * 検索結果一覧画面  
 *
 */
public class SearchResultsActivity extends AppCompatActivity {
    private BookmarkListFragment      resultsFragment;
    private String                                query;
    private Toolbar                              toolbar;
    private SharedPreferences              preferences;
    private LocalBroadcastManager      broadcastManager;

    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_results);
		this.toolbar = (Toolbar)findViewById(R.id.toolbar);
		
		this.preferences       = getSharedPreferences("AppConf", Context.MODE_PRIVATE);
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setTitleTextColor(Color.WHITE); 
        
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
           this.query = intent.getStringExtra(SearchManager.QUERY);
           // The query is substituted into the search_result format string.
           setTitle(String.format(getString(R.string.search_result), query));
           
           //  検索クエリーを保存しておく.
           SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, 
        		   BookmarkSearchRecentSuggestionsProvider.authority, 
        		   1);
           // The null second argument stores no second display line; mode 1 given to the helper
           // must match the mode the suggestions provider is set up with.
           suggestions.saveRecentQuery(this.query, null);
        }
        
        //  検索キーワードと一致するブックマークのフラグメントを表示する.
    	final String viewType = this.preferences.getString("APP_CONF_VIEWTYPE", "GridView");
    	if(viewType.equals("ListView")) {
            // The two branches pass the same -1, label, flags and query; only the view-type string
            // differs.
            this.resultsFragment = BookmarkListFragment.newInstance("ListView",
            		-1, 
            		"SearchResults",
            		false,
            		false,
            		false,
            		false,
            		this.query);
    	}else {
    		// Any stored value other than ListView or IconView becomes GridView; for example
    		// "TileView" is sent as "GridView".
    		final String outgoingViewType = viewType.equals("IconView") ? "IconView" : "GridView";
            this.resultsFragment = BookmarkListFragment.newInstance(outgoingViewType,
            		-1, 
            		"SearchResults",
            		false,
            		false,
            		false,
            		false,
            		this.query);
    	}
    	// replace removes any fragment already in the container, such as one restored after the
    	// activity was recreated.
    	getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.resultsFragment).commit();
    	
    	//  更新要求を受け取った際にフラグメントの選択モードを解除する.
    	this.broadcastManager.registerReceiver(this.refreshReceiver, new IntentFilter("jp.vellevio.thumbnailbookmark.REFRESH_REQUIRED"));
    	AnalyticsReporter.sendEvent(this, Category.Search, Action.SearchInBookmark);
	}
	
	
	@Override
	public void onDestroy() {
	     // Removes the receiver added in onCreate; both calls use the same LocalBroadcastManager
	     // instance.
	     this.broadcastManager.unregisterReceiver(this.refreshReceiver);
	     super.onDestroy();
	}
	
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
	   // Only the toolbar's up/home item is handled, and it closes the screen; other items return
	   // false so the framework goes on handling them.
	   switch (item.getItemId()) {
	      case android.R.id.home:
	         finish();
	          break;
	      default:
	    	  return false;
	   }
	   return true;
	}
	
	
	@Override
	public void onPause() {
		// Cleared here and set again in onResume, as in the other screens that touch this shared
		// static flag.
		MainActivity.resumed = false;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.resumed = true;
	}

	
	
	/*********************************************************************
	 * レシーバ
	 * 
	 *********************************************************************/
    /**
     * 更新要求のブロードキャストを受け取った時の処理. 
     */  
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {  
		    @Override  
    		public void onReceive(Context context, Intent intent) {  
                // The null check covers a fragment manager that returns no fragment list.
                List<Fragment> fragments = SearchResultsActivity.this.getSupportFragmentManager().getFragments();
                if(fragments != null) {
                   for(Fragment item : fragments) {
                	  // Each fragment is treated as a BookmarkListFragment; resultsFragment is the
                	  // only fragment this activity adds.
                	  BookmarkListFragment bookmarkFragment = (BookmarkListFragment)item;
                	  bookmarkFragment.finishActionMode();
                	  bookmarkFragment.setAdapterEnabled(false);
                   }
                }
            }  
    };  
}
