/*
 * Runs a Jetty HTTP server that lets a browser on the same network fetch the app's documents.
 * start and stop share the single server field under the object lock, so at most one server runs
 * per instance, and the field is set only once Jetty has started. Each request reaches
 * SharingHandler.serve, which either fills the page asset through render or streams a file built
 * by BitmapFileUtils or MTScanWifiSharingHelper. render is a small recursive template engine:
 * lookup reads values from a Map or, inside a section, from an element's declared fields, and
 * escapeHtml and urlEncode format them.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.teltatec.scanninglibrary.android.MTScanWifiSharingHelper;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wi-Fi sharing: an HTTP server (Jetty) on the given port of every interface, serving
 * <ul>
 * <li>{@code /} the page of the asset {@value #PAGE_ASSET}, filled with
 * MTScanWifiSharingHelper.buildTemplateParams for every document on the device,</li>
 * <li>{@code /document/<name>.pdf} and {@code /document/<name>.jot} one document,</li>
 * <li>{@code /all.zip} every document as a PDF in one zip, and {@code /backup.bjot} the backup,</li>
 * </ul>
 * the zip and the backup coming from MTScanWifiSharingHelper.getDownloadFile.
 * <p>
 * Page placeholders: {@code {{key}}} is the parameter's text, HTML-escaped; {@code {{%key}}} the
 * same, URL-encoded first (for links); {@code {{#key}}...{{/key}}} repeats its content for each
 * element of a list parameter, whose fields the inner placeholders name, and is left out when the
 * parameter is missing or empty.
 */
public class WifiServer {

    public static final String PAGE_ASSET = "wifi_sharing.html";

    /**
     * Left public and settable; while it is null, context() falls back to the helper's activity.
     */
    public Activity activity;
    public final int port;
    public final MTScanWifiSharingHelper sharingHelper;
    /**
     * Null whenever no server is running; start assigns it only after Jetty has started, and stop
     * clears it.
     */
    private Server server;

    public WifiServer(int port, MTScanWifiSharingHelper sharingHelper) {
        this.port = port;
        this.sharingHelper = sharingHelper;
    }

