package jp.vellevio.thumbnailbookmark.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import jp.vellevio.thumbnailbookmark.R;

import w6.FolderSource;
import w6.StorageSettings;

import x6.FolderDatabase;
import x6.FolderScanner;

import z6.FolderPathAdapter;
import z6.FolderTreeAdapter;

public class FolderPickerActivity extends Activity
    implements
        FolderPathAdapter.FolderPathListener,
        FolderTreeAdapter.FolderTreeListener,
        View.OnClickListener {
    public Toolbar toolbar;
    public RecyclerView pathView;
    public RecyclerView treeView;
    public Button cancelButton;
    public Button confirmButton;
    public FolderSource folderSource;
    public FolderTreeAdapter folderAdapter;
    public int currentFolderId;

    @Override
    public void onFolderChanged(String folderPathNameItemSelected, int folderIdSelected) {
        folderAdapter.refresh();
        loadFolder(folderIdSelected);
    }

    @Override
    public void onFolderSelected(String folderNameItemSelected, int folderIdSelected) {
        folderAdapter.refresh();
        loadFolder(folderIdSelected);
    }

    /**
     * Rebuilds the path bar and folder grid for folderId, both at startup and whenever either
     * adapter reports a choice.
     */
    public final void loadFolder(int folderId) {
        toolbar.setLogo(2131230890);
        // The casts hold only because onCreate stores a FolderDatabase in folderSource; any other
        // FolderSource would throw ClassCastException here.
        FolderPathAdapter folderPathAdapter = new FolderPathAdapter(this, ((FolderDatabase) folderSource).getFolderNames(folderId), ((FolderDatabase) folderSource).getFolderIds(folderId));
        folderPathAdapter.listener = this;
        pathView.setAdapter(folderPathAdapter);
        folderAdapter = new FolderTreeAdapter(this, R.layout.folder_picker_item, folderId);
        folderAdapter.listener = this;
        // Two columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        treeView.setLayoutManager(layoutManager);
        treeView.setAdapter(folderAdapter);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // finish() does not return, so the confirm check below is still evaluated.
        if (view.getId() == cancelButton.getId())
            finish();
        if (view.getId() == confirmButton.getId()) {
            // The result carries the id and name held by the newest tree adapter, not
            // currentFolderId, which is set only once in onCreate.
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
        FolderDatabase folderDatabase = new FolderDatabase(this);
        folderSource = folderDatabase;
        currentFolderId = folderDatabase.getLastFolderId();
        Uri rootUri = StorageSettings.rootUri;
        if (rootUri.equals(rootUri))
            new FolderScanner(this);
        else {
            Objects.toString(rootUri);
        }

        // Must run after the findViewById calls, since loadFolder uses the toolbar, both
        // RecyclerViews and both buttons.
        loadFolder(currentFolderId);
    }
}
