/*
 * Drives MainActivity's bookmark list through its views. Each test seeds or edits the database and
 * preferences, starts the activity, then taps rows, menus and dialogs, and checks both the rows
 * shown and the database rows. Setup makes AsyncTasks run inline, skips the first-run dialog, and
 * points the JVM's http and https proxy properties at a local HttpServer that logs every request;
 * only the suggestion query gets an answer. Helpers scroll a position into view before reading it,
 * because the RecyclerView only holds holders for laid-out rows.
 */
package jp.vellevio.thumbnailbookmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.TestSupport;
import jp.vellevio.thumbnailbookmark.core.ThumbnailDownloader;
import jp.vellevio.thumbnailbookmark.db.DatabaseHelper;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The bookmark list in MainActivity: rows 0 search bar, 1 folder path, 2-7 Folder A-F, 8 bookmark
 * header, then the bookmarks and the footer. Network requests (suggestions, favicons) go to a
 * server on 127.0.0.1 through the JVM's proxy properties.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkListTest {
    /**
     * Property names come in host, port pairs, which setUp relies on when it steps by two.
     */
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    /**
     * The values these properties had before setUp, restored in tearDown; null means the property
     * was unset.
     */
    private final String[] saved = new String[PROXY.length];
    /**
     * Synchronized because the server's handler adds from its own thread while the test reads on
     * the main one.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private Activity activity;
    private BookmarkListFragment fragment;

    @Before
    public void setUp() throws IOException {
        TestSupport.runTasksInline();
        TestSupport.skipFirstRun();
        plainHttpsThroughProxy();
        // Port 0 lets the system pick a free port, which is read back below for the proxy
        // properties.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            // The same body answers any matching query; the tests only type kit.
            byte[] body = "[\"kit\",[\"kitten\",\"kite\"]]".getBytes("UTF-8");
            // Only the suggestion path with q=kit matches; every other request, favicons included,
            // gets a 404, and length -1 means no body is sent.
            boolean suggest = uri.contains("/complete/search?client=firefox&q=kit");
            exchange.sendResponseHeaders(suggest ? 200 : 404, suggest ? body.length : -1);
            if (suggest) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        // Saved before any of them is overwritten, so tearDown can put back the originals.
        for (int i = 0; i < PROXY.length; i++) saved[i] = System.getProperty(PROXY[i]);
        // Sets each pair: index i takes the host and i + 1 the port.
        for (int i = 0; i < PROXY.length; i += 2) {
            System.setProperty(PROXY[i], "127.0.0.1");
            System.setProperty(PROXY[i + 1], port);
        }
    }

    @After
    public void tearDown() {
        // Stops the favicon loads still queued, so that none is asked without the proxy.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        for (int i = 0; i < PROXY.length; i++) {
            if (saved[i] == null) System.clearProperty(PROXY[i]); else System.setProperty(PROXY[i], saved[i]);
        }
        // Stopped last, after the proxy properties are gone, with no delay for open exchanges.
        server.stop(0);
    }

    /**
     * HttpURLConnection sends https only as a CONNECT tunnel with TLS, which a plain local server
     * can't answer. While https.proxyHost is set, an https URL is asked in plain http through that
     * proxy, with its host, path and query as the app wrote them; otherwise the JDK's handler.
     */
    private static void plainHttpsThroughProxy() throws IOException {
        // URL.setURLStreamHandlerFactory may be called only once per JVM, so this property keeps
        // later tests in the same JVM from calling it again.
        if (System.getProperty("test.plainHttps") != null) return;
        System.setProperty("test.plainHttps", "on");
        // Made before the factory is set, so it keeps the JDK's own https handler; new
        // URL(builtIn, spec) below reuses that handler when no proxy is set.
        final URL builtIn = new URL("https://localhost/");
        // Returning null for every other protocol leaves them to the JDK's default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String host = System.getProperty("https.proxyHost");
                if (host == null) return new URL(builtIn, u.toString()).openConnection();
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.getInteger("https.proxyPort")));
                // Rebuilds the URL as http with the same host and file, meaning path plus query,
                // and sends it through the proxy, so the local server, acting as that proxy, sees
                // the absolute URL as its request URI and records it.
                return new URL("http", u.getHost(), u.getFile()).openConnection(proxy);
            }
        });
    }

    /**
     * Sets title ascending before start, so bookmark rows have a known order for the
     * position-based checks.
     */
    private static void sortBookmarksByTitle() {
        TestSupport.context().getSharedPreferences("AppConf", Context.MODE_PRIVATE).edit()
                .putString("bookmark_sort_field", "title").putString("bookmark_sort_order", "ASC").commit();
    }

    private static void sql(String sql) {
        // try-with-resources closes the helper right after the statement, so each call opens its
        // own.
        try (DatabaseHelper db = new DatabaseHelper(TestSupport.context())) {
            db.getWritableDatabase().execSQL(sql);
        }
    }

    private static String query(String sql) {
        try (DatabaseHelper db = new DatabaseHelper(TestSupport.context());
             Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            // Returns column 0 of the first row; the tests only pass queries with one result row.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private void show(Activity shown) {
        activity = shown;
        // The list lives in the fragment in fragment_container, which the tests read for its
        // RecyclerView and adapter.
        fragment = (BookmarkListFragment) ((FragmentActivity) shown).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    private void start() {
        show(TestSupport.start(MainActivity.class));
    }

    private View row(int position) {
        // Holders exist only for laid-out rows, so the position is scrolled into view and the
        // looper idled before findViewHolderForAdapterPosition, which would otherwise return null.
        fragment.recyclerView.scrollToPosition(position);
        TestSupport.idle();
        return fragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int p = 0; p < fragment.adapter.getItemCount(); p++) {
            // Walks every adapter position, scrolling to each, and keeps the title of the rows
            // whose view type is 6.
            if (fragment.adapter.getItemViewType(p) == 6) titles.add(text(p, R.id.title));
        }
        return titles;
    }

    /**
     * Fires the menu item directly on the row's ActionMenuView, without opening the overflow, then
     * idles so that any dialog or reload has happened.
     */
    private void menu(int position, int itemId) {
        ((ActionMenuView) row(position).findViewById(R.id.menu)).getMenu().performIdentifierAction(itemId, 0);
        TestSupport.idle();
    }

    private static EditText dialogField(int id) {
        // Reads from the most recently shown dialog, so a field must be read before another dialog
        // opens.
        return (EditText) ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private void addFolder(String name) {
        activity.findViewById(R.id.buttonAddNew).performClick();
        // Item 0 of the add dialog leads to the new-folder form, and item 1 to the bookmark
        // choices.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        dialogField(R.id.folder_name).setText(name);
        ok();
    }

    private void touch(int position, long pressMillis) {
        View view = row(position);
        // 5 px inside the row's top-left corner, in RecyclerView coordinates because the row is
        // its child.
        float x = view.getLeft() + 5, y = view.getTop() + 5;
        long down = SystemClock.uptimeMillis();
        fragment.recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The press lasts pressMillis of looper time: 1000 ms passes Android's default long-press
        // timeout, while 50 ms stays a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pressMillis));
        // The same downTime as the DOWN event, so both events form one gesture.
        fragment.recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idle();
    }

    @Test
    public void listShowsRootFoldersAndBookmarksWithCount() {
        sortBookmarksByTitle();
        start();
        assertEquals("Home", ((TextView) ((RecyclerView) row(1).findViewById(R.id.folderPathView)).getChildAt(0)).getText());
        assertEquals("Folder A", text(2, R.id.name));
        assertEquals("Folder F", text(7, R.id.name));
        // Six folder rows at 2-7 put the bookmark header at row 8, counting the root's seven
        // bookmarks.
        assertEquals("Bookmarks (7)", text(8, R.id.textView));
        // The title order puts lowercase eBay after every capitalised title.
        assertEquals(Arrays.asList("Amazon", "BBC", "CNN", "ESPN", "Google", "Weather Channel", "eBay"), titles());
    }

    @Test
    public void folderOpensByTapAndPathBarLeadsBack() {
        start();
        // Inserted after the list has loaded, so it shows only once Folder A is opened and
        // queried.
        sql("INSERT INTO bookmarks (title, url, folder_id) SELECT 'Inside', 'http://inside.example/', _id FROM folders WHERE name = 'Folder A'");
        row(2).performClick();
        TestSupport.idle();
        RecyclerView path = (RecyclerView) row(1).findViewById(R.id.folderPathView);
        // Two path entries, Home and Folder A, after opening one level.
        assertEquals(2, path.getChildCount());
        assertEquals("Folder A", ((TextView) path.getChildAt(1)).getText());
        // Folder A has no child folders, so the bookmark header moves up to row 2.
        assertEquals("Bookmarks (1)", text(2, R.id.textView));
        assertEquals(Collections.singletonList("Inside"), titles());

        ((RecyclerView) row(1).findViewById(R.id.folderPathView)).getChildAt(0).performClick();
        // After the tap on the first path entry, the root, the list shows Home again with its
        // folders and seven bookmarks.
        TestSupport.idle();
        assertEquals("Folder A", text(2, R.id.name));
        assertEquals("Bookmarks (7)", text(8, R.id.textView));
    }

    @Test
    public void addButtonAddsFolder() {
        start();
        addFolder("Garden");
        // Garden follows Folder F at row 8, which pushes the header to row 9.
        assertEquals("Garden", text(8, R.id.name));
        assertEquals("Bookmarks (7)", text(9, R.id.textView));
        // Garden was added while the root was open, so this shows the root folder's id is 1 in the
        // seeded database.
        assertEquals("1", query("SELECT parent_id FROM folders WHERE name = 'Garden'"));
    }

    @Test
    public void bookmarkMenusShareEditAndDelete() {
        sortBookmarksByTitle();
        start();
        // Row 9 is Amazon, the first bookmark by title.
        menu(9, R.id.menuShareBookmark);
        // The started intent is a chooser wrapping the ACTION_SEND intent, read back from
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Amazon", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.amazon.com/", send.getStringExtra(Intent.EXTRA_TEXT));

        menu(9, R.id.menuEditBookmark);
        assertEquals("Amazon", dialogField(R.id.bookmark_title).getText().toString());
        dialogField(R.id.bookmark_title).setText("Zebra");
        dialogField(R.id.bookmark_url).setText("http://zebra.example/");
        ok();
        // Renamed Zebra, the bookmark sorts again, landing between Weather Channel and eBay.
        assertEquals(Arrays.asList("BBC", "CNN", "ESPN", "Google", "Weather Channel", "Zebra", "eBay"), titles());
        assertEquals("http://zebra.example/", query("SELECT url FROM bookmarks WHERE title = 'Zebra'"));

        // Row 9 is now BBC; deleting it leaves six and moves CNN up to row 9.
        menu(9, R.id.menuDeleteBookmark);
        ok();
        assertEquals("Bookmarks (6)", text(8, R.id.textView));
        assertEquals("CNN", text(9, R.id.title));
    }

    @Test
    public void folderMenusRenameAndDeleteWithContents() {
        start();
        menu(2, R.id.menuEditFolder);
        assertEquals("Folder A", dialogField(R.id.folder_name).getText().toString());
        dialogField(R.id.folder_name).setText("Zoo");
        ok();
        // Folders sort by name, so Zoo moves to the end at row 7 and Folder B becomes first.
        assertEquals("Folder B", text(2, R.id.name));
        assertEquals("Zoo", text(7, R.id.name));

        // A bookmark inside Zoo checks that deleting the folder also removes its contents.
        sql("INSERT INTO bookmarks (title, url, folder_id) SELECT 'Inside', 'http://inside.example/', _id FROM folders WHERE name = 'Zoo'");
        menu(7, R.id.menuDeleteFolder);
        ok();
        // Five folders in rows 2-6 put the header at row 7; the root still has 7 bookmarks.
        assertEquals("Bookmarks (7)", text(7, R.id.textView));
        assertEquals("0", query("SELECT count(*) FROM folders WHERE name = 'Zoo'"));
        // 7 in total: the seven root bookmarks remain and the one inside Zoo is gone.
        assertEquals("7", query("SELECT count(*) FROM bookmarks"));
    }

    @Test
    public void eachSortOrderReordersAndIsKept() {
        start();
        // ids 1-7: Weather Channel, eBay, CNN, BBC, Amazon, ESPN, Google; each order puts another first
        sql("UPDATE bookmarks SET created = _id, date = _id, modified = (_id * 3) % 7, visits = (_id * 5) % 7");
        sql("UPDATE folders SET name = 'Zoo' WHERE name = 'Folder A'");
        int[] items = {R.id.menuSortByName, R.id.menuSortByDateCreated, R.id.menuSortByLastModified,
                R.id.menuSortByLastVisited, R.id.menuSortByMostVisited};
        // The first title expected after each sort item, in the same order as items.
        String[] firsts = {"Amazon", "Weather Channel", "eBay", "Google", "BBC"};
        for (int i = 0; i < items.length; i++) {
            menu(8, items[i]);
            assertEquals(firsts[i], text(9, R.id.title));
        }
        // Row 1's menu sorts folders: by name Folder B leads, and by date created Zoo, the renamed
        // Folder A, leads.
        menu(1, R.id.menuSortByName);
        assertEquals("Folder B", text(2, R.id.name));
        menu(1, R.id.menuSortByDateCreated);
        assertEquals("Zoo", text(2, R.id.name));

        // A second start reads the saved choices, folders by date created and bookmarks by most
        // visited, with that menu item checked.
        start();
        assertEquals("Zoo", text(2, R.id.name));
        assertEquals("BBC", text(9, R.id.title));
        assertTrue(((ActionMenuView) row(8).findViewById(R.id.menu)).getMenu().findItem(R.id.menuSortByMostVisited).isChecked());
    }

    @Test
    public void longPressSelectsAndDeletesSeveral() {
        sortBookmarksByTitle();
        start();
        // The long press on Amazon starts selection; the short tap on BBC then adds it to the
        // selection instead of opening the browser, so no activity starts.
        touch(9, 1000);
        touch(10, 50);
        assertTrue(row(9).isActivated() && row(10).isActivated());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The two selected rows are removed only after the confirmation is accepted with ok.
        activity.findViewById(R.id.menuDeleteMultiple).performClick();
        TestSupport.idle();
        ok();
        assertEquals("Bookmarks (5)", text(8, R.id.textView));
        assertEquals(Arrays.asList("CNN", "ESPN", "Google", "Weather Channel", "eBay"), titles());
    }

    @Test
    public void moreShowsTheRestPastTheFirstPage() {
        // Adds B00 to B19 to folder 1, the root, with a recursive CTE, giving 27 bookmarks.
        sql("WITH RECURSIVE n(i) AS (SELECT 0 UNION ALL SELECT i + 1 FROM n WHERE i < 19)"
                + " INSERT INTO bookmarks (title, url, folder_id) SELECT printf('B%02d', i), 'http://b' || i || '.example/', 1 FROM n");
        sortBookmarksByTitle();
        start();
        assertEquals("Bookmarks (27)", text(8, R.id.textView));
        // By title, Amazon is row 9 and B00-B18 are rows 10-28, so the first page holds 20
        // bookmarks and row 29 is the footer.
        assertEquals("B18", text(28, R.id.title));
        View more = row(29).findViewById(R.id.more);
        assertEquals(View.VISIBLE, more.getVisibility());
        // More loads the rest: B19, BBC, CNN, ESPN, Google, Weather Channel and eBay in rows
        // 29-35.
        more.performClick();
        TestSupport.idle();
        assertEquals("eBay", text(35, R.id.title));
        // Nothing remains, so the new footer at row 36 hides its button.
        assertEquals(View.GONE, row(36).findViewById(R.id.more).getVisibility());
    }

    @Test
    public void tapOnBookmarkOpensBrowserAndCountsVisit() {
        sortBookmarksByTitle();
        start();
        // Two seconds of looper time pass before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        row(9).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.amazon.com/", view.getDataString());
        // SQLite gives the comparison date > created as 1 when true, so '1 1' means one visit
        // recorded at a time later than created.
        assertEquals("1 1", query("SELECT visits || ' ' || (date > created) FROM bookmarks WHERE title = 'Amazon'"));
        assertFalse(activity.isFinishing());

        // With "always finish" set, opening a bookmark also closes the list.
        TestSupport.context().getSharedPreferences("AppConf", Context.MODE_PRIVATE).edit()
                .putBoolean("checkbox_always_finish", true).commit();
        // A new activity is started so that the changed preference is read.
        start();
        row(9).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addButtonAddsBookmarkByUrlOrThroughTheBrowser() {
        start();
        activity.findViewById(R.id.buttonAddNew).performClick();
        // Item 1 and then item 1 again lead through the bookmark choices to the form with title
        // and URL fields.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        dialogField(R.id.bookmark_title).setText("Kites");
        dialogField(R.id.bookmark_url).setText("http://kites.example/");
        ok();
        // The form hands the entry to SaveActivity together with the open folder's id, rather than
        // writing it from the list.
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("Kites", save.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://kites.example/", save.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(fragment.adapter.currentFolderId,
                save.getIntExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_CURRENT_FOLDER_ID", -1));

        activity.findViewById(R.id.buttonAddNew).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // Item 0 of the bookmark choices opens BrowserActivity at the search engine URL.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(activity.getString(R.string.bookmark_add_search_engine_url), browse.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshThumbnailDropsTheCachedOne() throws IOException {
        sortBookmarksByTitle();
        start();
        DiskCache cache = ImageLoader.getInstance().getDiskCache();
        cache.save("thumbnail://http://www.amazon.com/", new ByteArrayInputStream(new byte[]{1}), null);
        // longWait is static, so it is reset before and after the refresh to keep other tests
        // unaffected.
        ThumbnailDownloader.longWait = false;
        menu(9, R.id.menuRefreshThumbnail);
        assertFalse(cache.get("thumbnail://http://www.amazon.com/").exists());
        // The page is rendered again, given the longer wait.
        assertTrue(ThumbnailDownloader.longWait);
        ThumbnailDownloader.longWait = false;
    }

    @Test
    public void emptyListLeadsToHelp() {
        // With both provisioned flags already true, start is expected to find nothing to list, as
        // the visible empty view shows.
        TestSupport.context().getSharedPreferences("AppConf", Context.MODE_PRIVATE).edit()
                .putBoolean("provisioned_db_flag", true).putBoolean("provisioned_folder_db_flag", true).commit();
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        // The first ClickableSpan in the help link's text is clicked directly, as a tap on it
        // would be.
        TextView link = (TextView) activity.findViewById(R.id.helpLink);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchBarSuggestsFromServerAndOpensSearchUrl() {
        start();
        SearchView search = (SearchView) row(0).findViewById(R.id.searchView);
        search.setQuery("kit", false);
        TestSupport.idle();
        // The recorded request is the absolute URL because it reached the server as a proxy
        // request.
        assertTrue(requests.contains("http://suggestqueries.google.com/complete/search?client=firefox&q=kit"));
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        assertEquals(2, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("kitten", suggestions.getString(suggestions.getColumnIndex("text")));

        // Submitting opens the search page, where the space becomes + and the & becomes %26 in the
        // query, and then the bar is cleared.
        search.setQuery("a b&c", true);
        TestSupport.idle();
        assertEquals("https://www.google.com/search?q=a+b%26c", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("", search.getQuery().toString());
        // the server answers 404 for the emptied text: a failed fetch leaves no suggestions
        assertEquals(0, search.getSuggestionsAdapter().getCursor().getCount());
    }

    @Test
    public void emptyFolderNameOrBookmarkTitleChangesNothing() {
        sortBookmarksByTitle();
        start();
        // Snapshots of all folder names and all title-url pairs, compared after the three empty
        // inputs.
        String folders = query("SELECT group_concat(name) FROM folders");
        String bookmarks = query("SELECT group_concat(title || url) FROM bookmarks");
        // Each empty input is confirmed with ok, yet neither table changes.
        addFolder("");
        menu(2, R.id.menuEditFolder);
        dialogField(R.id.folder_name).setText("");
        ok();
        menu(9, R.id.menuEditBookmark);
        dialogField(R.id.bookmark_title).setText("");
        ok();
        assertEquals(folders, query("SELECT group_concat(name) FROM folders"));
        assertEquals(bookmarks, query("SELECT group_concat(title || url) FROM bookmarks"));
    }

    @Test
    public void refreshedSearchResultsIgnoreTapsAndMenus() {
        start();
        // A search for CNN shown in SearchResultsActivity, with CNN in row 1.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "CNN");
        show(Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get());
        TestSupport.idle();
        assertEquals("CNN", text(1, R.id.title));
        // After a refresh broadcast, the tap and both menu items start nothing and open no dialog.
        AppConfig.sendRefreshBroadcast(activity);
        TestSupport.idle();
        row(1).performClick();
        menu(1, R.id.menuEditBookmark);
        menu(1, R.id.menuDeleteBookmark);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
