/*
 * Sends one HTTP/1.1 request through an HTTPS proxy over raw sockets and returns the status code
 * with the body as UTF-8 text. request connects a plain socket and has secure wrap it in TLS to
 * the proxy. It then sends CONNECT and reads the reply with status, readLine and readHeaders. Next
 * it layers a second TLS session to the target host over the first and writes the request. copy
 * gathers the body by chunks, by Content-Length or until close. Closing the raw socket at the end
 * removes the transport under both TLS layers.
 */
package com.alberex.messenger;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Una petición HTTP/1.1 a través de un proxy HTTPS: TLS hasta el proxy, CONNECT al host de la
 * URL (con Proxy-Authorization Basic si hay usuario) y TLS hasta ese host dentro del túnel.
 */
final class ProxyHttp {
    private ProxyHttp() {}

    /**
     * Outcome of request: the HTTP status and the body text. A refused CONNECT gives the proxy's
     * code with an empty body.
     */
    static final class Result {
        final int status;
        final String body;

        Result(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * timeoutMs bounds the TCP connect and each blocking read, not the whole exchange. Read
     * errors, early end of stream and bad status lines throw IOException, and a non-numeric number
     * throws NumberFormatException.
     */
    static Result request(String method, String url, String contentType, byte[] body,
                          String proxyHost, int proxyPort, String user, String pass,
                          int timeoutMs) throws IOException {
        URL u = new URL(url);
        String host = u.getHost();
        // With no explicit port the scheme default is used, so an https URL without a port tunnels
        // to host:443.
        int port = u.getPort() > 0 ? u.getPort() : u.getDefaultPort();
        SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();

        // The socket is created before the try so that the finally block can close it whatever
        // fails after the connect.
        Socket raw = new Socket();
        try {
            raw.connect(new InetSocketAddress(proxyHost, proxyPort), timeoutMs);
            raw.setSoTimeout(timeoutMs);
            // autoClose is true, so closing the TLS layer also closes the raw socket. The
            // handshake and the check against proxyHost run inside secure, before anything is
            // written.
            SSLSocket toProxy = secure(tls.createSocket(raw, proxyHost, proxyPort, true));

            // CONNECT uses the authority form host:port, so a URL on port 8443 gives "CONNECT
            // host:8443 HTTP/1.1".
            StringBuilder connect = new StringBuilder()
                .append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n")
                .append("Host: ").append(host).append(':').append(port).append("\r\n");
            // Credentials go only with a non-empty user, and a null password becomes empty, so
            // user u with no password encodes "u:".
            if (user != null && !user.isEmpty()) {
                String cred = user + ":" + (pass != null ? pass : "");
                // NO_WRAP keeps the Base64 on one line, so no line break lands inside the header.
                connect.append("Proxy-Authorization: Basic ")
                    .append(Base64.encodeToString(cred.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                    .append("\r\n");
            }
            connect.append("\r\n");
            OutputStream proxyOut = toProxy.getOutputStream();
            proxyOut.write(connect.toString().getBytes(StandardCharsets.ISO_8859_1));
            proxyOut.flush();
            InputStream proxyIn = toProxy.getInputStream();
            // The proxy's status line and headers must both be consumed here, so that the target's
            // TLS handshake starts on the first tunnelled byte.
            int tunnel = status(readLine(proxyIn));
            readHeaders(proxyIn);
            // Any reply other than 200, such as 407 when the proxy rejects the login, ends here
            // with that code; the finally block still closes the socket.
            if (tunnel != 200) return new Result(tunnel, "");

            // The second TLS session runs over the first one's streams and is checked against the
            // URL's host, so the proxy relays only ciphertext.
            SSLSocket s = secure(tls.createSocket(toProxy, host, port, true));
            // getFile gives the path plus any query; a URL with neither yields an empty string, so
            // "/" is requested.
            String path = u.getFile().isEmpty() ? "/" : u.getFile();
            // Connection: close lets the body be read to end of stream when the server gives no
            // length.
            StringBuilder head = new StringBuilder()
                .append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(host).append("\r\n")
                .append("Accept: application/json\r\n")
                .append("Connection: close\r\n");
            if (contentType != null) head.append("Content-Type: ").append(contentType).append("\r\n");
            // A zero-length body still sends Content-Length: 0; a null body sends no length.
            if (body != null) head.append("Content-Length: ").append(body.length).append("\r\n");
            head.append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) out.write(body);
            out.flush();

            InputStream in = s.getInputStream();
            int code = status(readLine(in));
            // The header block is lowercased and each line starts with \n, so "\nname:" matches
            // only whole header names at line starts, whatever casing the server used.
            String headers = readHeaders(in).toLowerCase();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (headers.contains("\ntransfer-encoding: chunked")) {
                // Each size line is hex with any ";extension" dropped, so "1a;x" copies 26 bytes;
                // the loop's update step reads the CRLF after each chunk's data. A size of 0 ends
                // the loop, and trailers after it are left unread.
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                    copy(in, text, n);
                }
            } else {
                // The value starts 16 characters after the match, the length of
                // "\ncontent-length:", and ends at the next \n: "\ncontent-length: 42\n" gives 42.
                // With no header, -1 makes copy read until close.
                int at = headers.indexOf("\ncontent-length:");
                copy(in, text, at < 0 ? -1
                    : Integer.parseInt(headers.substring(at + 16, headers.indexOf('\n', at + 1)).trim()));
            }
            // The body is decoded as UTF-8 whatever charset the headers name.
            return new Result(code, text.toString("UTF-8"));
        } finally {
            // Closing the base socket is enough to end both TLS sessions' transport.
            raw.close();
        }
    }

    /** TLS con las reglas de nombre de host de HTTPS; el apretón de manos va aquí. */
    private static SSLSocket secure(Socket socket) throws IOException {
        // Sockets from an SSLSocketFactory are SSLSockets, so the cast holds for both calls in
        // request.
        SSLSocket s = (SSLSocket) socket;
        SSLParameters params = s.getSSLParameters();
        // With the HTTPS algorithm set, the handshake fails when the certificate does not match
        // the host name given to createSocket.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        s.setSSLParameters(params);
        // Handshaking now makes certificate failures surface as IOException here, before any
        // request bytes are sent.
        s.startHandshake();
        return s;
    }

    private static int status(String statusLine) throws IOException {
        // The second space-separated field is the code: "HTTP/1.1 200 Connection established"
        // gives 200. A line without the HTTP/ prefix or a second field throws IOException.
        String[] parts = statusLine.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) throw new IOException("bad status: " + statusLine);
        return Integer.parseInt(parts[1]);
    }

