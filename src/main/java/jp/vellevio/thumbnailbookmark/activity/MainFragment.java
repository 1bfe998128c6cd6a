/*
 * Shows bookmarks in a RecyclerView using one of three layouts, chosen by the viewType argument.
 * newInstance packs the options into a Bundle, and onCreate reads them back to build a matching
 * BookmarkAdapter, a PreLoadingGridLayoutManager with a ColumnSpanSizeLookup, and a page size.
 * onViewCreated wires up the views and listeners, then starts a LoadBookmarksTask that fills the
 * adapter. toggleSelection keeps the adapter's selected positions and the action mode title in
 * step during multi-select, and onDestroyView closes the adapter's cursors.
 */
package jp.vellevio.thumbnailbookmark.activity;

import bookmarklist.BookmarkAdapter;
import bookmarklist.IconOptionAdapter;
import bookmarklist.LoadBookmarksTask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.m_2;
import androidx.recyclerview.widget.y0_2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import util.DisplayUtils;

import java.util.ArrayList;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.widget.PreLoadingGridLayoutManager;

import fragment.BaseFragment;

import listener.ColumnSpanSizeLookup;
import listener.ItemTouchListener;
import listener.SelectionCallback;

import selection.ActionModeHelper;

import ui.AddBookmarkOptionListener;
import ui.HelpLinkSpan;

/**
 * Registers itself as the click listener of the activity's add button, so onClick must tell that
 * button apart from other views.
 */
public class MainFragment extends BaseFragment implements View.OnClickListener {

    public RecyclerView recyclerView;
    public LinearLayout progressView;
    public LinearLayout emptyView;
    public BookmarkAdapter adapter;
    /**
     * "ListView" and "IconView" pick those layouts; any other value falls through to the grid
     * layout.
     */
    public String viewType;
    public boolean showSearch;
    public boolean showHeader;
    public boolean showFolders;
    public boolean showFiles;
    public boolean showFooter;
    public String searchKeyword;
    /**
     * Rows per load handed to LoadBookmarksTask: 60 for the icon view, 40 otherwise.
     */
    public int pageSize;
    public PreLoadingGridLayoutManager layoutManager;
    public FloatingActionButton addButton;

    // multiSelect
    public ActionMode actionMode;
    /**
     * Built in onCreate with a SelectionCallback bound to this fragment.
     */
    public ActionModeHelper actionModeHelper;

    /**
     * Static helper that flips position i in the adapter's selection set and then refreshes the
     * action mode, so actionMode must be non-null when it is called.
     */
    public static void toggleSelection(MainFragment mainFragment, int i) {
        String.format("toggleSelection position [%d]", i);

        SparseBooleanArray checkedItemPositions = mainFragment.adapter.selectedItems;
        BookmarkAdapter adapter = mainFragment.adapter;
        // Absent positions read as false. Deleting a position instead of storing false keeps
        // size() equal to the number of selected items, which the count below relies on.
        if(checkedItemPositions.get(i, false))
            checkedItemPositions.delete(i);
        else
            checkedItemPositions.put(i, true);
        adapter.s.a();

        int count = mainFragment.adapter.selectedItems.size();
        // Clearing the last selection ends the action mode. With two items selected, the title
        // becomes item_selected formatted with 2.
        if (count == 0) {
            mainFragment.actionMode.finish();
        } else {
            String title = mainFragment.getActivity().getString(R.string.item_selected, count);
            mainFragment.actionMode.setTitle(title);
        }
    }


