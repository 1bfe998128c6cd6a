/*
 * Shows one tab of bookmarks in a RecyclerView in one of three layouts picked by the viewType
 * argument, and lets the user select items to delete or move. newInstance stores the settings as
 * arguments. onCreate reads them back and builds the adapter, a grid layout manager with a
 * matching span lookup, and a page size. onViewCreated then wires up the RecyclerView and starts a
 * BookmarkLoadTask with those objects, so it depends on onCreate having run first. Touches pass
 * through a gesture detector: a long press on an item opens an action mode, and while it is open,
 * taps toggle the selection that its menu acts on. The floating add button belongs to the
 * activity; it is shown only for the internal source and is hidden while selecting or at the end
 * of the list.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes.Action;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes.Category;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes.Screen;
import jp.vellevio.thumbnailbookmark.dialog.AddOptionClickListener;
import jp.vellevio.thumbnailbookmark.util.AppConfig;
import jp.vellevio.thumbnailbookmark.util.HelpLinkSpan;
import jp.vellevio.thumbnailbookmark.widget.BookmarkActionHandler;
import jp.vellevio.thumbnailbookmark.widget.BookmarkListAdapter;
import jp.vellevio.thumbnailbookmark.widget.BookmarkLoadTask;
import jp.vellevio.thumbnailbookmark.widget.IconArrayAdapter;
import jp.vellevio.thumbnailbookmark.widget.PreLoadingGridLayoutManager;

public final class BookmarkListFragment extends Fragment implements View.OnClickListener {
    /**
     * Package-private so that the span-size lookups can read item view types through the fragment.
     */
    BookmarkListAdapter adapter;
    RecyclerView recyclerView;
    LinearLayout progressView;
    LinearLayout emptyView;
    LinearLayoutManager layoutManager;
    BookmarkLoadTask loadTask;
    /**
     * Passed to BookmarkLoadTask; it is 20 for the list and grid layouts and 60 for the icon
     * layout.
     */
    int pageSize;
    boolean showFolders;
    private boolean showSearch;
    private boolean showHeader;
    private boolean showFiles;
    private boolean showFooter;
    private String searchKeyword;
    private FloatingActionButton addButton;
    /**
     * Records whether the internal-source check allowed the add button, so the scroll and
     * action-mode code only show it again when it belongs on screen.
     */
    private boolean addButtonVisible;
    /**
     * Non-null only while selection is active. onLongPress sets it and onDestroyActionMode clears
     * it, and the gesture code uses it to tell a toggling tap from an ordinary one.
     */
    private ActionMode actionMode;
    private GestureDetectorCompat gestureDetector;
    private int tabPosition;
    private String tabName;
    private String viewType;
    /**
     * Every setting travels in the arguments Bundle so that onCreate can read it back; showFiles
     * is always stored as true.
     */
    public static BookmarkListFragment newInstance(String viewType, int tabPosition, String tabName, boolean showSearch,
                                                   boolean showHeader, boolean showFolders, boolean showFooter,
                                                   String searchKeyword) {

        BookmarkListFragment fragment = new BookmarkListFragment();
        Bundle args = new Bundle();

        args.putInt("tabPosition", tabPosition);
        args.putString("tabName", tabName);
        args.putString("viewType", viewType);
        args.putBoolean("showSearch", showSearch);
        args.putBoolean("showHeader", showHeader);
        args.putBoolean("showFolders", showFolders);
        args.putBoolean("showFiles", true);
        args.putBoolean("showFooter", showFooter);
        args.putString("searchKeyword", searchKeyword);

        fragment.setArguments(args);

        return fragment;
    }

    // Toggles the selection of the item at the position and updates the action mode title
    private void toggleSelection(int position) {
        if (adapter.selectedItems.get(position, false)) {
            adapter.selectedItems.delete(position);
        } else {
            adapter.selectedItems.put(position, true);
        }
        // Rebinds only that item so its selected look updates.
        adapter.notifyItemChanged(position);
        int selectedItemCount = adapter.selectedItems.size();

        // Deselecting the last item ends the action mode, whose destroy callback clears the
        // selections and nulls actionMode. The return keeps the ending mode from being retitled.
        if (selectedItemCount == 0) {
            actionMode.finish();
            return;
        }
        // The title is formatted with the current count, so three selected items give
        // R.string.item_selected with 3.
        String title = getActivity().getString(R.string.item_selected, selectedItemCount);
        actionMode.setTitle(title);
    }

    /**
     * Does nothing when no selection is active.
     */
    public final void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Has no effect until onCreate has built the adapter.
     */
    public final void setAdapterEnabled(boolean enabled) {
        if (adapter != null) {
            adapter.setEnabled(enabled);
        }
    }

    @Override
    public final void onClick(final View v) {
        // The fragment listens only to the add button, which lives in the activity's layout rather
        // than the fragment's.
        if (v.getId() == addButton.getId()) {
            BookmarkActionHandler handler = adapter.menuHandler;
            int currentFolder = adapter.currentFolderId;
            Context context = getContext();
            Resources res = context.getResources();

            // The labels, their values and the two icons are matched by index, so all three must
            // stay in the same order. The dialog starts with index 0 checked, and
            // AddOptionClickListener receives the values along with the handler and the current
            // folder id.
            String[] entries = res.getStringArray(R.array.add_bookmark_or_folder);
            String[] values = res.getStringArray(R.array.add_bookmark_or_folder_values);

            IconArrayAdapter arrayAdapter = new IconArrayAdapter(context, entries, values,
                    new int[]{R.drawable.ic_create_new_folder,
                            R.drawable.ic_create_new_bookmark});

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setSingleChoiceItems(arrayAdapter, 0,
                    new AddOptionClickListener(values, context, handler, currentFolder));

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabPosition = getArguments().getInt("tabPosition");
        tabName = getArguments().getString("tabName");
        viewType = getArguments().getString("viewType");
        showSearch = getArguments().getBoolean("showSearch");
        showHeader = getArguments().getBoolean("showHeader");
        showFolders = getArguments().getBoolean("showFolders");
        showFiles = getArguments().getBoolean("showFiles");
        showFooter = getArguments().getBoolean("showFooter");
        searchKeyword = getArguments().getString("searchKeyword");

        // Any viewType other than ListView or IconView falls through to the grid layout.
        if (viewType.equals("ListView")) {
            adapter = new BookmarkListAdapter(getActivity(), R.layout.list_item_header, R.layout.list_item_folder, R.layout.list_item,
                    R.layout.list_item_footer, showSearch, showHeader, showFolders, showFiles, showFooter, searchKeyword);

            // The list layout still uses a grid: 3 columns in landscape and 2 otherwise.
            // ListSpanSizeLookup lets only type-4 items share a row, so in portrait two of them
            // sit side by side while every other item takes the full width.
            int columnCount = AppConfig.isLandscape(getContext()) ? 3 : 2;
            GridLayoutManager manager = new PreLoadingGridLayoutManager(getActivity(), columnCount);
            manager.setSpanSizeLookup(new ListSpanSizeLookup(this, columnCount));

            int height = AppConfig.getScreenHeight(getActivity());
            // The extra space is a quarter of the screen height, so 1920 px gives 480; it is
            // stored on the layout manager as extraLayoutSpace.
            int extraLayoutSpace = height / 4;

            ((PreLoadingGridLayoutManager) manager).extraLayoutSpace = extraLayoutSpace;

            layoutManager = manager;
            pageSize = 20;

            AnalyticsReporter.sendScreenView(getActivity(), Screen.ListScreen);
        } else if (viewType.equals("IconView")) {
            adapter = new BookmarkListAdapter(getActivity(), R.layout.grid_icon_item_header, R.layout.grid_icon_item_folder,
                    R.layout.grid_icon_item, R.layout.grid_icon_item_footer, showSearch, showHeader, showFolders, showFiles, showFooter, searchKeyword);

            int columnCount = AppConfig.getFolderColumnCount(getContext());
            // The icon grid doubles the column count to get finer spans. With 3 columns there are
            // 6 spans, so type-6 items (span 2) fit three per row and type-4 items (span 3 in
            // portrait) fit two per row.
            GridLayoutManager manager = new PreLoadingGridLayoutManager(getActivity(), columnCount * 2);
            manager.setSpanSizeLookup(new IconSpanSizeLookup(this, columnCount));

            int height = AppConfig.getScreenHeight(getActivity());
            int extraLayoutSpace = height / 4;

            ((PreLoadingGridLayoutManager) manager).extraLayoutSpace = extraLayoutSpace;

            layoutManager = manager;
            pageSize = 60;

            AnalyticsReporter.sendScreenView(getActivity(), Screen.IconScreen);
        } else {
            adapter = new BookmarkListAdapter(getActivity(), R.layout.grid_item_header, R.layout.grid_item_folder, R.layout.grid_item,
                    R.layout.grid_item_footer, showSearch, showHeader, showFolders, showFiles, showFooter, searchKeyword);

            // Here each column is a single span, and GridSpanSizeLookup gives one cell to every
            // type except 1, 2, 3, 5 and 7.
            int columnCount = AppConfig.getBookmarkColumnCount(getContext());

            GridLayoutManager manager = new PreLoadingGridLayoutManager(getActivity(), columnCount);
            manager.setSpanSizeLookup(new GridSpanSizeLookup(this, columnCount));

            int height = AppConfig.getScreenHeight(getActivity());
            int extraLayoutSpace = height / 4;

            ((PreLoadingGridLayoutManager) manager).extraLayoutSpace = extraLayoutSpace;

            layoutManager = manager;
            pageSize = 20;

            AnalyticsReporter.sendScreenView(getActivity(), Screen.GridScreen);
        }
        // TouchInterceptor sends every RecyclerView touch through this detector.
        gestureDetector = new GestureDetectorCompat(getActivity(), new GestureListener());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    @Override
    public final void onDestroy() {
        // Ad loaders are optional on the adapter. Each one present is destroyed before the
        // adapter's cursors are closed and the fragment is torn down.
        if (adapter.headerAdLoader != null) {
            adapter.headerAdLoader.destroy();
        }

        if (adapter.footerAdLoader != null) {
            adapter.footerAdLoader.destroy();
        }

        adapter.closeCursors();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Ad views are paused before super.onPause and resumed after super.onResume, so they stop
        // while the fragment is paused and restart once it is active again.
        if (adapter.headerAdLoader != null) {
            adapter.headerAdLoader.adView.pause();
        }

        if (adapter.footerAdLoader != null) {
            adapter.footerAdLoader.adView.pause();
        }

        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (adapter.headerAdLoader != null) {
            adapter.headerAdLoader.adView.resume();
        }

        if (adapter.footerAdLoader != null) {
            adapter.footerAdLoader.adView.resume();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Fixed size, a cache of 20 off-screen item views and a high-quality drawing cache are set
        // before the layout manager from onCreate is attached.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new ScrollListener());
        // Item touches reach the gesture detector through TouchInterceptor, which drives
        // selection.
        recyclerView.addOnItemTouchListener(new TouchInterceptor());

        progressView = (LinearLayout) view.findViewById(R.id.progress);
        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);

        TextView empty = (TextView) view.findViewById(R.id.helpLink);
        FragmentActivity activity = getActivity();

        CharSequence text = empty.getText();

        // Wraps the whole help text in a HelpLinkSpan. LinkMovementMethod is needed for a tap on
        // the span to reach it.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(text);
        sb.setSpan(new HelpLinkSpan(activity), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        empty.setText(sb);
        empty.setMovementMethod(LinkMovementMethod.getInstance());

        // The add button is found in the activity, not in this fragment's view. Because
        // setOnClickListener replaces any earlier listener, clicks go to whichever fragment ran
        // onViewCreated most recently.
        addButton = (FloatingActionButton) getActivity().findViewById(R.id.buttonAddNew);

        addButton.setOnClickListener(this);

        // The add button and the move-multiple menu item both appear only for the internal source;
        // addButtonVisible keeps this result for later show calls.
        if (AppConfig.isInternalSource(getActivity())) {
            addButtonVisible = true;
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButtonVisible = false;
            addButton.setVisibility(View.GONE);
        }

        // Only full changes and range changes refresh the empty view. INVISIBLE rather than GONE
        // keeps its layout space while it is hidden.
        RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public final void onChanged() {
                super.onChanged();
                updateEmptyView();
            }

            @Override
            public final void onItemRangeChanged(final int positionStart, final int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                updateEmptyView();
            }

            private void updateEmptyView() {
                emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            }
        };

        adapter.registerAdapterDataObserver(dataObserver);

        // Starts loading with the page size chosen in onCreate and the progress and empty views
        // found above.
        loadTask = new BookmarkLoadTask(getActivity(), recyclerView, adapter, pageSize, progressView, emptyView);
        loadTask.execute("doInBackground!");
    }

    /**
     * Drives the contextual bar shown while items are selected; its menu comes from
     * R.menu.menu_action_mode.
     */
    private final class ActionModeCallback implements ActionMode.Callback {
        @Override
        public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            final BookmarkActionHandler handler = adapter.menuHandler;

            switch (item.getItemId()) {
                case R.id.menuDeleteMultiple:
                    // Hands the whole selection and the live action mode to the handler.
                    handler.deleteSelected(actionMode, adapter.getSelectedIds());
                    AnalyticsReporter.sendEvent(getActivity(), Category.Menu, Action.MenuMultipleDelete);
                    return true;
                case R.id.menuMoveMultiple:
                    // Each entry is used as an adapter position. Type-4 positions give folder ids,
                    // type-6 positions give bookmark ids, and other types are skipped, so
                    // selecting position 2 (type 4) and position 5 (type 6) yields one folder id
                    // and one bookmark id.
                    List<Integer> selectedPositions = adapter.getSelectedIds();
                    ArrayList<Integer> folderIds = new ArrayList<>();
                    ArrayList<Integer> bookmarkIds = new ArrayList<>();

                    for (Integer position : selectedPositions) {
                        int type = handler.adapter.getItemViewType(position);

                        if (type == 4) {
                            folderIds.add(handler.adapter.getFolderId(position));
                        }
                        if (type == 6) {
                            bookmarkIds.add(handler.adapter.getBookmarkId(position));
                        }
                    }

                    // The handler's context is cast to Activity to launch MoveActivity, so it must
                    // be one; the action mode stays open here.
                    Context context = handler.context;
                    Intent intent = new Intent(context, MoveActivity.class);
                    intent.putExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_MOVE_ITEM_TYPE",
                            "multiple-bookmarks-and-folders");
                    intent.putIntegerArrayListExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_MOVE_MULTIPLE_FOLDER_IDS",
                            folderIds);
                    intent.putIntegerArrayListExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_MOVE_MULTIPLE_BOOKMARK_IDS",
                            bookmarkIds);
                    ((Activity) context).startActivity(intent);

                    AnalyticsReporter.sendEvent(getActivity(), Category.Menu, Action.MenuMultipleMove);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);

            // Moving is offered only for the internal source, the same rule as the add button.
            if (!AppConfig.isInternalSource(getContext())) {
                MenuItem item = menu.findItem(R.id.menuMoveMultiple);
                item.setVisible(false);
            }

            return true;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends. It clears the reference so gestures return to normal,
            // drops every selection, rebinds all items, and brings back the add button if it
            // belongs on screen.
            actionMode = null;
            adapter.selectedItems.clear();
            adapter.notifyDataSetChanged();

            if (addButtonVisible) {
                addButton.show();
            }
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The add button is hidden each time the mode is prepared, so it stays out of the way
            // while selecting.
            if (addButtonVisible) {
                addButton.hide();
            }

            return true;
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onDown(MotionEvent e) {
            // Any touch-down in the list dismisses the soft keyboard and moves focus to the
            // fragment's root view. Returning super.onDown keeps the default result.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            getView().requestFocus();

            return super.onDown(e);
        }

        @Override
        public final void onLongPress(MotionEvent e) {
            // LongTap by default enables all selection mode
            if (actionMode == null) {
                // Finds the item under the finger; only items of type 6 or 4 can start selection.
                View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = recyclerView.getChildLayoutPosition(view);

                if (position != RecyclerView.NO_POSITION) {
                    int type = adapter.getItemViewType(position);

                    if (type == 6 || type == 4) {
                        ActionMenuView menuView = (ActionMenuView) view.findViewById(R.id.menu);

                        if (menuView != null) {
                            // A zero-size rect at the raw touch point is intersected with the
                            // item's on-screen menu view, so a long press on the menu does not
                            // start selection. Items without a menu view never start it.
                            Rect touchRect = new Rect((int) e.getRawX(), (int) e.getRawY(), (int) e.getRawX(), (int) e.getRawY());
                            Rect menuRect = new Rect();
                            menuView.getGlobalVisibleRect(menuRect);

                            if (!touchRect.intersect(menuRect)) {
                                actionMode = getActivity().startActionMode(new ActionModeCallback());
                                toggleSelection(position);
                            }
                        }
                    }
                }
            }

            super.onLongPress(e);
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            // Selection mode currently enabled
            if (actionMode != null) {
                // While selecting, a tap on a type-6 or type-4 item toggles it. When no mode is
                // active, taps pass through untouched.
                View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = recyclerView.getChildLayoutPosition(view);

                if (position != RecyclerView.NO_POSITION) {
                    int type = adapter.getItemViewType(position);
                    if (type == 6 || type == 4) {
                        toggleSelection(position);
                    }
                }
            }

            return super.onSingleTapUp(e);
        }
    }

    private final class TouchInterceptor implements RecyclerView.OnItemTouchListener {
        @Override
        public final void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
        }

        @Override
        public final boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent e) {
            // The detector's result becomes the interception answer. A true result makes the
            // RecyclerView send the rest of the gesture here instead of to the item views.
            return gestureDetector.onTouchEvent(e);
        }

        @Override
        public final void onTouchEvent(final RecyclerView recyclerView, final MotionEvent e) {
        }
    }

    private final class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Despite its name, this holds the index of the last item, which is the count minus
            // one.
            int totalItemCount = layoutManager.getItemCount() - 1;
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            if (addButtonVisible && actionMode == null) {
                // Hides the button once the last item is visible and the list is scrolled away
                // from the top, for example 30 items with positions 12 to 29 visible. If
                // everything fits with position 0 visible, the button stays shown.
                if (firstVisibleItem > 0 && totalItemCount == lastVisibleItem) {
                    addButton.hide();
                } else {
                    addButton.show();
                }
            }
        }
    }
}
