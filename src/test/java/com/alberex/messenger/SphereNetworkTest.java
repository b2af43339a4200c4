/*
 * Tests the proxy engine both through plugin calls made with TestSupport.invoke and through direct
 * calls on SphereNetwork's static members. setUp clears all static state first, so each test sees
 * a fresh process. Some tests write a proxy list into the "sphere_net" preferences before the app
 * starts or load runs, as an earlier run would have left it. The network tests run a
 * TestSupport.Net, a local TLS server behind a tunnelling proxy, and check the requests and proxy
 * logins it records.
 */
package com.alberex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.util.Base64;
import android.webkit.HttpAuthHandler;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The proxy engine: settings from the web, the signed list, the switch, requests through a proxy. */
@RunWith(RobolectricTestRunner.class)
public class SphereNetworkTest {

    /**
     * Two entries whose priorities differ: the pick test expects "fast" (priority 1) over "slow"
     * (priority 5), so a lower number ranks first.
     */
    private static final String TWO_PROXIES = "{\"proxies\":["
        + "{\"id\":\"slow\",\"host\":\"a.example\",\"port\":8443,\"priority\":5},"
        + "{\"id\":\"fast\",\"host\":\"b.example\",\"port\":9443,\"priority\":1}]}";

    @Before
    public void setUp() throws Exception {
        // SphereNetwork keeps its state in static fields, which live on from one test to the next
        // in the same JVM unless reset here.
        TestSupport.reset();
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static JSObject obj(String json) throws Exception {
        return JSObject.fromJSONObject(new JSONObject(json));
    }

    /** A list without the signature that the server gives it. */
    private static String unsigned(String list) {
        // The list is wrapped as configure and the fetch expect it, but with no "sig" field, so
        // both reject it as unsigned (see the bad_signature and fetch assertions).
        return "{\"data\":\"" + b64(list.getBytes(StandardCharsets.UTF_8)) + "\"}";
    }

    /** The list that an earlier run kept, as load reads it. */
    private static void listKeptEarlier() throws Exception {
        // Only the inner "proxies" array is stored, not the wrapping object; commit writes it at
        // once, so it is on disk before the app starts or load runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("sphere_net", 0).edit()
            .putString("proxies", new JSONObject(TWO_PROXIES).getString("proxies")).commit();
    }

    @Test
    public void configureSavesModeChecksTheListAndTheLink() throws Exception {
        listKeptEarlier();
        MainActivity app = TestSupport.start();
        assertEquals(true, TestSupport.invoke(app, "SphereNetwork", "configure", obj("{\"mode\":\"never\"}")).result.getBool("ok"));
        assertEquals("never", TestSupport.invoke(app, "SphereNetwork", "getState", new JSObject()).result.getString("mode"));
        assertEquals("never", app.getSharedPreferences("sphere_net", 0).getString("mode", null));

        // Signed with a key that is not the app's.
        byte[] data = TWO_PROXIES.getBytes(StandardCharsets.UTF_8);
        // A freshly generated Ed25519 key gives a signature that is well-formed but cannot verify
        // against the app's key.
        Signature other = Signature.getInstance("Ed25519");
        other.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        other.update(data);
        JSObject forged = obj("{\"list\":{\"data\":\"" + b64(data) + "\",\"sig\":\"" + b64(other.sign()) + "\"}}");
        assertEquals("bad_signature", TestSupport.invoke(app, "SphereNetwork", "configure", forged).error);
        assertEquals("bad_signature", TestSupport.invoke(app, "SphereNetwork", "configure", obj("{\"list\":" + unsigned("{}") + "}")).error);
        // Both rejected lists left the kept two-entry list in place.
        assertEquals(2, SphereNetwork.proxies.length());
        // A host that holds a slash is refused as a bad link.
        assertEquals("bad_link", TestSupport.invoke(app, "SphereNetwork", "configure",
            obj("{\"link\":\"sphere://proxy?host=evil/host\"}")).error);
        TestSupport.invoke(app, "SphereNetwork", "configure", obj("{\"link\":\"sphere://proxy?host=p.example&port=8443\"}"));
        // Three proxies: the two kept entries plus the manual one from the link.
        assertEquals(3, TestSupport.invoke(app, "SphereNetwork", "getState", new JSObject()).result.getInteger("proxies").intValue());

        TestSupport.invoke(app, "SphereNetwork", "configure", obj("{\"clearManual\":true}"));
        assertNull(SphereNetwork.manual);
        // Clearing the manual proxy brings the count back to the two listed ones.
        assertEquals(2, TestSupport.invoke(app, "SphereNetwork", "getState", new JSObject()).result.getInteger("proxies").intValue());
    }

    @Test
    public void listIsFetchedThroughAProxyAndPickedByPriority() throws Exception {
        listKeptEarlier();
        SphereNetwork.load(RuntimeEnvironment.getApplication());
        // Port 0 lets the system choose a free port for the proxy.
        try (TestSupport.Net net = new TestSupport.Net(0)) {
            net.response = unsigned("{\"proxies\":[{\"id\":\"p1\",\"host\":\"proxy.example\"}]}");
            // The unsigned answer makes the fetch return false, yet the request still reached the
            // server: its path, then a newline and an empty body.
            assertFalse(SphereNetwork.fetchListViaProxy("localhost", net.proxyPort(), null, null));
            assertEquals("GET /api/v1/messenger/net/proxies\n", net.requests.get(0));
            // The rejected list replaced nothing, so the pick still comes from the kept list.
            assertEquals("fast", SphereNetwork.pick().optString("id"));

            // The proxy now refuses CONNECT, so the fetch fails before any request reaches the
            // server.
            net.connectStatus = 403;
            assertFalse(SphereNetwork.fetchListViaProxy("localhost", net.proxyPort(), null, null));
        }
    }

    @Test
    public void postGoesThroughTheManualProxyWithItsLogin() throws Exception {
        try (TestSupport.Net net = new TestSupport.Net(0)) {
            TestSupport.activateProxy("sphere://proxy?host=localhost&port=" + net.proxyPort() + "&user=ana&pass=s3cret");

            // The server sees the tunnelled request, so only the path and the body are recorded,
            // not the full URL.
            assertEquals(200, SphereNetwork.postViaProxy("https://calls.example/rtc/x", "action=decline"));
            assertEquals("POST /rtc/x\naction=decline", net.requests.get(0));
            // The proxy login travels as Basic, the base64 of user and password joined by a colon.
            assertEquals("Basic " + b64("ana:s3cret".getBytes(StandardCharsets.UTF_8)), net.proxyLogins.get(0));
        }
    }

    @Test
    public void blockedServerSwitchesOnlyToATrustedProxy() throws Exception {
        MainActivity app = TestSupport.start();
        TestSupport.invoke(app, "SphereNetwork", "configure", obj("{\"mode\":\"never\"}"));
        // In mode "never", a blocked server leads to no switch.
        assertEquals(false, TestSupport.invoke(app, "SphereNetwork", "setBlocked", new JSObject()).result.getBool("switched"));

        TestSupport.invoke(app, "SphereNetwork", "configure", obj("{\"mode\":\"auto\"}"));
        // This call stays open as a listener, and each event overwrites its result, so it always
        // holds the latest proxyState event.
        TestSupport.Call states = TestSupport.invoke(app, "SphereNetwork", "addListener", obj("{\"eventName\":\"proxyState\"}"));
        // The seed proxy's name resolves to this machine, on its port 443; its list is unsigned.
        try (TestSupport.Net net = new TestSupport.Net(SphereNetwork.SEED_PORT)) {
            net.response = unsigned("{\"proxies\":[{\"id\":\"p1\",\"host\":\"evil.example\",\"port\":8443}]}");
            // The switch is started at once but finishes on its own, hence the wait for the event
            // that follows.
            assertEquals(true, TestSupport.invoke(app, "SphereNetwork", "setBlocked", new JSObject()).result.getBool("switched"));
            // The seed's list is unsigned, so no proxy is found and the event reports
            // blocked_no_proxy.
            TestSupport.await(() -> states.result != null && "blocked_no_proxy".equals(states.result.optString("reason")));
            // Exactly one request went out: the list fetch through the seed proxy.
            assertEquals(1, net.requests.size());
        }
        // A manual proxy now gives the next block a proxy to switch to.
        TestSupport.invoke(app, "SphereNetwork", "configure", obj("{\"link\":\"sphere://proxy?host=proxy.example&port=8443\"}"));
        TestSupport.invoke(app, "SphereNetwork", "setBlocked", new JSObject());
        TestSupport.await(() -> states.result.optBoolean("active"));
        // The WebView's proxy override now sends traffic to the manual proxy's URL.
        assertEquals("https://proxy.example:8443", SupportLibReflectionUtil.proxyRules[0][1]);
        JSObject state = TestSupport.invoke(app, "SphereNetwork", "getState", new JSObject()).result;
        assertEquals("web_blocked", state.getString("reason"));
        assertEquals("manual", state.getJSObject("proxy").getString("id"));
    }

    @Test
    public void webViewLogsInToTheActiveProxyOnly() throws Exception {
        // A proxy login is answered only when the host asking matches the active proxy.
        MainActivity app = TestSupport.start();
        TestSupport.activateProxy("sphere://proxy?host=proxy.example&port=8443&user=ana&pass=s3cret");

        String[] answer = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String pass) { answer[0] = user + ":" + pass; }
            @Override public void cancel() { answer[0] = "cancel"; }
        };
        app.getBridge().getWebViewClient().onReceivedHttpAuthRequest(app.getBridge().getWebView(), handler, "proxy.example", "r");
        // The request named the active proxy's host, so the handler proceeds with its saved login.
        assertEquals("ana:s3cret", answer[0]);
        app.getBridge().getWebViewClient().onReceivedHttpAuthRequest(app.getBridge().getWebView(), handler, "other.example", "r");
        // Any other host gets a cancel, so the login is never handed to it.
        assertEquals("cancel", answer[0]);
    }
}
