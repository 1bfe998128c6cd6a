/*
 * Feeds a RecyclerView one flat list built from up to seven kinds of row: a search bar, a top ad,
 * a folder path header, folder rows, a bookmark header, bookmark rows and a bottom ad row with a
 * show-more button, each enabled by a constructor flag. reload() reads the saved sort settings,
 * swaps in new folder and bookmark cursors, recomputes the counts and rebuilds viewTypes.
 * getItemCount, getItemViewType and the two start-position helpers then map each adapter position
 * to a row kind and a cursor index. Binding wires the menus and taps of each row to menuHandler,
 * to MoveActivity, to URL opening, or to saving a sort preference and broadcasting a refresh. The
 * stores and menuHandler are assigned from outside and must be set before reload and binding.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.activity.MoveActivity;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes;
import jp.vellevio.thumbnailbookmark.analytics.MeasurementLogger;
import jp.vellevio.thumbnailbookmark.analytics.MeasurementNames;
import jp.vellevio.thumbnailbookmark.dialog.DialogHelper;
import jp.vellevio.thumbnailbookmark.core.BookmarkFolderStore;
import jp.vellevio.thumbnailbookmark.core.BookmarkRepository;
import jp.vellevio.thumbnailbookmark.core.ThumbnailDownloader;
import jp.vellevio.thumbnailbookmark.util.AppConfig;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants;

/**
 * Implements the folder-click callback so that the folder path list built in reload can navigate
 * through openFolder, just as folder rows do.
 */
public final class BookmarkListAdapter extends RecyclerView.Adapter implements FolderAdapter.OnFolderClickListener {

    /**
     * Not set by the constructor; reload calls both stores without a null check, so the owner must
     * assign them before the first reload.
     */
    BookmarkRepository bookmarkStore;
    public BookmarkFolderStore folderStore;

    Context context;

    /**
     * Receives delete, rename and update requests from the row menus. Its context is also read
     * while binding the two sort headers, so it must be set before those rows are first bound.
     */
    public BookmarkActionHandler menuHandler;

    /**
     * Each is set during binding to the controller of the most recently bound ad row of its kind,
     * so the owner can reach the live banner. Each stays null until such a row binds.
     */
    public AdBannerController headerAdLoader;
    public AdBannerController footerAdLoader;

    private LayoutInflater inflater;
    private int bookmarkItemLayout;
    private boolean showSearchBar;
    private boolean showTopAd;
    boolean showFolders;
    private boolean showBookmarks;
    private boolean showBottomAd;

    private int searchLayout;
    private int adLayout;
    private int folderPathLayout;
    private int folderItemLayout;
    private int bookmarkHeaderLayout;
    private int adFooterLayout;

    FolderAdapter folderPathAdapter;

    SharedPreferences prefs;

    /**
     * Holds one row-kind code per adapter position, 1 to 7 in display order: search, top ad,
     * folder path header, folder, bookmark header, bookmark, bottom ad row. buildViewTypes
     * rebuilds it and getItemViewType reads it.
     */
    private List<Integer> viewTypes;

    /**
     * Folder whose child folders, and whose bookmarks when folders are shown, reload lists. It is
     * changed through openFolder.
     */
    public int currentFolderId;
    int previousFolderId;

    Cursor bookmarkCursor;
    Cursor folderCursor;

    /**
     * Keys are read as adapter positions when each row's activated state is set. While the array
     * holds any entry, taps on folder and bookmark cards do nothing.
     */
    public SparseBooleanArray selectedItems;
    /**
     * requestedCount is how many bookmark rows a reset reload shows. visibleBookmarkCount is how
     * many are shown now, and it never exceeds totalBookmarkCount, the full row count of the
     * bookmark cursor.
     */
    int requestedCount;
    int visibleBookmarkCount;
    int totalBookmarkCount;
    /**
     * Both come from the same folder cursor count in reload. folderCount sizes the folder rows,
     * while totalFolderCount drives the header text and the visibility of the folder sort menu.
     */
    int folderCount;
    int totalFolderCount;
    private boolean canMoveBookmarks;
    /**
     * While false, row taps and row menus do nothing (SearchResultsActivity after a refresh).
     */
    private boolean enabled = true;

    /**
     * Store-wide totals used by isEmpty, unlike the per-listing counts above. In search mode
     * reload replaces totalBookmarkRows with the number of matches.
     */
    int totalBookmarkRows;
    int totalFolderRows;
    /**
     * The bottom ad row is shown only when the current listing has at least this many bookmarks.
     * For example, with a threshold of 10 and 8 bookmarks the row is hidden.
     */
    int showAllThreshold;
    /**
     * A non-empty query puts the adapter in search mode: reload runs a search instead of a folder
     * or full listing and shows every match at once.
     */
    String query;

    /**
     * These are defaults only until the first reload, which replaces all four with the saved sort
     * settings.
     */
    String bookmarkSortKey = "date";
    BookmarkConstants.SortOrder bookmarkSortOrder = BookmarkConstants.SortOrder.DESC;
    String folderSortKey = "name";
    BookmarkConstants.SortOrder folderSortOrder = BookmarkConstants.SortOrder.ASC;

    /**
     * Target decode size for bookmark thumbnails, passed to displayImage on each bookmark bind.
     */
    private ImageSize thumbnailSize;
    private ImageLoader imageLoader;

