/*
 * Checks moving bookmarks and folders through MoveActivity and choosing a folder through
 * FolderPickerActivity. rowMenu() opens the start screen, fires a row's menu item and returns the
 * intent it starts, destroying the screen at once; choose() starts a screen with an intent, taps
 * folder tiles, or path names when prefixed with "/", and presses a button. id() and
 * folderOfBookmark() read folder ids by name and a bookmark's folder_id back from the database, so
 * each assertion checks stored state rather than the screen. Every test runs with the first run
 * skipped, so the seeded folders Folder A to D are there.
 */
package jp.vellevio.thumbnailbookmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.TestSupport;
import jp.vellevio.thumbnailbookmark.bookmark.FolderRepository;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The move screen from the row menus and the selection, and the folder picker. */
@RunWith(RobolectricTestRunner.class)
public class MoveActivityTest {
    /**
     * Shared prefix of the move extras; ITEM_TYPE, ITEM_ID and the MULTIPLE_ list keys are
     * appended to it.
     */
    private static final String EXTRA = "jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_MOVE_";
    /**
     * Made fresh in setUp; used both to add folders and to read parents back.
     */
    private FolderRepository folders;

    @Before
    public void setUp() {
        TestSupport.runTasksInline();
        TestSupport.skipFirstRun();
        folders = new FolderRepository(TestSupport.context());
    }

    /** Picks a row's menu item in the start screen and returns the intent it starts. */
    private static Intent rowMenu(String text, int item) {
        // Built directly rather than through MainActivityTest.launch, so it is destroyed here.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        RecyclerView list = c.get().findViewById(R.id.recyclerView);
        ((ActionMenuView) MainActivityTest.row(list, text).findViewById(R.id.menu)).getMenu().performIdentifierAction(item, 0);
        Intent move = shadowOf(c.get()).getNextStartedActivity();
        // Its receivers would outlive the test in the process-wide LocalBroadcastManager.
        c.pause().stop().destroy();
        // Both row menu items used here start MoveActivity; the intent is returned for the test to
        // inspect and to start.
        assertEquals(MoveActivity.class.getName(), move.getComponent().getClassName());
        return move;
    }