    /**
     * Throws IOException when the port cannot be opened; the server is then not running.
     */
    public synchronized void start() throws IOException {
        // A second start while a server is running does nothing and keeps the existing port.
        if (server != null) {
            return;
        }
        Server newServer = new Server();
        SocketConnector connector = new SocketConnector();
        connector.setPort(port);
        newServer.setConnectors(new Connector[]{connector});
        newServer.setHandler(new SharingHandler());
        // Jetty registers a shutdown hook that stops the server when the JVM exits.
        newServer.setStopAtShutdown(true);
        try {
            newServer.start();
        } catch (Exception e) {
            // Stops the half-started server so it releases what it opened before the error is
            // reported.
            try {
                newServer.stop();
            } catch (Exception ignored) {
                // The start already failed; its error is the one reported.
            }
            // An IOException such as a bind failure is passed on unchanged; any other exception is
            // wrapped with the port.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException("Wi-Fi sharing server could not start on port " + port, e);
        }
        // Assigned only here, so after a failed start isRunning stays false and a later start
        // tries again.
        server = newServer;
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            server.stop();
        } catch (Exception e) {
            Log.w("wifi_sharing", "Stopping the server failed", e);
        }
        // Cleared even when stop threw, so the next start builds a fresh server.
        server = null;
    }

    public synchronized boolean isRunning() {
        return server != null && server.isRunning();
    }

    private Context context() {
        return activity != null ? activity : sharingHelper.activity;
    }

    /**
     * Answers the page and the downloads; every other path gets 404.
     */
    public class SharingHandler extends AbstractHandler {

        @Override
        public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException {
            try {
                serve(target, request, response);
            } catch (IOException | RuntimeException e) {
                Log.e("wifi_sharing", "Request " + target + " failed", e);
                // Once the response is committed its headers have already gone out, so the status
                // can no longer become 500.
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        }

        private void serve(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Marking the base request handled stops Jetty from passing it on to other handlers.
            Request baseRequest = request instanceof Request ? (Request) request : HttpConnection.getCurrentConnection().getRequest();
            baseRequest.setHandled(true);
            if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }
            Context context = context();

            if (target.equals("/") || target.equals("/index.html")) {
                List<MTScanDocument> documents = sharingHelper.listAllDocuments();
                String page = render(readPage(context), sharingHelper.buildTemplateParams(documents, context));
                // The length is the byte count after UTF-8 encoding, not the character count: "é"
                // is one char but two bytes.
                byte[] body = page.getBytes("UTF-8");
                response.setContentType("text/html; charset=utf-8");
                response.setContentLength(body.length);
                response.getOutputStream().write(body);
                return;
            }

            File file = null;
            String contentType = "application/octet-stream";
            if (target.startsWith("/document/") && (target.endsWith(".pdf") || target.endsWith(".jot"))) {
                // One document, looked up by its exact name: getDownloadFile matches names by
                // substring, which can pick "Scan" for "Scan 2", and zips every document when
                // nothing matches.
                String name = target.substring("/document/".length(), target.length() - 4);
                MTScanDocument document = findDocument(name);
                if (document != null && target.endsWith(".pdf")) {
                    file = BitmapFileUtils.createPdfFile(document, document.checkIfProtected());
                    contentType = "application/pdf";
                } else if (document != null) {
                    file = BitmapFileUtils.createJotFile(document, context, false);
                }
            } else if (target.equals("/all.zip")) {
                // An empty name is passed, and the extension chooses between the zip of all
                // documents and the backup.
                file = sharingHelper.getDownloadFile("", ".zip", context);
                contentType = "application/zip";
            } else if (target.equals("/backup.bjot")) {
                file = sharingHelper.getDownloadFile("", ".bjot", context);
            }

            // This covers unknown paths, a name with no matching document, and a builder that
            // returned no file.
            if (file == null || !file.isFile()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType(contentType);
            // The plain filename replaces every character outside printable ASCII, and every
            // quote, with "_", while filename* carries the exact name: "Résumé.pdf" becomes
            // "R_sum_.pdf" and "R%C3%A9sum%C3%A9.pdf".
            response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName().replaceAll("[^\\x20-\\x7e]|\"", "_")
                    + "\"; filename*=UTF-8''" + urlEncode(file.getName()));
            response.setHeader("Content-Length", String.valueOf(file.length()));
            // A HEAD request gets the headers only and no body.
            if ("HEAD".equals(request.getMethod())) {
                return;
            }
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = response.getOutputStream();
                IO.copy(in, out);
            } finally {
                in.close();
            }
        }

        private MTScanDocument findDocument(String name) {
            for (MTScanDocument document : sharingHelper.listAllDocuments()) {
                // The match is exact and the first equal name wins.
                if (name.equals(document.getName(false))) {
                    return document;
                }
            }
            return null;
        }
    }

    private static String readPage(Context context) throws IOException {
        InputStream in = context.getAssets().open(PAGE_ASSET);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IO.copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Fills the placeholders described in the class comment from params (a Map) or, inside a
     * section, from the current element's fields.
     */
    static String render(String template, Object params) {
        // Scans from position, copying the literal text before each "{{...}}" and replacing the
        // tag; a section renders its inner text recursively and then jumps past its end tag.
        StringBuilder out = new StringBuilder();
        int position = 0;
        while (true) {
            int open = template.indexOf("{{", position);
            if (open < 0) {
                out.append(template.substring(position));
                return out.toString();
            }
            int close = template.indexOf("}}", open);
            // An opener with no closing "}}" is output literally, together with the rest of the
            // template.
            if (close < 0) {
                out.append(template.substring(position));
                return out.toString();
            }
            out.append(template, position, open);
            // Trimmed, so "{{ name }}" and "{{name}}" are the same tag.
            String tag = template.substring(open + 2, close).trim();
            position = close + 2;

            if (tag.startsWith("#")) {
                String key = tag.substring(1).trim();
                String endTag = "{{/" + key + "}}";
                int end = template.indexOf(endTag, position);
                // When the end tag is missing, the section runs to the end of the template.
                if (end < 0) {
                    end = template.length();
                }
                String inner = template.substring(position, end);
                Object value = lookup(params, key);
                // A list renders the inner text once per element, with that element as the scope,
                // so an empty list outputs nothing. Any other value that is neither null nor FALSE
                // renders it once against the current params.
                if (value instanceof Iterable) {
                    for (Object element : (Iterable<?>) value) {
                        out.append(render(inner, element));
                    }
                } else if (value != null && !Boolean.FALSE.equals(value)) {
                    out.append(render(inner, params));
                }
                // Clamped because, when the end tag was missing, end plus the end tag's length
                // would run past the template.
                position = Math.min(template.length(), end + endTag.length());
            } else if (tag.startsWith("%")) {
                Object value = lookup(params, tag.substring(1).trim());
                // The value is URL-encoded before it is HTML-escaped: "Scan 1" gives "Scan%201".
                out.append(escapeHtml(value == null ? "" : urlEncode(String.valueOf(value))));
            } else {
                Object value = lookup(params, tag);
                out.append(escapeHtml(value == null ? "" : String.valueOf(value)));
            }
        }
    }

    private static Object lookup(Object scope, String key) {
        if (scope == null) {
            return null;
        }
        if (scope instanceof Map) {
            return ((Map<?, ?>) scope).get(key);
        }
        // Template entries such as MTScanWifiSharingHelper.FileInfo keep their values in fields.
        for (Class<?> type = scope.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(key);
                field.setAccessible(true);
                return field.get(scope);
            } catch (NoSuchFieldException e) {
                // Looked up in the superclass next.
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }

    private static String urlEncode(String value) {
        try {
            // URLEncoder writes a space as "+" and a literal plus as "%2B", so this replace turns
            // only spaces into "%20": "Scan 2" gives "Scan%202".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    private static String escapeHtml(String value) {
        // Only the five HTML-special characters are replaced; every other character is copied
        // unchanged.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&#39;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
