/*
 * Helpers shared by the tests. They start MainActivity under Robolectric, put the static state of
 * SphereNetwork and the other classes back to a fresh process, and call plugin methods with a Call
 * that records what is answered. await polls a condition while running the main looper, so posted
 * work can finish. Net runs a TLS server on loopback behind an HTTPS proxy that tunnels each
 * CONNECT to that server, and records the requests and proxy logins it sees.
 */
package com.alberex.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Shared by the tests: the app's start, its static state, plugin calls, a local proxy and server. */
final class TestSupport {
    private TestSupport() {}

    /** Starts MainActivity as Android does: created, started and resumed. */
    static MainActivity launch(Intent intent) {
        // Robolectric's WebView shadow is given a current WebView package to report when the app
        // asks for one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs the create, start and resume steps in order.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts MainActivity as the launcher does. */
    static MainActivity start() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Static state back to a fresh process; the start's network check counts as just done. */
    static void reset() throws Exception {
        SphereNetwork.mode = "auto";
        SphereNetwork.proxies = new JSONArray();
        SphereNetwork.listExpires = 0;
        SphereNetwork.manual = null;
        SphereNetwork.active = SphereNetwork.loaded = SphereNetwork.lastActive = false;
        SphereNetwork.activeHost = SphereNetwork.reason = null;
        SphereNetwork.listener = null;
        SphereNetwork.appCtx = null;
        // These fields are private to SphereNetwork, so they are set by reflection.
        setStatic("switching", false);
        setStatic("recheckScheduled", false);
        setStatic("lastCheck", System.currentTimeMillis());
        IncomingCallNotifier.ringingUuid = null;
        MainActivity.setCallState(false, false);
        TestWebViewShadow.clear();
    }

    private static void setStatic(String field, Object value) throws Exception {
        // getDeclaredField finds only fields declared on SphereNetwork itself, private ones
        // included; the null target in set means a static field.
        java.lang.reflect.Field f = SphereNetwork.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Saves the manual proxy of a sphere://proxy link and waits until it is the active one. */
    static void activateProxy(String link) throws InterruptedException {
        // A link that setManualFromLink refuses would leave nothing to activate, so the test fails
        // here.
        if (!SphereNetwork.setManualFromLink(link)) throw new AssertionError("bad link " + link);
        SphereNetwork.apply("manual", null);
        // Activation completes later, so the active flag is polled until it turns true.
        await(() -> SphereNetwork.active);
    }

    /** Waits up to 15 s for a condition that other threads bring about, running the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that is already true
        // returns at once; otherwise the loop idles and sleeps 20 ms between checks.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling the main looper runs tasks posted to the main thread, which the awaited state
            // may depend on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A plugin call as the bridge makes it, keeping what the plugin answers. */
    static final class Call extends PluginCall {
        /**
         * Volatile, because the plugin may answer on another thread while the test thread polls
         * these fields.
         */
        volatile JSObject result;
        volatile String error;

        Call(String pluginId, String method, JSObject data) {
            // No message handler is passed, since resolve and reject are overridden; nanoTime
            // gives each call its own callback id.
            super(null, pluginId, String.valueOf(System.nanoTime()), method, data);
        }

        @Override public void resolve(JSObject data) { result = data; }

        /**
         * Only the message is kept, and the tests compare it with codes such as "bad_signature";
         * the code, exception and data are dropped.
         */
        @Override public void reject(String msg, String code, Exception ex, JSObject data) { error = msg; }
    }

    static Call invoke(MainActivity activity, String plugin, String method, JSObject data) throws Exception {
        Call call = new Call(plugin, method, data);
        // The plugin method is invoked by name; an asynchronous method may fill result or error
        // after this returns.
        activity.getBridge().getPlugin(plugin).invoke(method, call);
        return call;
    }

    /**
     * A TLS server on loopback that answers every request with {@link #response}, behind an HTTPS
     * proxy that tunnels each CONNECT to it, whatever host it names, or refuses it with
     * {@link #connectStatus}.
     */
    static final class Net implements Closeable {
        /**
         * Each entry is the request line up to " HTTP/", then a newline, then the body.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        /**
         * One entry per CONNECT: the Proxy-Authorization value, or an empty string when the header
         * is absent.
         */
        final List<String> proxyLogins = new CopyOnWriteArrayList<>();
        volatile String response = "{}";
        volatile int connectStatus = 200;
        final ServerSocket server;
        final ServerSocket proxy;

        Net(int proxyPort) throws Exception {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pass = "testpass".toCharArray();
            // The server certificate and key come from a PKCS12 store among the test resources.
            try (InputStream in = new FileInputStream("src/test/resources/test-tls.p12")) { ks.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            // No trust managers are given, because the servers only present their key and never
            // verify a peer.
            tls.init(kmf.getKeyManagers(), null, null);
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            // The server takes a free port; only the proxy tunnels to it, so its port is never
            // given to the app.
            server = tls.getServerSocketFactory().createServerSocket(0, 50, loopback);
            // Port 0 picks a free port; the blocked-server test passes the seed port here instead.
            proxy = tls.getServerSocketFactory().createServerSocket(proxyPort, 50, loopback);
            accept(server, this::serve);
            accept(proxy, this::tunnel);
        }

        int proxyPort() { return proxy.getLocalPort(); }

        private interface Handler { void handle(Socket s) throws Exception; }

        private static void accept(ServerSocket ss, Handler handler) {
            // One accept loop per socket, and one thread per connection, so the proxy and the
            // server can serve at the same time.
            Thread t = new Thread(() -> {
                while (!ss.isClosed()) {
                    try {
                        Socket s = ss.accept();
                        new Thread(() -> {
                            // The socket is closed once its handler returns; handler errors are
                            // dropped, so a failed exchange only ends that connection.
                            try (Socket c = s) { handler.handle(c); } catch (Exception ignored) {}
                        }).start();
                    } catch (IOException closed) { return; }
                }
            });
            // As a daemon, the loop does not keep the JVM alive after the tests.
            t.setDaemon(true);
            t.start();
        }

        private void serve(Socket s) throws Exception {
            InputStream in = s.getInputStream();
            String head = readHead(in);
            // The header name is searched in lower case to match any casing; with no
            // Content-Length header the body is empty.
            int at = head.toLowerCase().indexOf("content-length:");
            // 15 is the length of "content-length:", and the value runs to the next carriage
            // return; for example, "Content-Length: 14" reads 14 bytes, "action=decline".
            int length = at < 0 ? 0 : Integer.parseInt(head.substring(at + 15, head.indexOf('\r', at)).trim());
            byte[] body = in.readNBytes(length);
            requests.add(head.substring(0, head.indexOf(" HTTP/")) + "\n" + new String(body, StandardCharsets.UTF_8));
            byte[] out = response.getBytes(StandardCharsets.UTF_8);
            // Content-Length together with Connection: close lets the client read the whole body
            // and expect the socket to close.
            s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + out.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().write(out);
        }

        private void tunnel(Socket client) throws Exception {
            String head = readHead(client.getInputStream());
            // Anything but CONNECT is dropped without an answer.
            if (!head.startsWith("CONNECT ")) return;
            int at = head.indexOf("Proxy-Authorization: ");
            // 21 is the length of "Proxy-Authorization: "; unlike Content-Length, this header name
            // is matched with its exact casing.
            proxyLogins.add(at < 0 ? "" : head.substring(at + 21, head.indexOf('\r', at)));
            OutputStream out = client.getOutputStream();
            // Any status other than 200 is sent as a refusal, and the connection closes without a
            // tunnel.
            if (connectStatus != 200) {
                out.write(("HTTP/1.1 " + connectStatus + " Refused\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // Every tunnel goes to the local server, whatever host the CONNECT names, so the app's
            // TLS handshake ends there.
            try (Socket target = new Socket("127.0.0.1", server.getLocalPort())) {
                // The 200 is sent only once the server connection is open, and it is flushed
                // before any tunnelled bytes.
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread up = new Thread(() -> pipe(client, target));
                up.start();
                // Bytes are copied both ways, one direction on a new thread and one on this
                // thread; the join keeps the target open until both directions are done.
                pipe(target, client);
                up.join();
            }
        }

        private static void pipe(Socket from, Socket to) {
            // After the end of the stream, shutdownOutput passes the half-close on, so the other
            // side sees its end too; errors are dropped, since either side may close first.
            try { from.getInputStream().transferTo(to.getOutputStream()); to.shutdownOutput(); }
            catch (Exception ignored) {}
        }

        private static String readHead(InputStream in) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // The head is read one byte at a time, so nothing past the blank line is taken; the
            // body or the tunnelled TLS bytes stay in the stream for the next reader.
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int c = in.read();
                // If the stream ends before the blank line, an exception ends this connection's
                // handler.
                if (c < 0) throw new IOException("closed");
                head.write(c);
            }
            return head.toString(StandardCharsets.ISO_8859_1);
        }

        @Override public void close() throws IOException {
            // Closing both sockets makes their accept loops throw and stop.
            server.close();
            proxy.close();
        }
    }
}