    /** Starts the screen, taps the folder tiles (or path names) in turn and confirms. */
    private static <T extends Activity> T choose(Class<T> type, Intent intent, int button, String... names) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        T a = c.get();
        for (String name : names) {
            // A leading slash picks the name in the path view instead of the tree, so "/Home" taps
            // Home in the path and goes back to the top.
            boolean inPath = name.startsWith("/");
            MainActivityTest.row(a.findViewById(inPath ? R.id.folderPathView : R.id.folderTreeView),
                    inPath ? name.substring(1) : name).performClick();
        }
        // The button comes after every tap; the activity is returned so its finishing state and
        // result can be checked.
        a.findViewById(button).performClick();
        TestSupport.idle();
        return a;
    }

    private int id(String folder) {
        // Returns the id of the first folder with this name, so names must be unique among the
        // seeded and added folders.
        try (Cursor c = folders.queryAllFolders(null, null)) {
            while (c.moveToNext()) {
                if (folder.equals(c.getString(c.getColumnIndex("name")))) return c.getInt(c.getColumnIndex("_id"));
            }
        }
        throw new AssertionError("no folder " + folder);
    }

    private static int folderOfBookmark(int bookmarkId) {
        try (Cursor c = TestSupport.context().getContentResolver().query(BookmarkUris.BOOKMARKS_URI,
                null, "_id = " + bookmarkId, null, null)) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex("folder_id"));
        }
    }

    @Test
    public void bookmarkMovesFromItsRowMenu() {
        Intent move = rowMenu("ESPN", R.id.menuMoveBookmark);
        // The row menu marks the item as a bookmark and puts its id under ITEM_ID.
        assertEquals("bookmark", move.getStringExtra(EXTRA + "ITEM_TYPE"));
        // Tapping Folder C and confirming moves the bookmark there and closes the screen.
        MoveActivity activity = choose(MoveActivity.class, move, R.id.buttonConfirmed, "Folder C");
        assertEquals(id("Folder C"), folderOfBookmark(move.getIntExtra(EXTRA + "ITEM_ID", -1)));
        assertTrue(activity.isFinishing());
    }

    /** getParentId gives a folder's parent id. */
    @Test
    public void folderMovesButNotIntoItselfOrItsSubfolder() throws Exception {
        Intent move = rowMenu("Folder A", R.id.menuMoveFolder);
        int a = id("Folder A");
        // Sub is added after the intent is taken but before choose() starts the screen, so the
        // tree shown already has it.
        folders.insertFolder(a, "Sub");
        assertEquals(a, move.getIntExtra(EXTRA + "ITEM_ID", -1));

        // Sub lies inside Folder A, so the move is refused with the children toast; Folder A
        // itself gets the self toast, and the parent stays the root.
        choose(MoveActivity.class, move, R.id.buttonConfirmed, "Folder A", "Sub");
        assertEquals("cannot_move_self_children: Cannot move folder to children", ShadowToast.getTextOfLatestToast());
        choose(MoveActivity.class, move, R.id.buttonConfirmed, "Folder A");
        assertEquals("cannot_move_self_children: Cannot move folder to myself", ShadowToast.getTextOfLatestToast());
        assertEquals(folders.getRootFolderId(), folders.getParentId(a));

        // Into Folder B, back to Home through the path bar, then into Folder D: only the last
        // folder entered counts, and Folder A moves under Folder D.
        choose(MoveActivity.class, move, R.id.buttonConfirmed, "Folder B", "/Home", "Folder D");
        assertEquals(id("Folder D"), folders.getParentId(a));
    }

    @Test
    public void selectedBookmarkAndFolderMoveTogether() throws Exception {
        int root = folders.getRootFolderId();
        int target = folders.insertFolder(root, "Target");
        int other = folders.insertFolder(root, "Other");
        new jp.vellevio.thumbnailbookmark.core.bookmark.DefaultBookmarkRepository(TestSupport.context())
                .create("Local page", "http://127.0.0.1/page", root);
        int bookmark;
        // The first bookmark row returned is the one this test moves.
        try (Cursor b = TestSupport.context().getContentResolver().query(BookmarkUris.BOOKMARKS_URI, null, null, null, null)) {
            b.moveToFirst();
            bookmark = b.getInt(b.getColumnIndex("_id"));
        }
        // A batch intent with one folder and one bookmark, given as integer lists.
        Intent move = new Intent(TestSupport.context(), MoveActivity.class)
                .putExtra(EXTRA + "ITEM_TYPE", "multiple-bookmarks-and-folders")
                .putIntegerArrayListExtra(EXTRA + "MULTIPLE_FOLDER_IDS", new ArrayList<>(Arrays.asList(other)))
                .putIntegerArrayListExtra(EXTRA + "MULTIPLE_BOOKMARK_IDS", new ArrayList<>(Arrays.asList(bookmark)));
        // A refused folder move does not stop the rest of the batch.
        choose(MoveActivity.class, move, R.id.buttonConfirmed, "Other");
        // The bookmark ends in Other while Other keeps the root as its parent.
        assertEquals(other, folderOfBookmark(bookmark));
        assertEquals(root, folders.getParentId(other));

        // A target outside both moves the bookmark and the folder.
        choose(MoveActivity.class, move, R.id.buttonConfirmed, "Target");
        assertEquals(target, folderOfBookmark(bookmark));
        assertEquals(target, folders.getParentId(other));
    }

    @Test
    public void folderPickerWalksTheTreeAndReturnsTheChoice() throws Exception {
        int root = folders.getRootFolderId();
        int trips = folders.insertFolder(root, "Trips");
        folders.insertFolder(trips, "Paris");
        int work = folders.insertFolder(root, "Work");

        // Trips, Paris, back to Home in the path, then Work: the result is the last folder
        // entered, returned with RESULT_OK as currentFolderId and currentFolderName.
        FolderPickerActivity picker = choose(FolderPickerActivity.class, new Intent(), R.id.buttonConfirmed,
                "Trips", "Paris", "/Home", "Work");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(work, result.getIntExtra("currentFolderId", -1));
        assertEquals("Work", result.getStringExtra("currentFolderName"));

        // Cancelling finishes with RESULT_CANCELED and no result intent.
        picker = choose(FolderPickerActivity.class, new Intent(), R.id.buttonCancelled, "Trips");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
    }
}
