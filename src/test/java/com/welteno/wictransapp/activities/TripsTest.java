/*
 * Tests the paged trip list and the trip sheet through a local relay placed in front of the
 * driver's server. setUp starts the relay on a free port and stores its address as the "serveur"
 * preference before any test logs in, so the app's requests pass through it. For each Voyages
 * request the relay records the pg field in pages. When voyagesAnswer is set, it answers Voyages
 * itself with voyagesStatus; otherwise it forwards the request and hands back the server's status
 * and body. The tests scroll, pull to refresh and tap rows. They compare the adapter count, the
 * summary text and the recorded page sequence.
 */
package com.welteno.wictransapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;
import com.welteno.wictransapp.AppDriver;
import com.welteno.wictransapp.R;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: trips. The app's "serveur" setting points at a pass-through in front of the replacement
 * server; it records the page of each Voyages request and can answer Voyages itself.
 */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    private AppDriver driver;
    private HttpServer relay;
    /**
     * Handler threads append while the test thread reads, so a copy-on-write list is used.
     */
    private final List<Integer> pages = new CopyOnWriteArrayList<>();
    /**
     * Set by the test thread and read on the relay's threads, hence volatile. Null means Voyages
     * is forwarded like every other path.
     */
    private volatile String voyagesAnswer;
    /**
     * Only used while voyagesAnswer is set.
     */
    private volatile int voyagesStatus = 200;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        // Port 0 lets the system choose a free port, which is read back below for the preference.
        relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", ex -> {
            // The body is read once, up front, because it is needed both for the page number and
            // for forwarding.
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            byte[] out;
            int status;
            if (path.equals("/Voyages")) {
                // The pattern matches pg at the start or after '&', so a field that merely ends in
                // "pg" does not count. A request without pg is logged as -1.
                Matcher pg = Pattern.compile("(?:^|&)pg=(\\d+)").matcher(new String(body, StandardCharsets.UTF_8));
                pages.add(pg.find() ? Integer.parseInt(pg.group(1)) : -1);
            }
            if (path.equals("/Voyages") && voyagesAnswer != null) {
                out = voyagesAnswer.getBytes(StandardCharsets.UTF_8);
                status = voyagesStatus;
            } else {
                // The leading slash is dropped because baseUrl ends in '/'. For example "/Voyages"
                // becomes baseUrl + "Voyages".
                HttpURLConnection c = (HttpURLConnection) new URL(driver.server.baseUrl() + path.substring(1)).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                // Only requests with a body open an output stream, so forwarded bodiless requests
                // go out without one.
                c.setDoOutput(body.length > 0);
                c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                if (body.length > 0) {
                    c.getOutputStream().write(body);
                }
                status = c.getResponseCode();
                // HttpURLConnection throws from getInputStream on an error status, so error bodies
                // come from getErrorStream instead.
                out = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
            }
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        relay.start();
        // commit() writes synchronously, so the relay address is stored before login reads it.
        driver.app.getSharedPreferences("serveur", 0).edit()
                .putString("serveur", "http://127.0.0.1:" + relay.getAddress().getPort() + "/").commit();
    }

    @After
    public void tearDown() {
        relay.stop(0);
        driver.server.stop();
    }

    /** Logs in, taps the dashboard's trips card and waits for the first page. */
    private VoyagesActivity openTrips() throws Exception {
        MainActivity main = driver.login("awa", "awa2022");
        main.findViewById(R.id.bt_appel_num).performClick();
        VoyagesActivity trips = AppDriver.follow(main, VoyagesActivity.class);
        // isLoading is 0 when no page request is in flight.
        AppDriver.waitFor(() -> trips.isLoading == 0);
        return trips;
    }

    /** Scrolls the list past its last row, as a finger does, and waits for any page it asks for. */
    private static void scrollPastEnd(VoyagesActivity trips) throws Exception {
        AppDriver.idle();
        // 100000 pixels is more than the list's height, so one call always reaches its end and
        // triggers the next page.
        trips.recyclerView.scrollBy(0, 100000);
        AppDriver.waitFor(() -> trips.isLoading == 0);
    }

    /** Pulls the list down: the widget shows its spinner and calls the listener the app registered. */
    private static SwipeRefreshLayout pull(VoyagesActivity trips) throws Exception {
        SwipeRefreshLayout swipe = trips.findViewById(R.id.swipe_refresh_layout);
        // setRefreshing(true) only shows the spinner and does not call the listener. The test
        // reads the registered listener from the widget's private field and calls it itself.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        AppDriver.waitFor(() -> trips.isLoading == 0);
        return swipe;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String summary(VoyagesActivity trips) {
        return trips.resultCountText.getText().toString();
    }

    /**
     * The first page shows 10 of 28 trips. Two rapid scrolls add page 2 only once. A further
     * scroll brings the list to 28, which is 10 + 10 + 8. After the last page, neither another
     * scroll nor a direct loadNextPage sends a request, so pages stays [1, 2, 3].
     */
    @Test
    public void listsFirstPageThenAppendsEachPageOnScrollUntilTheLast() throws Exception {
        VoyagesActivity trips = openTrips();
        assertEquals(10, trips.recyclerView.getAdapter().getItemCount());
        assertEquals("Affichage de 10 sur 28", summary(trips));
        AppDriver.idle();
        View row = trips.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Dakar - Ziguinchor", text(row, R.id.nomiti));
        // The server's trip dates are relative to today, so the expected date is computed here.
        assertEquals(LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(row, R.id.datevoy));
        assertEquals("06:00", text(row, R.id.heurevoy));
        assertEquals("DKR-ZIG 06:00", text(row, R.id.libvoy));
        assertEquals("DK-4471-DE", text(row, R.id.busvoy));

        // a second scroll while page 2 is on its way sends no second request
        AppDriver.idle();
        trips.recyclerView.scrollBy(0, 100000);
        trips.recyclerView.scrollBy(0, 100000);
        AppDriver.waitFor(() -> trips.isLoading == 0);
        assertEquals(20, trips.recyclerView.getAdapter().getItemCount());
        // Index 9 is the last row of page 1 and index 10 the first row of page 2.
        assertEquals("V1818E811", trips.voyages.get(9).uid);
        assertEquals("V5D9DC9F8", trips.voyages.get(10).uid);
        assertEquals("Affichage de 20 sur 28", summary(trips));

        scrollPastEnd(trips);
        assertEquals(28, trips.recyclerView.getAdapter().getItemCount());
        assertEquals("V90C192CF", trips.voyages.get(27).uid);
        assertEquals("Affichage de 28 sur 28", summary(trips));
        scrollPastEnd(trips);
        trips.loadNextPage();
        AppDriver.idle();
        assertEquals(Arrays.asList(1, 2, 3), pages);
        assertEquals(28, trips.voyages.size());
    }

    /**
     * After two pages, a pull resets the list to page 1's 10 rows and hides the spinner. Paging
     * then resumes at page 2, not page 3.
     */
    @Test
    public void pullToRefreshShowsPageOneAgainOnce() throws Exception {
        VoyagesActivity trips = openTrips();
        scrollPastEnd(trips);
        assertEquals(20, trips.voyages.size());
        SwipeRefreshLayout swipe = pull(trips);
        assertFalse(swipe.isRefreshing());
        assertEquals(10, trips.recyclerView.getAdapter().getItemCount());
        assertEquals("V52E6B438", trips.voyages.get(0).uid);
        assertEquals("Affichage de 10 sur 28", summary(trips));
        assertEquals(Arrays.asList(1, 2, 1), pages);
        // paging goes on from page 1
        scrollPastEnd(trips);
        assertEquals(Arrays.asList(1, 2, 1, 2), pages);
        assertEquals(20, trips.voyages.size());
    }

    @Test
    public void emptyRefusedOrFailedPagesKeepTheList() throws Exception {
        VoyagesActivity trips = openTrips();
        // An OK answer with zero results shows the no-match toast and leaves the list and summary
        // as they were.
        voyagesAnswer = "{\"res\":\"OK\",\"nombre\":0}";
        scrollPastEnd(trips);
        assertEquals("Aucun Voyage ne correspond à vos critères de recherche", AppDriver.lastToast());
        assertEquals(10, trips.recyclerView.getAdapter().getItemCount());
        assertEquals("Affichage de 10 sur 28", summary(trips));

        // A KO answer puts its errtext after the fixed prefix.
        voyagesAnswer = "{\"res\":\"KO\",\"errtext\":\"Session invalide\"}";
        scrollPastEnd(trips);
        assertEquals("Une erreur est survenue de la recherche Session invalide", AppDriver.lastToast()); // no session token shown

        // The KO body now comes with status 500. The toast ends after the prefix, and the 10 rows
        // are still there.
        voyagesStatus = 500;
        scrollPastEnd(trips);
        assertEquals("Une erreur est survenue de la recherche ", AppDriver.lastToast());
        assertEquals(10, trips.voyages.size());

        // a refresh that fails empties the list; scrolling it afterwards is safe and loads again
        voyagesAnswer = "";
        // An empty body with status 500 on a refresh leaves the list empty.
        pull(trips);
        assertEquals(0, trips.recyclerView.getAdapter().getItemCount());
        // Null restores forwarding, so the next scroll loads page 1's 10 rows again.
        voyagesAnswer = null;
        trips.recyclerView.scrollBy(0, 100000);
        AppDriver.waitFor(() -> trips.isLoading == 0);
        assertEquals(10, trips.recyclerView.getAdapter().getItemCount());
    }

    /**
     * The tenth row opens the sheet for trip V1818E811. After it loads, the sheet shows seven
     * fields, and each of its four buttons starts its own screen.
     */
    @Test
    public void tapOnRowOpensTripSheetAndItsFourButtons() throws Exception {
        VoyagesActivity trips = openTrips();
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so row 9
        // is scrolled into view first.
        trips.recyclerView.scrollToPosition(9);
        AppDriver.idle();
        trips.recyclerView.findViewHolderForAdapterPosition(9).itemView.performClick();
        VoyageFicheActivity sheet = AppDriver.follow(trips, VoyageFicheActivity.class);
        assertEquals("V1818E811", sheet.getIntent().getStringExtra("UID"));
        // The sheet fills its fields after a server reply. A non-empty driver field shows that
        // reply has arrived.
        AppDriver.waitFor(() -> sheet.driverView.getText().length() > 0);
        String[] expected = {"Dakar - Kaolack", LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                "09:00", "DKR-KLK 09:00", "110", "DK-6602-FG", "Mamadou Ba"};
        int[] ids = {R.id.zitivoy, R.id.zdatevoy, R.id.zhvoy, R.id.zlibvoy, R.id.zidvoyage, R.id.zbus, R.id.zchauffeur};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) sheet.findViewById(ids[i])).getText().toString());
        }

        int[] buttons = {R.id.btenregbagages, R.id.btgererbagages, R.id.btenregticket, R.id.btgerertickets};
        Class<?>[] opens = {BagageCreerActivity.class, BagageGererActivity.class, TicketVenteActivity.class, TicketsGererActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            sheet.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the intents off in order, one per click, so each button
            // is matched to its own screen.
            Intent started = shadowOf(sheet).getNextStartedActivity();
            assertEquals(opens[i].getName(), started.getComponent().getClassName());
            if (i == 0) {
                assertEquals("V1818E811", started.getStringExtra("VOYAGE"));
            }
        }
    }
}
