/*
 * Replaces the app's server with a local HttpServer on the same port. Its replies come from the
 * answer function, and every request URI is recorded in asked, so paging and error handling can be
 * checked against crafted replies. previews() builds a page of n items with a given server count,
 * and param() pulls one query value out of a URI. Tests read asked only after settle() has waited
 * out the app's requests, and stop() shuts the server after each test.
 */
package com.fenrotix.carwallpapers;

import static com.fenrotix.carwallpapers.AppRule.waitUntil;
import static com.fenrotix.carwallpapers.BrowseTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrotix.carwallpapers.model.VolleySingleton;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

/** The rules the grids rest on, against the test's own server on the app's port. */
@RunWith(RobolectricTestRunner.class)
public class GridRulesTest {
    @Rule
    public AppRule app = new AppRule();
    /**
     * Server threads write to this list while the test thread reads it.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Volatile because a test can replace it while server threads are calling it.
     */
    private volatile Function<String, String> answer; // by uri; null gives a 500
    private HttpServer server;

    @Test
    public void loadMoreOnlyAfterAFullPageAndBelowTheServerCount() throws Exception {
        // Any request that is not for previews, such as the category list, gets a 500.
        serve(uri -> !uri.contains("previews") ? null : switch (param(uri, "category")) {
            case "10" -> previews(24, 24); // Recent: the grid holds all the server has
            case "12" -> previews(23, 99); // Popular: a short first page
            default -> previews(24, 25);   // Random: one more on the server
        });
        Activity home = launch();
        for (int tab = 1; tab <= 3; tab++) {
            RecyclerView grid = grid(home, tab);
            waitUntil(() -> grid.getAdapter().getItemCount() > 0);
            scrollToEnd(grid);
        }
        settle();
        // Only Random, whose requests carry category 0, asks for page 2, since its page is full
        // and below the server's count. A full page equal to the count, or a short page, asks for
        // nothing more.
        assertEquals(List.of("0"), asked.stream().filter(uri -> "2".equals(param(uri, "page")))
                .map(uri -> param(uri, "category")).toList());
    }

    @Test
    public void serverErrorShowsServerMessageAndRetryLoadsOnceItAnswers() throws Exception {
        serve(uri -> null);
        Activity home = launch();
        View[] pages = {open(home, 0), open(home, 1)};
        for (View page : pages) {
            waitUntil(() -> page.findViewById(R.id.layout_error_connection).getVisibility() == View.VISIBLE
                    && "The server is not answering. Please try again later."
                    .equals(((TextView) page.findViewById(R.id.error_message)).getText().toString()));
        }
        // Replaced while the app runs; the server uses the new function from the next request on.
        answer = uri -> uri.contains("categories") ? "[{\"id\":1,\"name\":\"Sports\"}]" : previews(24, 24);
        for (View page : pages) page.findViewById(R.id.error_button_retry).performClick();
        RecyclerView list = pages[0].findViewById(R.id.recyclerView), grid = pages[1].findViewById(R.id.recycler_grid);
        waitUntil(() -> list.getAdapter().getItemCount() == 1 && grid.getAdapter().getItemCount() == 24);
    }

    @Test
    public void answersThatAreNotJsonAddNothing() throws Exception {
        // Popular's first page is valid JSON with 48 on the server, category 0 gets an empty body,
        // and every other previews request, including Recent and Popular's page 2, gets HTML.
        serve(uri -> !uri.contains("previews") ? null
                : "12".equals(param(uri, "category")) && "1".equals(param(uri, "page")) ? previews(24, 48)
                : "0".equals(param(uri, "category")) ? "" : "<html>");
        Activity home = launch();
        RecyclerView popular = grid(home, 2);
        settle();
        assertEquals(0, grid(home, 1).getAdapter().getItemCount()); // Recent's first page
        scrollToEnd(popular);
        settle();
        // Only Popular asks for page 2, once, and its HTML reply adds nothing, so the grid stays
        // at 24.
        assertEquals(1, asked.stream().filter(uri -> "2".equals(param(uri, "page"))).count());
        assertEquals(24, popular.getAdapter().getItemCount());

        View random = open(home, 3); // an empty answer
        settle();
        assertEquals(View.VISIBLE, random.findViewById(R.id.layout_error_connection).getVisibility());
    }