    /** Cabeceras hasta la línea vacía, cada una tras un salto de línea. */
    private static String readHeaders(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Headers A: 1 and B: 2 give "\nA: 1\nB: 2\n", and no headers give "\n". The trailing \n
        // means that a header search in request always finds a line end.
        for (String line; !(line = readLine(in)).isEmpty(); ) sb.append('\n').append(line);
        return sb.append('\n').toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time so that nothing past the line is taken from the stream; the
        // body or the tunnelled bytes stay for the next reader. A \r is dropped anywhere, so CRLF
        // and bare LF both end a line.
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets.
        return line.toString("ISO-8859-1");
    }

    /** Copia n bytes, o hasta el cierre si n es -1. */
    private static void copy(InputStream in, OutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        // n counts the bytes left, and -1 never changes, so that case loops until end of stream; n
        // = 0 copies nothing.
        while (n != 0) {
            // Each read is capped by n, so no bytes past the wanted count are consumed: n = 10000
            // reads at most 8192 and then 1808.
            int r = in.read(buf, 0, n < 0 ? buf.length : Math.min(n, buf.length));
            if (r < 0) {
                // End of stream is normal only when no count was expected.
                if (n < 0) return;
                throw new IOException("connection closed");
            }
            out.write(buf, 0, r);
            if (n > 0) n -= r;
        }
    }
}
