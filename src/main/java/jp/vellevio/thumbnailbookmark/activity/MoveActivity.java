/*
 * Lets the user browse to a destination folder and move one bookmark, one folder, or a set of
 * bookmarks and folders into it. onCreate reads what to move from the intent extras, picks the
 * bookmark repository from the configured data source, and opens the root folder. loadFolder
 * rebuilds both the path strip and the folder grid for a folder, and a tap on a path entry or a
 * folder item reloads with that folder after closing the old grid adapter's cursor. Confirm moves
 * the items into whichever folder the grid shows, sends a refresh broadcast and finishes.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.core.BookmarkFolderStore;
import jp.vellevio.thumbnailbookmark.core.BookmarkRepository;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;
import jp.vellevio.thumbnailbookmark.core.bookmark.DefaultBookmarkRepository;
import jp.vellevio.thumbnailbookmark.bookmark.FolderRepository;
import jp.vellevio.thumbnailbookmark.bookmark.ProviderBookmarkRepository;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkSourceException;
import jp.vellevio.thumbnailbookmark.util.AppConfig;
import jp.vellevio.thumbnailbookmark.widget.BookmarkAdapter;
import jp.vellevio.thumbnailbookmark.widget.FolderAdapter;

public class MoveActivity extends Activity implements View.OnClickListener,
        FolderAdapter.OnFolderClickListener, BookmarkAdapter.OnBookmarkClickListener {

    private RecyclerView folderTreeView;
    private RecyclerView folderPathView;
    private BookmarkAdapter folderTreeAdapter;
    private FolderAdapter folderPathAdapter;
    private LinearLayoutManager layoutManager;

    private BookmarkRepository bookmarkStore;
    private BookmarkFolderStore folderStore;

    private Button confirmButton;
    private Button cancelButton;
    private Toolbar toolbar;

    /**
     * Selects the branch in onClick: "bookmark" and "folder" use moveItemId, and
     * "multiple-bookmarks-and-folders" uses bookmarkIds and folderIds.
     */
    private String moveItemType;
    private int moveItemId;
    private List<Integer> bookmarkIds;
    private List<Integer> folderIds;
    private int rootFolderId;

    private SharedPreferences prefs;
    private String viewType;
    private int itemLayoutRes;

    /**
     * A failure shows the exception message as a toast and returns normally, so later moves in a
     * batch still run.
     */
    private void moveBookmark(int bookmarkId, int targetFolderId) {
        try {
            bookmarkStore.moveItem(bookmarkId, targetFolderId);
        } catch (BookmarkSourceException e) {
            Toast.makeText(this, e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void moveFolder(int folderId, int targetFolderId) {
        try {
            folderStore.moveFolder(folderId, targetFolderId);
        } catch (BookmarkOperationException e) {
            Toast.makeText(
                    this,
                    e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates new adapters on every call, so callers must first close the previous
     * folderTreeAdapter cursor, as both click callbacks do.
     */
    private void loadFolder(final int folderId) {

        toolbar.setLogo(R.drawable.ic_logo);

        // > FolderPathView
        folderPathAdapter = new FolderAdapter(this,
                folderStore.getTitles(folderId),
                folderStore.getIds(folderId));
        folderPathAdapter.listener = this;
        folderPathView.setAdapter(folderPathAdapter);

        // > TreeView
        folderTreeAdapter = new BookmarkAdapter(this, itemLayoutRes, folderId);
        folderTreeAdapter.listener = this;
        folderTreeView.setLayoutManager(layoutManager);
        folderTreeView.setAdapter(folderTreeAdapter);
        
        // > Button
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

    }

    @Override
    public final void onFolderClick(int thisFolderId) {
        // Releases the old grid's cursor before loadFolder replaces the adapter.
        folderTreeAdapter.closeCursor();
        loadFolder(thisFolderId);
    }

    @Override
    public final void onItemClick(int thisFolderId) {
        folderTreeAdapter.closeCursor();
        loadFolder(thisFolderId);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == cancelButton.getId()) {
            finish();
        }

        if (view.getId() == confirmButton.getId()) {

            // The target is the folder the grid was last loaded with, which is the root until the
            // user taps a folder.
            int targetFolderId = folderTreeAdapter.folderId;

            if (moveItemType.equals("bookmark")) {
                moveBookmark(moveItemId, targetFolderId);
            }
            
            if (moveItemType.equals("folder")) {
                moveFolder(moveItemId, targetFolderId);
            }
            
            // Bookmarks are moved before folders, and each move is a separate call, so one failure
            // does not stop the rest.
            if (moveItemType.equals("multiple-bookmarks-and-folders")) {
                for (int bookmarkId: bookmarkIds) {
                    moveBookmark(bookmarkId, targetFolderId);
                }
                for (int folderId: folderIds) {
                    moveFolder(folderId, targetFolderId);
                }
            }
            
            // Sent even when some moves failed and showed a toast.
            AppConfig.sendRefreshBroadcast(this);
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // loadFolder always runs in onCreate, so an adapter exists here.
        folderTreeAdapter.closeCursor();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        folderPathView = (RecyclerView) findViewById(R.id.folderPathView);
        folderTreeView = (RecyclerView) findViewById(R.id.folderTreeView);

        cancelButton = (Button) findViewById(R.id.buttonCancelled);
        confirmButton = (Button) findViewById(R.id.buttonConfirmed);

        folderStore = new FolderRepository(this);
        rootFolderId = folderStore.getRootFolderId();


        Uri uri = AppConfig.getBookmarkDataSource(this);

        if (uri.equals(BookmarkUris.BOOKMARKS_URI)) {
            bookmarkStore = new DefaultBookmarkRepository(this);
        } else {
            bookmarkStore = new ProviderBookmarkRepository(this, uri);
        }

        prefs = getSharedPreferences("AppConf",
                MODE_PRIVATE);

        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            // When the extras are absent, the type defaults to an empty string and the id to -1,
            // and neither matches any branch in onClick.
            moveItemType = bundle.getString("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_MOVE_ITEM_TYPE", "");
            moveItemId = bundle.getInt("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_MOVE_ITEM_ID", -1);
            bookmarkIds = bundle.getIntegerArrayList("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_MOVE_MULTIPLE_BOOKMARK_IDS");
            folderIds = bundle.getIntegerArrayList("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_MOVE_MULTIPLE_FOLDER_IDS");
        }

        viewType = prefs.getString("APP_CONF_VIEWTYPE", "GridView");
        // Both branches give 2, so the grid always has two columns whatever APP_CONF_VIEWTYPE
        // holds.
        final int numberOfColumns = (viewType.equals("ListView")) ? 2 : 2;
        itemLayoutRes = R.layout.move_item_folder;

        layoutManager = new GridLayoutManager(this, numberOfColumns);
        // Browsing starts at the root folder id reported by FolderRepository.
        loadFolder(rootFolderId);

    }
}