    @Test
    public void brokenCategoriesAndEmptyLoadMoreShowTheErrorPanel() throws Exception {
        // The category list gets HTML, each grid's first page holds 24 of 48, and every later page
        // comes back empty.
        serve(uri -> uri.contains("categories") ? "<html>" : "1".equals(param(uri, "page")) ? previews(24, 48) : "");
        Activity home = launch();
        View categories = open(home, 0);
        settle();
        assertEquals(View.VISIBLE, categories.findViewById(R.id.layout_error_connection).getVisibility());
        assertEquals(View.GONE, categories.findViewById(R.id.loader_container).getVisibility());
        for (int tab = 1; tab <= 3; tab++) {
            RecyclerView grid = grid(home, tab);
            View error = open(home, tab).findViewById(R.id.layout_error_connection);
            waitUntil(() -> grid.getAdapter().getItemCount() == 24);
            grid.scrollToPosition(23); // the second page is empty
            waitUntil(() -> error.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void categoryScreenWhoseFirstPageIsNotJsonShowsTheErrorPanel() throws Exception {
        // Only category 1's previews are broken, so the home grids still load while the category
        // screen fails.
        serve(uri -> uri.contains("categories") ? "[{\"id\":1,\"name\":\"Sports\"}]"
                : "1".equals(param(uri, "category")) ? "<html>" : previews(24, 24));
        Activity home = launch();
        RecyclerView list = open(home, 0).findViewById(R.id.recyclerView);
        waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Activity screen = AppRule.next(home).get();
        settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_error_connection).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.loader_container).getVisibility());
    }

    @Test
    public void errorsArrivingAfterTheTabsAreGoneAreIgnored() throws Exception {
        // Every reply is held back until the tabs are gone, so each 500 reaches a fragment that
        // has already been replaced.
        CountDownLatch gate = new CountDownLatch(1);
        serve(uri -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return null;
        });
        Activity home = launch();
        try {
            open(home, 3); // every tab has asked
            home.findViewById(R.id.navFav).performClick(); // the favourites replace the tabs
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Opened in finally so server threads are not left blocked if a step throws.
            gate.countDown();
        }
        // The test passes if the app handles every late error without throwing.
        settle();
    }

    @After
    public void stop() {
        // Null when a test never called serve().
        if (server != null) server.stop(0);
    }

    private void serve(Function<String, String> first) throws Exception {
        answer = first;
        app.stopServer();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", AppRule.PORT), 0);
        server.createContext("/", exchange -> {
            // The reply is decided before the URI is recorded, so asked lists only requests whose
            // answer has been chosen.
            String uri = exchange.getRequestURI().toString(), body = answer.apply(uri);
            asked.add(uri);
            byte[] bytes = (body == null ? "error" : body).getBytes(StandardCharsets.UTF_8);
            // A null answer becomes a 500 whose body is the text "error"; an empty body is sent
            // with length -1, which means no body.
            exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /**
     * previews(2, 5) gives
     * {"previews":[{"id":1,"url":"PAGES_URL/ico_v/1"},{"id":2,"url":"PAGES_URL/ico_v/2"}],"count":5},
     * where count is the server total the grids page against.
     */
    private static String previews(int n, int count) {
        StringBuilder json = new StringBuilder("{\"previews\":[");
        for (int id = 1; id <= n; id++) json.append(id > 1 ? "," : "").append("{\"id\":").append(id)
                .append(",\"url\":\"").append(VolleySingleton.PAGES_URL).append("/ico_v/").append(id).append("\"}");
        return json.append("],\"count\":").append(count).append("}").toString();
    }

    private static String param(String uri, String key) {
        // The greedy lead-in finds the last occurrence of the key. With no match, the second
        // branch takes the whole URI and the empty group gives "". For
        // ?action=previews&page=2&category=0 and the key page, the result is "2".
        return uri.replaceFirst(".*[?&]" + key + "=([^&]*).*|.*", "$1");
    }
}
