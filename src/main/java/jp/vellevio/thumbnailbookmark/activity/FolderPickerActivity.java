/*
 * An activity that lets the user walk a folder tree and hands the chosen folder back to its
 * caller. onCreate binds the views, opens a FolderRepository and shows its root folder. A click on
 * the path list or on the grid closes the grid adapter's cursor and reloads the screen at the
 * clicked folder id. Confirm returns RESULT_OK with the grid adapter's folder id and name; cancel
 * finishes without setting a result.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import jp.vellevio.thumbnailbookmark.R;

import jp.vellevio.thumbnailbookmark.bookmark.FolderRepository;
import jp.vellevio.thumbnailbookmark.core.BookmarkFolderStore;
import jp.vellevio.thumbnailbookmark.widget.BookmarkAdapter;
import jp.vellevio.thumbnailbookmark.widget.FolderAdapter;

public class FolderPickerActivity extends Activity
    implements
        FolderAdapter.OnFolderClickListener,
        BookmarkAdapter.OnBookmarkClickListener,
        View.OnClickListener {
    public Toolbar toolbar;
    public RecyclerView pathView;
    public RecyclerView treeView;
    public Button cancelButton;
    public Button confirmButton;
    public BookmarkFolderStore folderSource;
    public BookmarkAdapter folderAdapter;
    /**
     * Set only in onCreate, to the root id. loadFolder does not update it, so the confirmed folder
     * is read from folderAdapter instead.
     */
    public int currentFolderId;

    @Override
    public void onFolderClick(int folderIdSelected) {
        // The old adapter's cursor must be closed here, because loadFolder replaces folderAdapter
        // and the reference to it is lost.
        folderAdapter.closeCursor();
        loadFolder(folderIdSelected);
    }

    @Override
    public void onItemClick(int folderIdSelected) {
        folderAdapter.closeCursor();
        loadFolder(folderIdSelected);
    }

    /**
     * Each call builds new adapters: the path row gets the titles and ids that folderSource
     * returns for folderId, and the grid lists that folder in two columns.
     */
    public final void loadFolder(int folderId) {
        toolbar.setLogo(R.drawable.ic_logo);
        FolderAdapter folderPathAdapter = new FolderAdapter(this, folderSource.getTitles(folderId), folderSource.getIds(folderId));
        folderPathAdapter.listener = this;
        pathView.setAdapter(folderPathAdapter);
        folderAdapter = new BookmarkAdapter(this, R.layout.folder_picker_item, folderId);
        folderAdapter.listener = this;
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        treeView.setLayoutManager(layoutManager);
        treeView.setAdapter(folderAdapter);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == cancelButton.getId())
            finish();
        if (view.getId() == confirmButton.getId()) {
            // Reads from the adapter built by the most recent loadFolder call, so the result is
            // whichever folder is on screen.
            int confirmedFolderId = folderAdapter.folderId;
            String folderName = folderAdapter.folderName;
            Intent intent = new Intent();
            intent.putExtra("currentFolderId", confirmedFolderId);
            intent.putExtra("currentFolderName", folderName);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.folder_picker);
        toolbar = findViewById(R.id.toolbar);
        pathView = findViewById(R.id.folderPathView);
        treeView = findViewById(R.id.folderTreeView);
        cancelButton = findViewById(R.id.buttonCancelled);
        confirmButton = findViewById(R.id.buttonConfirmed);
        FolderRepository folderDatabase = new FolderRepository(this);
        folderSource = folderDatabase;
        // getRootFolderId is called on the repository itself, because the BookmarkFolderStore
        // field is not used for it.
        currentFolderId = folderDatabase.getRootFolderId();

        loadFolder(currentFolderId);
    }
}
