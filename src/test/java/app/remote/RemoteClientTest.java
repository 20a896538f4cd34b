/*
 * Tests a RemoteClient against local HTTP servers, either a RemoteServer built over a temporary
 * CSV file or a bare HttpServer that gives every post one fixed status and body. Each test points
 * the "pref_server_url" preference at the running server before calling the client. It then waits
 * for the client's background request to end before checking the client's flags and status
 * message, the stored preferences and the forms the server received. In the tests that fetch
 * routes or post stats, the device is registered first.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.AppTestCase;
import remote.RemoteServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteClientTest extends AppTestCase {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The fixed 200 ms sleep comes before polling busy; if a request has not yet marked the client
     * busy, the poll alone would pass at once.
     */
    private static void waitIdle(RemoteClient client) throws Exception {
        Thread.sleep(200);
        waitFor(() -> !client.busy);
    }

    /** A server that answers every post with the same code and body. */
    private static HttpServer answering(int code, String body) throws Exception {
        // Port 0 lets the system pick a free loopback port, which answering reads back below to
        // build the server URL preference.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before any reply is sent.
            exchange.getRequestBody().readAllBytes();
            // With the empty bodies used here the length is 0, which HttpServer takes as a chunked
            // reply of unknown length.
            exchange.sendResponseHeaders(code, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        prefs().edit().putString("pref_server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/server").commit();
        return server;
    }

    @Test
    public void settingRowsAreAppliedAndTheRestFormTheRouteFile() throws Exception {
        setUp("");
        prefs().edit().putString("pref_print_width", "32").commit();
        File data = File.createTempFile("server", ".csv");
        // Rows whose key is a known preference are applied, and the route and stage rows become
        // the route file. A non-numeric width ("wide") leaves "32" in place, "yes" reads as false,
        // the pin is stored hashed, and the unknown key and the quoted key are dropped.
        Files.write(data.toPath(), ("pref_beep_enable,true\npref_cancel_last_enable,yes\npref_print_width,wide\n"
                + "pref_child_rate,40\npref_unknown,1\n' pref_print_id,true\npref_print_header, HI \npref_print_footer,\n"
                + "pref_pin,2468\nroute,R9,Loop,0\nstage,A,0\n").getBytes());
        // The server accepts the serial "ABC123" and serves the data file.
        RemoteServer server = new RemoteServer(0, "ABC123", data);
        try {
            prefs().edit().putString("pref_server_url", server.getUrl()).commit();
            RemoteClient client = App.getInstance().state.client;
            client.registerDevice("ABC123");
            waitIdle(client);
            assertTrue(client.registered);
            client.fetchRoutes("");
            waitIdle(client);
            assertTrue(client.routeUpdated);
        } finally {
            server.stop();
        }
        assertTrue(prefs().getBoolean("pref_beep_enable", false));
        assertFalse(prefs().getBoolean("pref_cancel_last_enable", true));
        assertEquals("32", prefs().getString("pref_print_width", ""));
        assertEquals("40", prefs().getString("pref_child_rate", ""));
        assertFalse(prefs().contains("pref_unknown") || prefs().contains("pref_print_id"));
        // The stored header and footer each end with one more space than the row gave, so the
        // empty footer becomes a single space.
        assertEquals(" HI  ", prefs().getString("pref_print_header", ""));
        assertEquals(" ", prefs().getString("pref_print_footer", ""));
        assertEquals(PinHasher.hash("2468"), prefs().getString("pref_pin", ""));
        assertEquals("route,R9,Loop,0\nstage,A,0", new String(Files.readAllBytes(RouteData.getRouteFile().toPath())));
        // The routes-modified stamp is the data file's lastModified time, as a decimal string.
        assertEquals(Long.toString(data.lastModified()), TicketList.getInstance().getRoutesModified());
    }

    @Test
    public void registrationAnswers() throws Exception {
        setUp("");
        RemoteClient client = App.getInstance().state.client;
        // Each status is paired with the message the client must show, and none of these answers
        // leaves the client registered.
        String[][] answers = {{"400", "Serial not accepted"}, {"402", "Payment required"}, {"201", "Registered"}, {"500", "An error occurred"}};
        for (String[] answer : answers) {
            HttpServer server = answering(Integer.parseInt(answer[0]), "");
            client.registerDevice("ABC123");
            waitIdle(client);
            server.stop(0);
            assertEquals(answer[1], client.statusMessage);
            assertFalse(client.registered);
        }
        // A five-character serial gives "Invalid serial".
        client.registerDevice("ABC12");
        waitIdle(client);
        assertEquals("Invalid serial", client.statusMessage);
        // A 200 answer registers the device, and its body without the trailing newline becomes the
        // device uid.
        HttpServer server = answering(200, "uid-42\n");
        client.registerDevice("ABC123");
        waitIdle(client);
        server.stop(0);
        assertTrue(client.registered);
        assertEquals("uid-42", TicketList.getInstance().getDeviceUid());
    }

    @Test
    public void aRoughFixIsLeftOutOfThePayload() throws Exception {
        setUp(ROUTES);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RemoteServer server = new RemoteServer(0, "ABC123", File.createTempFile("server", ".csv"));
        try {
            prefs().edit().putString("pref_server_url", server.getUrl()).commit();
            RemoteClient client = App.getInstance().state.client;
            client.registerDevice("ABC123");
            waitIdle(client);
            client.initLocationTracker();
            Location rough = new Location(LocationManager.GPS_PROVIDER);
            // The fix is accurate only to 1500 m, so no post may carry a "lat" field.
            rough.setAccuracy(1500);
            shadowOf(locations).simulateLocation(rough);
            waitIdle(client);
            // A second request while the first is on its way is not sent.
            client.postTicketStats();
            client.postTicketStats();
            waitIdle(client);
            // Exactly one ticket-stats form arrives from the two calls.
            assertEquals(1, server.received.stream().filter(form -> "ticket-stats".equals(form.get("fun"))).count());
            Map<String, String> stats = server.received.get(server.received.size() - 1);
            assertEquals("ticket-stats", stats.get("fun"));
            for (Map<String, String> post : server.received) {
                assertNull(post.get("lat"));
            }
            // This is the stats text for a day with no tickets, whose status reads "(Day Closed)".
            assertEquals("(Day Closed)\n0\n-\n0\n0\n0.0\n\n", stats.get("sal"));
        } finally {
            server.stop();
        }
    }
}
