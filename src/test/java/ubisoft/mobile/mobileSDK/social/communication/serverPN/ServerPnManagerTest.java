/*
 * Checks ServerPnManager.Register against a local HttpServer that records every request URI and
 * answers with the status field, with a fresh Robolectric activity in Utils for each test. Tests
 * switch status to make the server refuse, then compare returned ids and sent queries to show what
 * is cached and resent. tearDown stops the server and clears the proxy properties so a proxy test
 * does not leak into later ones.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ubisoft.mobile.mobileSDK.Utils;

@RunWith(RobolectricTestRunner.class)
public class ServerPnManagerTest {
    private HttpServer server;
    private final List<URI> requests = new ArrayList<>();
    /**
     * The handler reads this on each request, so a test can switch between accepting and refusing
     * calls.
     */
    private int status = 200;
    private String url;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI());
            exchange.sendResponseHeaders(status, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pn";
        Utils.SetGameActivity(Robolectric.buildActivity(Activity.class).get());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private String register() {
        return ServerPnManager.Register("sender", url, "product", "device", "store");
    }

    @Test
    public void registersTheDeviceAndResendsTheCachedIdEvenWhenRefused() {
        String id = register();
        assertNotNull(id);
        String query = requests.get(0).getQuery();
        assertTrue(query, query.startsWith("action=register_device&productid=product&devicetype=google&deviceuid=device&gcm_regid=" + id + "&"));
        assertTrue(query, query.contains("&store=store&msdk_version=1.15k"));
        // With the server now refusing, the cached id is still returned and the identical query is
        // sent again.
        status = 500;
        assertEquals(id, register());
        assertEquals(query, requests.get(1).getQuery());
    }

    @Test
    public void aRefusedRegistrationIsNotCached() {
        status = 500;
        String refused = register();
        status = 200;
        // The GCM stub gives a fresh id for each registration, so a differing id shows that the
        // refused one was not kept.
        assertNotEquals(refused, register());
    }

    @Test
    public void aNewVersionCodeGetsANewId() {
        String first = register();
        Activity activity = Utils.GetGameActivity();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
        assertNotEquals(first, register());
    }

    @Test
    public void anEmptySenderIdReturnsNullAndSendsNothing() {
        // An empty sender makes the GCM stub throw, so Register returns null before any request
        // goes out.
        assertNull(ServerPnManager.Register("", url, "product", "device", "store"));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void theRequestGoesThroughTheProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The .invalid host cannot resolve, so a request that reaches the local server came
        // through the proxy, which receives the full URI including the host.
        url = "http://pn.invalid/pn";
        assertNotNull(register());
        assertEquals("pn.invalid", requests.get(0).getHost());
    }
}
