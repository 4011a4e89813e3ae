/*
 * Drives the app under Robolectric through its home tabs and a category's screen, and checks what
 * the lists and grids hold against the server's own answers. The helpers here are shared with
 * other tests. launch() notes the newest request already queued so that settle() waits only for
 * later ones. open() and grid() select a tab and return its fragment's view, and scrollToEnd() and
 * scrollUntil() make a grid page. shown() reads a grid's content from the list handed to the
 * viewer, and server() fetches the expected list over HTTP without the app.
 */
package com.fenrotix.carwallpapers;

import static com.fenrotix.carwallpapers.AppRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.fenrotix.carwallpapers.adapter.HomeGridAdapter;
import com.fenrotix.carwallpapers.model.VolleySingleton;
import com.fenrotix.carwallpapers.util.PrefHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2, 3 and 4: the Categories tab, the Recent, Popular and Random grids, a category's screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void gridsPageInTheirOrderUpToServerCountAndRefreshStartsAgain() throws Exception {
        Activity home = launch();
        // Each grid starts with 24 items, grows to 48 at its end, and stops at 60, the server's
        // count, so the last page adds only 12.
        for (int tab = 3; tab >= 1; tab--) { // Random, Popular, Recent
            RecyclerView grid = grid(home, tab);
            waitUntil(() -> grid.getAdapter().getItemCount() == 24);
            scrollUntil(grid, 48);
            scrollUntil(grid, 60);
            List<JsonElement> shown = shown(home, grid);
            // Random's order is not the server's, so only its 60 distinct entries are checked;
            // Recent and Popular must equal categories 10 and 12 item for item.
            if (tab == 3) assertEquals(60, shown.stream().distinct().count()); // each wallpaper once
            else assertEquals(server(tab == 1 ? 10 : 12), shown);
        }
        RecyclerView recent = grid(home, 1);
        // A refresh must drop back to one page of 24 and page again from the start, so the first
        // 48 again equal the server's first 48.
        refresh(1);
        waitUntil(() -> recent.getAdapter().getItemCount() == 24);
        scrollUntil(recent, 48);
        assertEquals(server(10).subList(0, 48), shown(home, recent));
    }

    @Test
    public void resolutionSettingAsksForLargeWallpapersOnly() throws Exception {
        PrefHelper.setSharedPreferenceInt(AppRule.context(), "RESOLUTION", 2400);
        Activity home = launch();
        HomeGridAdapter grid = (HomeGridAdapter) grid(home, 1).getAdapter();
        waitUntil(() -> grid.getItemCount() == 24 && grid.getServerPreviewCount() == 40);
        // The setting is changed after launch and applies on the next refresh: at 3200 the server
        // counts 20 previews, so the grid holds only those 20.
        PrefHelper.setSharedPreferenceInt(home, "RESOLUTION", 3200);
        refresh(1);
        waitUntil(() -> grid.getItemCount() == 20 && grid.getServerPreviewCount() == 20);
    }

    @Test
    public void offlineShowsConnectionMessageAndRetryLoadsOnceBack() throws Exception {
        var cm = AppRule.context().getSystemService(ConnectivityManager.class);
        var online = cm.getActiveNetworkInfo();
        // With no active network, the app must show its own connection message instead of asking
        // the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity home = launch();
        View[] pages = {open(home, 0), open(home, 1)};
        for (View page : pages) {
            assertEquals(View.VISIBLE, page.findViewById(R.id.layout_error_connection).getVisibility());
            assertEquals("No internet connection.", ((TextView) page.findViewById(R.id.error_message)).getText().toString());
        }
        shadowOf(cm).setActiveNetworkInfo(online);
        for (View page : pages) page.findViewById(R.id.error_button_retry).performClick();
        RecyclerView list = pages[0].findViewById(R.id.recyclerView), grid = pages[1].findViewById(R.id.recycler_grid);
        waitUntil(() -> list.getAdapter().getItemCount() == 5 && grid.getAdapter().getItemCount() == 24);
    }

    @Test
    public void categoriesTabOpensTheTappedCategorysScreenWithItsWallpapersPaged() throws Exception {
        Activity home = launch();
        RecyclerView list = open(home, 0).findViewById(R.id.recyclerView);
        // Waiting for laid-out children rather than adapter items makes sure the first row exists
        // to be tapped.
        waitUntil(() -> list.getChildCount() == 5);
        assertEquals("Sports", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        list.getChildAt(0).performClick();
        AppCompatActivity screen = AppRule.<AppCompatActivity>next(home).get();
        assertEquals(1, screen.getIntent().getIntExtra("categoryid", 0));
        assertEquals("Sports", screen.getIntent().getStringExtra("category"));
        assertEquals("Sports", screen.getSupportActionBar().getTitle().toString());
        RecyclerView grid = screen.findViewById(R.id.recycler_grid);
        waitUntil(() -> grid.getAdapter().getItemCount() == 24);
        // Category 1 has 30 previews, so its second page stops at 30.
        scrollUntil(grid, 30);
        assertEquals(server(1), shown(screen, grid));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)); // the up arrow
        assertTrue(screen.isFinishing());
    }

    /**
     * The highest Volley sequence number queued when launch() ran, or -1 if the queue was empty.
     */
    private static int earlier;

    /** Launches the app; requests earlier tests left in the app's queue never finish, so settle() skips them. */
    static Activity launch() throws Exception {
        earlier = inFlight().stream().mapToInt(Request::getSequence).max().orElse(-1);
        return AppRule.launch();
    }

    /** Waits until the app has handled the answers to all it asked since launch(). */
    static void settle() {
        waitUntil(() -> inFlight().stream().allMatch(request -> request.getSequence() <= earlier));
    }

    private static List<Request<?>> inFlight() {
        List<Request<?>> requests = new ArrayList<>();
        // cancelAll passes each queued request to the filter. ArrayList.add returns true, so the
        // filter returns false and nothing is cancelled, which leaves a snapshot of the requests
        // in flight.
        VolleySingleton.getInstance(AppRule.context()).cancelAll(request -> !requests.add(request));
        return requests;
    }

    static View open(Activity home, int tab) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Idling the main looper lets the selected tab's fragment build its view before
        // requireView() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return AppRule.tabs().getItem(tab).requireView();
    }

    static RecyclerView grid(Activity home, int tab) {
        return open(home, tab).findViewById(R.id.recycler_grid);
    }

    /**
     * Calls the tab fragment's listener directly, so the fragment must implement
     * OnRefreshListener; no gesture is simulated.
     */
    static void refresh(int tab) { // a pull to refresh
        ((SwipeRefreshLayout.OnRefreshListener) AppRule.tabs().getItem(tab)).onRefresh();
    }

    /** Scrolls to the last cell and waits until it is laid out: that is when a grid asks for more. */
    static void scrollToEnd(RecyclerView grid) {
        // On an empty grid, last is -1, the same value findLastVisibleItemPosition returns when
        // there are no children, so the wait ends at once.
        int last = grid.getAdapter().getItemCount() - 1;
        grid.scrollToPosition(last);
        waitUntil(() -> ((GridLayoutManager) grid.getLayoutManager()).findLastVisibleItemPosition() == last);
    }

    static void scrollUntil(RecyclerView grid, int count) {
        scrollToEnd(grid);
        waitUntil(() -> grid.getAdapter().getItemCount() == count);
    }

    /** The previews a grid holds, in order, as a tap hands them to the viewer. */
    static List<JsonElement> shown(Activity host, RecyclerView grid) {
        // Tapping the first cell starts the viewer. This consumes the started intent, so each call
        // makes its own tap.
        grid.getChildAt(0).performClick();
        return JsonParser.parseString(shadowOf(host).getNextStartedActivity().getStringExtra("previews")).getAsJsonArray().asList();
    }

    /** The server's whole list for a category, read without the app. */
    static List<JsonElement> server(int category) throws Exception {
        // limit=99 asks for the whole category in one page, so the result is the complete expected
        // list.
        try (var in = new InputStreamReader(new URL(VolleySingleton.WALLPAPERS_API_URL
                + "?action=previews&type=ico_v&page=1&limit=99&category=" + category).openStream())) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("previews").asList();
        }
    }
}