    public BookmarkListAdapter(Context context,
                               int adLayout, int folderItemLayout, int bookmarkItemLayout, int adFooterLayout,
                               boolean showSearchBar, boolean showTopAd, boolean showFolders, boolean showBookmarks, boolean showBottomAd,
                               String query) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // The search bar, folder path header and bookmark header use fixed layouts. The other row
        // layouts come from the caller, and the bookmark layout also decides the grid cell sizing
        // in onCreateViewHolder.
        this.searchLayout = R.layout.search_bar;
        this.adLayout = adLayout;
        this.folderPathLayout = R.layout.section_folder;
        this.folderItemLayout = folderItemLayout;
        this.bookmarkHeaderLayout = R.layout.section_file;
        this.bookmarkItemLayout = bookmarkItemLayout;
        this.adFooterLayout = adFooterLayout;

        this.showSearchBar = showSearchBar;
        this.showTopAd = showTopAd;
        this.showFolders = showFolders;
        this.showBookmarks = showBookmarks;
        this.showBottomAd = showBottomAd;

        // Read once here. Every BookmarkHolder created later uses it to hide the move item in its
        // menu.
        this.canMoveBookmarks = AppConfig.isInternalSource(context);

        this.query = query;
        // Preferences read during binding: the last tab position gates the header ad, and the
        // always-finish flag controls whether opening a bookmark closes the activity.
        this.prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);

        this.selectedItems = new SparseBooleanArray();

        // 150 by 120 dp converted to pixels; at density 2.0, for example, this gives 300 by 240.
        this.thumbnailSize = new ImageSize(AppConfig.dpToPx(context, 150), AppConfig.dpToPx(context, 120));
        // Configures the loader before getInstance, so the shared instance is ready for the
        // loadImage and displayImage calls made during binding.
        AppConfig.initImageLoader(context);

        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Common base so that onBindViewHolder can cast any holder once and then dispatch on its
     * concrete type. The holders are inner classes using the adapter's context, and several cast
     * it to Activity to inflate their menus, so the adapter must be built with an Activity
     * context.
     */
    public class BaseHolder extends RecyclerView.ViewHolder {

        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

    public final class SearchHolder extends BaseHolder {

        SearchView searchView;

        public SearchHolder(View itemView) {
            super(itemView);
            searchView = (SearchView) itemView.findViewById(R.id.searchView);
        }
    }

    public final class AdHeaderHolder extends BaseHolder {

        AdView adView;
        AdBannerController adLoader;

        public AdHeaderHolder(View itemView) {
            super(itemView);
            adView = (AdView) itemView.findViewById(R.id.admob);
            // Each header holder owns its own banner controller; binding publishes it through
            // headerAdLoader and loads it only under the tab check.
            adLoader = new AdBannerController(context, adView);
        }
    }

    public final class FolderPathHolder extends BaseHolder {
        ImageView homeIcon;
        RecyclerView pathView;
        ActionMenuView menuView;
        /**
         * Inflates the folder sort menu once per holder. Binding then checks the item that matches
         * the saved folder sort field.
         */
        public FolderPathHolder(View itemView) {
            super(itemView);
            homeIcon = (ImageView) itemView.findViewById(R.id.folderHome);
            pathView = (RecyclerView) itemView.findViewById(R.id.folderPathView);
            menuView = (ActionMenuView) itemView.findViewById(R.id.menu);

            ((Activity) context).getMenuInflater().inflate(R.menu.menu_sort_folder, menuView.getMenu());
        }
    }

    public final class FolderHolder extends BaseHolder{

        TextView nameView;
        ActionMenuView menuView;
        LinearLayout cardView;

        public FolderHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.name);
            menuView = (ActionMenuView) itemView.findViewById(R.id.menu);
            cardView = (LinearLayout) itemView.findViewById(R.id.card_view);

            ((Activity)context).getMenuInflater().inflate(R.menu.menu_action_folder, menuView.getMenu());
        }
    }

    public final class SortHeaderHolder extends BaseHolder{

        TextView titleView;
        ActionMenuView menuView;

        /**
         * Inflates the bookmark sort menu once per holder. Its five sort items are mapped to
         * fields and directions when the row is bound.
         */
        public SortHeaderHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.textView);
            menuView = (ActionMenuView) itemView.findViewById(R.id.menu);

            ((Activity)context).getMenuInflater().inflate(R.menu.menu_sort, menuView.getMenu());
        }
    }

    public final class BookmarkHolder extends BaseHolder{

        TextView titleView;
        TextView urlView;
        ImageView faviconView;
        ImageView thumbnailView;
        ActionMenuView menuView;
        LinearLayout cardView;

        public BookmarkHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            urlView = (TextView) itemView.findViewById(R.id.url);
            faviconView = (ImageView) itemView.findViewById(R.id.favicon);
            thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
            menuView = (ActionMenuView) itemView.findViewById(R.id.menu);
            cardView = (LinearLayout) itemView.findViewById(R.id.card_view);

            ((Activity)context).getMenuInflater().inflate(R.menu.menu_action_bookmark, menuView.getMenu());

            // canMoveBookmarks never changes after construction, so the move item stays hidden for
            // the whole lifetime of this holder.
            if (!canMoveBookmarks)
                menuView.getMenu().findItem(R.id.menuMoveBookmark).setVisible(false);
        }
    }

    public final class AdRowHolder extends BaseHolder{

        //loadmore view
        LinearLayout rootLayout;
        /**
         * rootLayout is shown or hidden as a whole, depending on showAllThreshold, and the more
         * button's visibility is set separately from the bookmark counts.
         */
        AdView adView;
        Button moreButton;
        AdBannerController adLoader;

        public AdRowHolder(View itemView) {
            super(itemView);

            rootLayout = (LinearLayout)itemView.findViewById(R.id.rootLayout);
            adView = (AdView)itemView.findViewById(R.id.admob);
            moreButton = (Button)itemView.findViewById(R.id.more);

            adLoader = new AdBannerController(context, adView);
        }
    }

    /**
     * Skips the search, top ad and folder path rows. With all three shown, the first folder row is
     * at position 3 and maps to folder cursor index 0.
     */
    private int getFolderStartPosition() {
        return (showSearchBar ? 1 : 0) + (showTopAd ? 1 : 0) + (showFolders ? 1 : 0);
    }

    /**
     * Skips every row before the first bookmark. With search, top ad, folders with folderCount 3,
     * and bookmarks all on, this is 1 + 1 + (1 + 3) + 1 = 7, so position 7 is bookmark cursor
     * index 0. The top ad flag can change in openFolder, which shifts this value by one.
     */
    public int getBookmarkStartPosition() {
        return (showSearchBar ? 1 : 0) + (showTopAd ? 1 : 0) + (showFolders ? 1 + folderCount : 0) + (showBookmarks ? 1 : 0);
    }

    /**
     * Also consulted by the card click handlers together with the selection check.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onFolderClick(int folderId) {
        // Called by folderPathAdapter when a folder in the path list is tapped; it navigates
        // exactly as a folder row tap does.
        openFolder(folderId);
    }

    /**
     * Rebuilds everything the adapter shows. It reads the sort settings, replaces both cursors,
     * recomputes the counts, rebuilds the path adapter and viewTypes, then notifies. reset decides
     * whether the number of visible bookmarks returns to requestedCount or keeps its current
     * value.
     */
    public void reload(boolean reset) {

        bookmarkSortKey = AppConfig.getBookmarkSortField(context);
        bookmarkSortOrder = AppConfig.getBookmarkSortOrder(context);
        folderSortKey = AppConfig.getFolderSortField(context);
        folderSortOrder = AppConfig.getFolderSortOrder(context);

        // Closes the old cursors before the new queries, so they are released even when a query
        // returns null.
        closeCursors();

        // A null folder cursor is treated as an empty folder: both folder counts become 0.
        folderCursor = folderStore.queryFolderChildren(currentFolderId, folderSortKey, folderSortOrder);
        if (folderCursor != null) {
            folderCount = folderCursor.getCount();
            totalFolderCount = folderCursor.getCount();
        } else {
            folderCount = 0;
            totalFolderCount = 0;
        }

        // Chooses the listing. A non-empty query searches all bookmarks, otherwise folder mode
        // lists the bookmarks in the current folder, and otherwise every bookmark is listed.
        if (!Strings.isNullOrEmpty(query)) {
            bookmarkCursor = bookmarkStore.search(query, bookmarkSortKey, bookmarkSortOrder);
        } else if (showFolders) {
            bookmarkCursor = bookmarkStore.queryChildren(currentFolderId, bookmarkSortKey, bookmarkSortOrder);
        } else {
            bookmarkCursor = bookmarkStore.queryAll(bookmarkSortKey, bookmarkSortOrder);
        }

        if (bookmarkCursor != null) {
            // Caps the visible rows by what the cursor holds. With requestedCount 20 and a 50-row
            // cursor, a reset shows 20. After show-more has set visibleBookmarkCount to 50,
            // reload(false) keeps 50. A 12-row cursor caps both cases at 12.
            visibleBookmarkCount = Math.min(reset ? requestedCount : visibleBookmarkCount, bookmarkCursor.getCount());
            totalBookmarkCount = bookmarkCursor.getCount();
        } else {
            visibleBookmarkCount = 0;
            totalBookmarkCount = 0;
        }

        // The path adapter is recreated for each current folder from the titles and ids that
        // folderStore returns for it. Its listener routes taps back to openFolder.
        folderPathAdapter = new FolderAdapter(context, folderStore.getTitles(currentFolderId), folderStore.getIds(currentFolderId));
        folderPathAdapter.listener = this;

        // Store-wide totals used only by isEmpty.
        totalBookmarkRows = bookmarkStore.count();
        totalFolderRows = folderStore.size();

        // for search mode
        if (!Strings.isNullOrEmpty(query)) {
            // In search mode every match is visible and counts as the whole store, so the
            // show-more button stays hidden and isEmpty reflects the search result.
            visibleBookmarkCount = bookmarkCursor.getCount();
            totalBookmarkCount = bookmarkCursor.getCount();
            requestedCount = bookmarkCursor.getCount();
            totalBookmarkRows = bookmarkCursor.getCount();
        }

        // Must come after all count updates, since viewTypes is sized from folderCount and
        // visibleBookmarkCount.
        buildViewTypes();

        // Both rebind everything, as the number of rows may have changed; a reset also broadcasts
        // a request to reset the scroll position.
        if (reset) {
            notifyDataSetChanged();
            Intent intent = new Intent("jp.vellevio.thumbnailbookmark.RESET_SCROLL_POS");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Maps an adapter position to the _id of a bookmark row. Header and ad positions give an index
     * outside the cursor, so moveToPosition fails and -1 is returned; -1 is also returned while
     * the cursor is closed or null.
     */
    public int getBookmarkId(int position) {
        int index = position - getBookmarkStartPosition();
        if (bookmarkCursor != null && bookmarkCursor.moveToPosition(index)) {
            return bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("_id"));
        } else {
            return -1;
        }
    }

    /**
     * In folder mode the adapter counts as empty when the store has no bookmarks and at most one
     * folder row. Otherwise only bookmarks count. When it is empty, getItemCount returns 0.
     */
    public boolean isEmpty() {
        if (showFolders) {
            return totalBookmarkRows == 0 && totalFolderRows <= 1;
        } else {
            return totalBookmarkRows == 0;
        }
    }

    /**
     * Same mapping as getBookmarkId but against the folder cursor. It returns -1 for non-folder
     * positions or when no folder cursor is open.
     */
    public int getFolderId (int position) {
        int index = position - getFolderStartPosition();
        if (folderCursor != null && folderCursor.moveToPosition(index)) {
            return folderCursor.getInt(folderCursor.getColumnIndex("_id"));
        } else {
            return -1;
        }
    }

    /**
     * Nulls each field after closing it, so the position lookups and binding fall back to -1 or
     * skip the row instead of reading a closed cursor. This lasts until the next reload.
     */
    public void closeCursors() {
        if (bookmarkCursor != null) {
            bookmarkCursor.close();
            bookmarkCursor = null;
        }
        if (folderCursor != null) {
            folderCursor.close();
            folderCursor = null;
        }
    }

    /**
     * Lists row kinds in display order. With search, folders (folderCount 2), bookmarks (3
     * visible) and the bottom ad on, the result is 1,3,4,4,5,6,6,6,7.
     */
    public void buildViewTypes() {

        viewTypes = new ArrayList<>();
        if (showSearchBar) viewTypes.add(1);
        if (showTopAd) viewTypes.add(2);

        if (showFolders) {
            viewTypes.add(3);
            for (int i = 0; i < folderCount; i++) {
                viewTypes.add(4);
            }
        }

        if (showBookmarks) {
            viewTypes.add(5);
            for (int i = 0; i < visibleBookmarkCount; i++) {
                viewTypes.add(6);
            }
        }

        if (showBottomAd) viewTypes.add(7);
    }

    /**
     * Whether the top ad row is shown is recomputed on every folder change. It is shown only when
     * the target equals previousFolderId and the app has run more than five times. The reset
     * reload then returns the visible bookmarks to requestedCount and broadcasts a scroll reset.
     */
    public void openFolder(int folderId) {
        showTopAd = folderId == previousFolderId && (DialogHelper.getRunCount(context) > 5);
        this.currentFolderId = folderId;
        reload(true);
    }

    /**
     * Returns the keys of selectedItems in ascending order. SparseBooleanArray keeps keys sorted,
     * and a key stored as false is still returned.
     */
    public List<Integer> getSelectedIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < selectedItems.size(); i++) {
            ids.add(selectedItems.keyAt(i));
        }

        return ids;
    }


    @Override
    public int getItemCount() {

        // An empty adapter shows no rows at all, not even the search bar or the ads.
        if (isEmpty()) return 0;

        // Counts the same rows that buildViewTypes lists, but computed separately; the two must
        // change together so that every counted position has a view type.
        int count = 0;

        if (showFolders) count += folderCount;
        if (showBookmarks) count += visibleBookmarkCount;

        // add folder header and bookmark header row
        if (showFolders) count++;
        if (showBookmarks) count++;

        // add search/ads row
        if (showSearchBar) count++;
        if (showTopAd) count++;
        if (showBottomAd) count++;

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions beyond viewTypes, or before its first build, give -1, which matches none of
        // the codes handled in onCreateViewHolder.
        return viewTypes != null && position < viewTypes.size() ? viewTypes.get(position) : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the layout for each code without attaching it, so that RecyclerView can add the
        // view itself. Any code outside 1 to 7 yields null.
        if (viewType == 1) {
            View view = inflater.inflate(searchLayout, parent, false);
            return new SearchHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(adLayout, parent, false);
            return new AdHeaderHolder(view);
        } else if (viewType == 3) {
            View view = inflater.inflate(folderPathLayout, parent, false);
            return new FolderPathHolder(view);
        }else if(viewType == 4) {
            View view = inflater.inflate(folderItemLayout, parent, false);
            return new FolderHolder(view);
        }else if(viewType == 5) {
            View view = inflater.inflate(bookmarkHeaderLayout, parent, false);
            return new SortHeaderHolder(view);
        }else if(viewType == 6) {
            View view = inflater.inflate(bookmarkItemLayout, parent, false);

            // Makes grid cells square-ish by deriving the height from the parent's width. For a
            // 1080 px parent, 3 columns and 10 dp equal to 30 px, the height is 360 - 30 = 330.
            // The cast requires the RecyclerView to use a GridLayoutManager.
            if (bookmarkItemLayout == R.layout.grid_item) {
                int columns = AppConfig.getBookmarkColumnCount(context);
                GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams)view.getLayoutParams();
                lp.height = parent.getMeasuredWidth() / columns - AppConfig.dpToPx(context, 10);
                view.setLayoutParams(lp);
            } else if (bookmarkItemLayout == R.layout.grid_icon_item) {
                // The icon grid uses the folder column count setting and only a 2 dp margin.
                int columns = AppConfig.getFolderColumnCount(context);
                GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams)view.getLayoutParams();
                lp.height = parent.getMeasuredWidth() / columns - AppConfig.dpToPx(context, 2);
                view.setLayoutParams(lp);
            }

            return new BookmarkHolder(view);
        }else if(viewType == 7) {
            View view = inflater.inflate(adFooterLayout, parent, false);
            return new AdRowHolder(view);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final BaseHolder baseHolder = (BaseHolder)holder;
        if (baseHolder instanceof SearchHolder) {
            final SearchHolder searchHolder = (SearchHolder)baseHolder;
            // A fresh suggestion adapter is created on each bind and shared by the listeners
            // below, which fill and read it.
            final SearchSuggestionAdapter suggestionAdapter = new SearchSuggestionAdapter(context, new String[]{"text"}, new int[]{R.id.text});
            searchHolder.searchView.setSuggestionsAdapter(suggestionAdapter);
            searchHolder.searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchHolder.searchView.setIconifiedByDefault(false);

            searchHolder.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    String url = AppConfig.getGoogleSearchUrl(context, query);
                    DialogHelper.openUrl(context, url);

                    searchHolder.searchView.setQuery("", false /*submit*/);
                    searchHolder.searchView.setIconified(false);
                    searchHolder.searchView.clearFocus();

                    AnalyticsReporter.sendEvent(context, AnalyticsTypes.Category.Search, AnalyticsTypes.Action.SearchInGoogle);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newQuery) {
                    // Each keystroke starts a new fetch task for the current text, which delivers
                    // its results into the shared suggestion adapter.
                    SuggestionFetchTask suggestionFetcher = new SuggestionFetchTask(context, suggestionAdapter);
                    suggestionFetcher.execute(newQuery);
                    return true;
                }
            });

            searchHolder.searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true marks keyboard navigation over suggestions as handled, so
                    // SearchView does not rewrite the query text.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // Reads the text column of the tapped suggestion and falls back to an empty
                    // string if the cursor cannot move to that position, then searches just as a
                    // submit does.
                    Cursor cursor = suggestionAdapter.getCursor();
                    String suggestion = cursor.moveToPosition(position) ? cursor.getString(cursor.getColumnIndex("text")) : "";

                    String url = AppConfig.getGoogleSearchUrl(context, suggestion);
                    DialogHelper.openUrl(context, url);
                    AnalyticsReporter.sendEvent(context, AnalyticsTypes.Category.Search, AnalyticsTypes.Action.SearchInGoogle);

                    searchHolder.searchView.setQuery("", false /*submit*/);
                    searchHolder.searchView.setIconified(false);
                    searchHolder.searchView.clearFocus();
                    return true;
                }
            });

            // Replaces the default close behaviour: the query is cleared but the view stays
            // expanded instead of collapsing.
            searchHolder.searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchHolder.searchView.setQuery("", false /*submit*/);
                    searchHolder.searchView.setIconified(false);
                    searchHolder.searchView.clearFocus();
                }
            });

        } else if (baseHolder instanceof AdHeaderHolder) {
            AdHeaderHolder adHeaderHolder = (AdHeaderHolder)baseHolder;
            // Publishes this holder's controller before the tab check, so the owner can load the
            // ad later even when it is skipped here.
            headerAdLoader = adHeaderHolder.adLoader;

            // The ad loads on bind only when the saved last tab position is 0, which is also the
            // default when nothing has been saved.
            int lastFragment = prefs.getInt("last_tab_position", 0);
            if (lastFragment == 0) {
                adHeaderHolder.adLoader.loadAd();
            }
        } else if (baseHolder instanceof AdRowHolder) {
            final AdRowHolder adRowHolder = (AdRowHolder)baseHolder;
            footerAdLoader = adRowHolder.adLoader;

            // The ad row is shown and its ad loaded only for listings with at least
            // showAllThreshold bookmarks.
            if (totalBookmarkCount >= showAllThreshold) {
                adRowHolder.rootLayout.setVisibility(View.VISIBLE);
                adRowHolder.adLoader.loadAd();
            } else
                adRowHolder.rootLayout.setVisibility(View.GONE);

            // The button appears only while some bookmarks are hidden; for example, with 50 in
            // total and 20 visible it is shown.
            if (totalBookmarkCount <= visibleBookmarkCount) {
                adRowHolder.moreButton.setVisibility(View.GONE);
            } else {
                adRowHolder.moreButton.setVisibility(View.VISIBLE);
            }

            adRowHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Showing all sets the visible count to the total before reload(false), which
                    // keeps it because the cap is the cursor size. Without a reset, the scroll
                    // position is not reset.
                    visibleBookmarkCount = totalBookmarkCount;
                    adRowHolder.moreButton.setVisibility(View.GONE);
                    BookmarkListAdapter.this.reload(false);

                    AnalyticsReporter.sendEvent(context, AnalyticsTypes.Category.Bookmark, AnalyticsTypes.Action.BookmarkShowAll);
                }
            });

        } else if(baseHolder instanceof FolderPathHolder){
            final FolderPathHolder folderPathHolder = (FolderPathHolder)baseHolder;
            // The path adapter is replaced on each reload, so rebinding attaches the current one.
            folderPathHolder.pathView.setAdapter(folderPathAdapter);

            folderPathHolder.menuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Folder sorting always saves ascending order and then broadcasts a refresh.
                    // The adapter does not reload itself here; the new order takes effect when
                    // reload next reads the saved settings.
                    BookmarkActionHandler handler = menuHandler;
                    Menu menu = folderPathHolder.menuView.getMenu();
                    String sortField;
                    int itemId = item.getItemId();
                    if (itemId == R.id.menuSortByDateCreated) {
                        menu.findItem(R.id.menuSortByDateCreated).setChecked(true);
                        sortField = "_id";
                    } else if (itemId == R.id.menuSortByName) {
                        menu.findItem(R.id.menuSortByName).setChecked(true);
                        sortField = "name";
                    } else {
                        return false;
                    }
                    AppConfig.saveFolderSortField(handler.context, sortField);
                    AppConfig.saveFolderSortOrder(handler.context, BookmarkConstants.SortOrder.ASC);
                    AppConfig.sendRefreshBroadcast(handler.context);
                    return true;
                }
            });

            // check the menu item of the current folder sort field
            Menu folderMenu = folderPathHolder.menuView.getMenu();
            // Restores the check mark from the saved field on every bind, since each holder
            // inflates its menu with default check states.
            switch (AppConfig.getFolderSortField(menuHandler.context)) {
                case "_id":
                    folderMenu.findItem(R.id.menuSortByDateCreated).setChecked(true);
                    break;
                case "name":
                    folderMenu.findItem(R.id.menuSortByName).setChecked(true);
                    break;
                default:
                    break;
            }

            // INVISIBLE rather than GONE keeps the header's layout unchanged when there are no
            // child folders to sort.
            if (totalFolderCount == 0) {
                folderPathHolder.menuView.setVisibility(View.INVISIBLE);
            } else {
                folderPathHolder.menuView.setVisibility(View.VISIBLE);
            }
        } else if(baseHolder instanceof SortHeaderHolder){
            final SortHeaderHolder sortHeaderHolder = (SortHeaderHolder)baseHolder;

            // Three cases: with no bookmarks and no folders the empty message is shown; with
            // folders but no bookmarks the title is blank; otherwise the count is formatted, for
            // example 42. Locale.US keeps the digits in ASCII.
            String headerText = totalBookmarkCount == 0 && totalFolderCount == 0
                    ? context.getString(R.string.bookmark_section_empty)
                    : totalBookmarkCount == 0 && totalFolderCount != 0
                    ? ""
                    : String.format(Locale.US, context.getString(R.string.bookmark_section), totalBookmarkCount);
            sortHeaderHolder.titleView.setText(headerText);

            sortHeaderHolder.menuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    BookmarkActionHandler handler = menuHandler;
                    Menu menu = sortHeaderHolder.menuView.getMenu();
                    String sortField;
                    BookmarkConstants.SortOrder sortOrder;
                    // Each sort field has a fixed direction: created and title ascending;
                    // modified, date and visits descending. The choice is saved and a refresh is
                    // broadcast, as for folders.
                    switch (item.getItemId()) {
                        case R.id.menuSortByDateCreated:
                            menu.findItem(R.id.menuSortByDateCreated).setChecked(true);
                            sortField = "created";
                            sortOrder = BookmarkConstants.SortOrder.ASC;
                            break;
                        case R.id.menuSortByLastModified:
                            menu.findItem(R.id.menuSortByLastModified).setChecked(true);
                            sortField = "modified";
                            sortOrder = BookmarkConstants.SortOrder.DESC;
                            break;
                        case R.id.menuSortByLastVisited:
                            menu.findItem(R.id.menuSortByLastVisited).setChecked(true);
                            sortField = "date";
                            sortOrder = BookmarkConstants.SortOrder.DESC;
                            break;
                        case R.id.menuSortByMostVisited:
                            menu.findItem(R.id.menuSortByMostVisited).setChecked(true);
                            sortField = "visits";
                            sortOrder = BookmarkConstants.SortOrder.DESC;
                            break;
                        case R.id.menuSortByName:
                            menu.findItem(R.id.menuSortByName).setChecked(true);
                            sortField = "title";
                            sortOrder = BookmarkConstants.SortOrder.ASC;
                            break;
                        default:
                            return false;
                    }
                    AppConfig.saveBookmarkSortField(handler.context, sortField);
                    AppConfig.saveBookmarkSortOrder(handler.context, sortOrder);
                    AppConfig.sendRefreshBroadcast(handler.context);
                    return true;
                }
            });

            // check the menu item of the current bookmark sort field
            Menu sortMenu = sortHeaderHolder.menuView.getMenu();
            // Checks the menu item for the saved bookmark sort field; an unknown field leaves
            // every item unchecked.
            switch (AppConfig.getBookmarkSortField(menuHandler.context)) {
                case "visits":
                    sortMenu.findItem(R.id.menuSortByMostVisited).setChecked(true);
                    break;
                case "modified":
                    sortMenu.findItem(R.id.menuSortByLastModified).setChecked(true);
                    break;
                case "date":
                    sortMenu.findItem(R.id.menuSortByLastVisited).setChecked(true);
                    break;
                case "title":
                    sortMenu.findItem(R.id.menuSortByName).setChecked(true);
                    break;
                case "created":
                    sortMenu.findItem(R.id.menuSortByDateCreated).setChecked(true);
                    break;
                default:
                    break;
            }

            // The sort menu is hidden while the listing has no bookmarks, leaving its space in
            // place.
            if (totalBookmarkCount == 0) {
                sortHeaderHolder.menuView.setVisibility(View.INVISIBLE);
            } else {
                sortHeaderHolder.menuView.setVisibility(View.VISIBLE);
            }
        } else if(baseHolder instanceof FolderHolder) {
            final FolderHolder folderHolder = (FolderHolder)baseHolder;

            // Converts the position to a folder cursor index. If the cursor is closed or the index
            // is out of range, the holder keeps whatever it showed before.
            int index = position - getFolderStartPosition();
            if (folderCursor != null && folderCursor.moveToPosition(index)){
                final int folderId = folderCursor.getInt(folderCursor.getColumnIndex("_id"));
                final String folderName = folderCursor.getString(folderCursor.getColumnIndex("name"));

                // Null or empty names are shown as Untitled, but the dialogs below use the raw
                // name.
                folderHolder.nameView.setText(Strings.isNullOrEmpty(folderName) ? "Untitled" : folderName);

                folderHolder.menuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Disabled adapters ignore the menu. Returning false without sending an
                        // analytics event matches the unknown-item case.
                        if (!enabled) return false;
                        int itemId = item.getItemId();
                        AnalyticsTypes.Action action;
                        // Deletion waits for confirmation; the dialog message is the converted
                        // resource text followed by the folder name, and only OK calls the
                        // handler.
                        if (itemId == R.id.menuDeleteFolder) {
                            final BookmarkActionHandler handler = menuHandler;
                            String message = handler.context.getString(R.string.folder_delete_msg);
                            new AlertDialog.Builder(handler.context)
                                    .setMessage(Html.fromHtml(message) + folderName)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            handler.deleteFolder(folderId);
                                        }
                                    })
                                    .setNegativeButton("CANCEL", null).create().show();
                            action = AnalyticsTypes.Action.MenuFolderDelete;
                        } else if (itemId == R.id.menuEditFolder) {
                            // Pre-fills the rename box with the current name and places the cursor
                            // at its end. The handler receives the text as typed, which may be
                            // empty.
                            final BookmarkActionHandler handler = menuHandler;
                            LinearLayout layout = (LinearLayout) LayoutInflater.from(handler.context).inflate(R.layout.folder_edit, null);
                            final EditText nameEdit = (EditText) layout.findViewById(R.id.folder_name);
                            nameEdit.setText(folderName);
                            nameEdit.setSelection(nameEdit.getText().length());
                            AlertDialog dialog = new AlertDialog.Builder(handler.context).setView(layout)
                                    .setTitle(handler.context.getText(R.string.folder_edit_title))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            handler.renameFolder(folderId, nameEdit.getText().toString());
                                        }
                                    })
                                    .setNegativeButton("CANCEL", null).create();
                            // Asks for the soft keyboard to open with the dialog, so the name can
                            // be edited right away.
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dialog.show();
                            action = AnalyticsTypes.Action.MenuFolderRename;
                        } else if (itemId == R.id.menuMoveFolder) {
                            // MoveActivity receives the item type and id as extras; context must
                            // be an Activity for this cast.
                            Intent intent = new Intent(context, MoveActivity.class);
                            intent.putExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_MOVE_ITEM_TYPE", "folder");
                            intent.putExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_MOVE_ITEM_ID", folderId);
                            ((Activity) context).startActivity(intent);
                            action = AnalyticsTypes.Action.MenuFolderMove;
                        } else {
                            return false;
                        }
                        // Reached only by the three handled items, so each handled action is
                        // logged exactly once.
                        AnalyticsReporter.sendEvent(context, AnalyticsTypes.Category.Menu, action);
                        return true;
                    }
                });

                folderHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored while the adapter is disabled or while any item is
                        // selected, so selection mode does not navigate.
                        if (enabled && selectedItems.size() == 0) {
                            openFolder(folderId);
                            AnalyticsReporter.sendEvent(context, AnalyticsTypes.Category.Folder, AnalyticsTypes.Action.FolderOpen);
                        }
                    }
                });

                // Selection state is looked up by adapter position, not by folder id.
                holder.itemView.setActivated(selectedItems.get(position, false));
            }
        } else if(baseHolder instanceof BookmarkHolder) {
            final BookmarkHolder bookmarkHolder = (BookmarkHolder)baseHolder;

            // Same position-to-index mapping as getBookmarkId; rows whose index falls outside the
            // cursor are left unbound.
            int index = position - getBookmarkStartPosition();

            if (bookmarkCursor != null && bookmarkCursor.moveToPosition(index)){
                final int bookmarkId = bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("_id"));
                final String title = bookmarkCursor.getString(bookmarkCursor.getColumnIndex("title"));
                final String url = bookmarkCursor.getString(bookmarkCursor.getColumnIndex("url"));

                bookmarkHolder.titleView.setText(Strings.isNullOrEmpty(title) ? "Untitled" : title);
                bookmarkHolder.urlView.setText(url);

                String thumbnailId = "thumbnail://" + url;
                // load the thumbnail when it is not in the disk cache yet
                File cachedImg = imageLoader.getDiskCache().get(thumbnailId);
                if (cachedImg == null || !cachedImg.exists()) {
                    imageLoader.loadImage(thumbnailId, (ImageLoadingListener) null);
                }

                // Displays the thumbnail decoded to thumbnailSize; the view is wrapped in
                // ImageViewAware so the loader can track which request the view currently belongs
                // to.
                imageLoader.displayImage(thumbnailId, new ImageViewAware(bookmarkHolder.thumbnailView), null, thumbnailSize, null, null);

                // The favicon comes from Google's public favicon service, queried with the host of
                // the bookmark URL.
                String faviconSource = String.format("http://www.google.com/s2/favicons?domain=%s", AppConfig.getHost(url));
                imageLoader.displayImage(faviconSource, bookmarkHolder.faviconView);

                bookmarkHolder.menuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Same disabled guard as the folder menu; unhandled items return false and
                        // log nothing.
                        if (!enabled) return false;
                        AnalyticsTypes.Action action;
                        switch (item.getItemId()) {
                            // Deletion needs confirmation, and the handler gets both the id and
                            // the URL of the bookmark.
                            case R.id.menuDeleteBookmark: {
                                final BookmarkActionHandler handler = menuHandler;
                                String message = handler.context.getString(R.string.dialog_msg_delete);
                                new AlertDialog.Builder(handler.context)
                                        .setMessage(Html.fromHtml(message) + title)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                handler.deleteBookmark(bookmarkId, url);
                                            }
                                        })
                                        .setNegativeButton("CANCEL", null).create().show();
                                action = AnalyticsTypes.Action.MenuBookmarkDelete;
                                break;
                            }
                            case R.id.menuEditBookmark: {
                                // Pre-fills both fields and places the cursor at the end of the
                                // title; the handler receives both texts as typed.
                                final BookmarkActionHandler handler = menuHandler;
                                LinearLayout layout = (LinearLayout) LayoutInflater.from(handler.context).inflate(R.layout.bookmark_edit, null);
                                final EditText titleEdit = (EditText) layout.findViewById(R.id.bookmark_title);
                                final EditText urlEdit = (EditText) layout.findViewById(R.id.bookmark_url);
                                titleEdit.setText(title);
                                urlEdit.setText(url);
                                titleEdit.setSelection(titleEdit.getText().length());
                                AlertDialog dialog = new AlertDialog.Builder(handler.context).setView(layout)
                                        .setTitle(handler.context.getText(R.string.dialog_title_edit))
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                handler.updateBookmark(bookmarkId, titleEdit.getText().toString(), urlEdit.getText().toString());
                                            }
                                        })
                                        .setNegativeButton("CANCEL", null).create();
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                dialog.show();
                                action = AnalyticsTypes.Action.MenuBookmarkEdit;
                                break;
                            }
                            case R.id.menuMoveBookmark: {
                                // Same move flow as for folders, with the type set to bookmark;
                                // the item is hidden when canMoveBookmarks is false.
                                Intent intent = new Intent(context, MoveActivity.class);
                                intent.putExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_MOVE_ITEM_TYPE", "bookmark");
                                intent.putExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_MOVE_ITEM_ID", bookmarkId);
                                ((Activity) context).startActivity(intent);
                                action = AnalyticsTypes.Action.MenuBookmarkMove;
                                break;
                            }
                            case R.id.menuRefreshThumbnail: {
                                BookmarkActionHandler handler = menuHandler;
                                // Drops the thumbnail from both caches of the handler's loader,
                                // sets ThumbnailDownloader's static longWait flag and broadcasts a
                                // refresh, so the next bind finds no cached file and fetches the
                                // thumbnail again.
                                String refreshId = "thumbnail://" + url;
                                // drop the cached thumbnail from the memory and disk caches
                                ImageLoader loader = handler.imageLoader;
                                MemoryCacheUtils.removeFromCache(refreshId, loader.getMemoryCache());
                                DiskCacheUtils.removeFromCache(refreshId, handler.imageLoader.getDiskCache());
                                ThumbnailDownloader.longWait = true;
                                AppConfig.sendRefreshBroadcast(handler.context);
                                action = AnalyticsTypes.Action.MenuRefreshThumbnail;
                                break;
                            }
                            case R.id.menuShareBookmark: {
                                // Shares the URL as plain text with the title as subject, through
                                // a chooser.
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                intent.putExtra(Intent.EXTRA_TEXT, url);
                                context.startActivity(Intent.createChooser(intent, context.getText(R.string.dialog_title_share)));
                                action = AnalyticsTypes.Action.MenuBookmarkShare;
                                break;
                            }
                            default:
                                return false;
                        }
                        AnalyticsReporter.sendEvent(context, AnalyticsTypes.Category.Menu, action);
                        return true;
                    }
                });

                bookmarkHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opening goes through DialogHelper.openUrl. The visit count, the optional
                        // finish and the analytics run only if it reports that the URL was opened.
                        if (enabled && selectedItems.size() == 0) {
                            boolean opened = DialogHelper.openUrl(context, url);
                            if (opened) {
                                bookmarkStore.countVisit(bookmarkId);
                                // When the always-finish preference is on, which it is not by
                                // default, the hosting activity closes after a bookmark opens.
                                if (prefs.getBoolean("checkbox_always_finish", false)) {
                                    ((Activity) context).finish();
                                }

                                AnalyticsReporter.sendEvent(context, AnalyticsTypes.Category.Bookmark, AnalyticsTypes.Action.BookmarkOpen);
                                MeasurementLogger.logEvent(context, MeasurementNames.Event.BookmarkOpenUrl);
                            }
                        }
                    }
                });

                // As for folders, the activated state is keyed by adapter position in
                // selectedItems.
                holder.itemView.setActivated(selectedItems.get(position, false));
            }
        }
    }
}