    /**
     * showHeader is always stored as false and showFiles always as true, while the showFiles
     * parameter only decides showFooter.
     */
    public static final MainFragment newInstance(String viewType, int tabPosition, String tabName, boolean showSearch,
                                                 boolean showFolders, boolean showFiles, String searchKeyword) {
        MainFragment f = new MainFragment();
        Bundle bdl = new Bundle();
        bdl.putInt("tabPosition", tabPosition);
        bdl.putString("tabName", tabName);
        bdl.putString("viewType", viewType);
        bdl.putBoolean("showSearch", showSearch);
        bdl.putBoolean("showHeader", false); // false
        bdl.putBoolean("showFolders", showFolders);
        bdl.putBoolean("showFiles", true); // true
        bdl.putBoolean("showFooter", showFiles); // true only showFiles
        bdl.putString("searchKeyword", searchKeyword);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads back the keys written by newInstance. viewType must be present, because equals is
        // called on it below.
        int tabPosition = arguments.getInt("tabPosition");
        String tabName = arguments.getString("tabName");
        viewType = arguments.getString("viewType");
        showSearch = arguments.getBoolean("showSearch");
        showHeader = arguments.getBoolean("showHeader");
        showFolders = arguments.getBoolean("showFolders");
        showFiles = arguments.getBoolean("showFiles");
        showFooter = arguments.getBoolean("showFooter");
        searchKeyword = arguments.getString("searchKeyword");

        if (viewType.equals("ListView")) {
            adapter = new BookmarkAdapter(getActivity(),  R.layout.list_item_header,  R.layout.list_item_folder,  R.layout.list_item,  R.layout.list_item_footer,
                    showSearch, showHeader, showFolders, showFiles, showFooter, searchKeyword);

            // The list layout uses 2 columns, or 3 on wide screens, and the span lookup is given
            // mode 2.
            int columnCount = 2;
            if (DisplayUtils.isWideScreen(getContext())) {
                columnCount = 3;
            }

            getActivity();
            layoutManager = new PreLoadingGridLayoutManager(columnCount);
            layoutManager.I = new ColumnSpanSizeLookup(this, columnCount, 2);
            pageSize = 40;

        } else if (viewType.equals("IconView")) {
            adapter = new BookmarkAdapter(getActivity(),  R.layout.grid_icon_item_header,  R.layout.grid_icon_item_folder,  R.layout.grid_icon_item,  R.layout.grid_icon_item_footer,
                    showSearch, showHeader, showFolders, showFiles, showFooter, searchKeyword);

            int columnCount = DisplayUtils.getIconColumnCount(getContext());
            getActivity();
            // The span count is double the icon column count, so 4 icon columns give the manager 8
            // spans, while the lookup still receives 4.
            layoutManager = new PreLoadingGridLayoutManager(columnCount * 2);
            layoutManager.I = new ColumnSpanSizeLookup(this, columnCount, 1);
            pageSize = 60;

        } else {
            adapter = new BookmarkAdapter(getActivity(),  R.layout.grid_item_header,  R.layout.grid_item_folder,  R.layout.grid_item,  R.layout.grid_item_footer,
                    showSearch, showHeader, showFolders, showFiles, showFooter, searchKeyword);

            // The grid layout takes its column count from DisplayUtils and passes mode 0 to the
            // lookup.
            int columnCount = DisplayUtils.getGridColumnCount(getContext());
            getActivity();
            layoutManager = new PreLoadingGridLayoutManager(columnCount);
            layoutManager.I = new ColumnSpanSizeLookup(this, columnCount, 0);
            pageSize = 40;

        }

        actionModeHelper = new ActionModeHelper(getActivity(), new SelectionCallback(this), 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    @Override
    public final void onDestroyView() {
        // release the adapter's cursors before the view goes away
        Cursor folderCursor = adapter.folderCursor;
        // Either cursor may still be null if loading never finished. Nulling the field after
        // closing keeps a later pass from closing the same cursor twice.
        if (folderCursor != null) {
            folderCursor.close();
            adapter.folderCursor = null;
        }
        Cursor fileCursor = adapter.fileCursor;
        if (fileCursor != null) {
            fileCursor.close();
            adapter.fileCursor = null;
        }
        super.onDestroyView();
    }

    /**
     * Sets only the inherited called flag; no other start, resume, pause or stop work runs in this
     * fragment.
     */
    @Override
    public final void onStart() {
        called = true;
    }

    @Override
    public final void onResume() {
        called = true;
    }

    @Override
    public final void onPause() {
        called = true;
    }

    @Override
    public final void onStop() {
        called = true;
    }

    @Override
    public final void onViewCreated(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Keeps up to 20 off-screen item views ready for reuse while scrolling.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recyclerView.setLayoutManager(layoutManager);
        m_2 listener = new m_2(this);
        // The list is created lazily, so it may still be null the first time a listener is added.
        if (recyclerView.v0 == null) {
            recyclerView.v0 = new ArrayList<>();
        }
        recyclerView.v0.add(listener);
        recyclerView.F.add(new ItemTouchListener(this));

        progressView = (LinearLayout) view.findViewById(R.id.progress);
        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
        // Wraps the help text's full length in a HelpLinkSpan; 33 is the value of
        // SPAN_EXCLUSIVE_EXCLUSIVE.
        TextView textView = (TextView) view.findViewById(R.id.helpLink);
        SpannableStringBuilder ss = new SpannableStringBuilder();
        CharSequence text = textView.getText();
        ss.append(text);
        ss.setSpan(new HelpLinkSpan(getActivity()), 0, text.length(), 33);
        textView.setText((CharSequence) ss);
        // Without LinkMovementMethod, taps would not reach the clickable span.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // The button is looked up in the activity's layout, not in this fragment's view, so the
        // hosting activity must contain buttonAddNew.
        addButton = (FloatingActionButton) getActivity().findViewById(R.id.buttonAddNew);
        addButton.setOnClickListener(this);

        adapter.s.registerObserver(new y0_2(1, this));

        getActivity();
        // Loading starts only after the layout manager, listeners and observer are in place. The
        // task receives the progress and empty views along with the page size.
        new LoadBookmarksTask(this.recyclerView, adapter, pageSize, progressView, emptyView).execute(new String[]{"doInBackground!"});
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == addButton.getId()) {
            // The folder id is read from the field adapter before the local variable below shadows
            // it, then handed to AddBookmarkOptionListener.
            int folderId = adapter.folderId;
            Context context = getContext();
            Resources resources = context.getResources();
            String[] createBookmarkOptionTitleArray = resources.getStringArray(R.array.add_bookmark_option_names);
            final String[] options = resources.getStringArray(R.array.add_bookmark_option_values);
            // Two icons are supplied in a fixed order, search first and manual second, next to the
            // option name and value arrays.
            int[] options_icons = new int[]{R.drawable.ic_create_bookmark_search, R.drawable.ic_create_bookmark_manually};

            IconOptionAdapter adapter = new IconOptionAdapter(context, createBookmarkOptionTitleArray, options, options_icons);
            // The dialog opens with the first option (index 0) pre-checked.
            new AlertDialog.Builder(context).setSingleChoiceItems(adapter, 0, new AddBookmarkOptionListener(options, context, folderId)).create().show();
        }
    }

}
