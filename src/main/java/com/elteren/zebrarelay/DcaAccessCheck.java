/*
 * Checks DeCA login data by driving the site's login form over HTTPS, returning null on success or
 * a Spanish message explaining the failure. It GETs the site root for cookies and the anti-forgery
 * token, POSTs the login form, and follows up to five redirects that stay on the starting server.
 * If a plate-change confirmation form appears, it asks the Confirmation and submits it. The final
 * page is then classified as accepted, rejected or unknown. Every request goes through a Transport
 * that shares one CookieManager, so replies can be substituted. Any exception becomes the generic
 * connection message.
 */
package com.elteren.zebrarelay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

final class DcaAccessCheck {
    /**
     * Consulted only when the login result holds the plate-update confirmation form. Returning
     * false cancels the check.
     */
    interface Confirmation {
        boolean approve() throws Exception;
    }

    /**
     * Status code, body decoded as UTF-8 (empty when the server sent no stream), and the Location
     * header or null.
     */
    static final class Reply {
        final int code; final String body; final String location;
        Reply(int code, String body, String location) {
            this.code = code; this.body = body; this.location = location;
        }
    }

    /**
     * A null form means GET and a non-null form means a url-encoded POST. Implementations are
     * expected to read and store cookies in the given manager.
     */
    interface Transport {
        Reply send(URI uri, String form, CookieManager cookies) throws Exception;
    }

    /**
     * Declines any plate-change confirmation, so that path always returns the cancellation
     * message.
     */
    static String check(DcaCredentials credentials) {
        return check(credentials, () -> false);
    }

    static String check(DcaCredentials credentials, Confirmation confirmation) {
        return check(credentials, confirmation, DcaAccessCheck::request);
    }

    static String check(DcaCredentials credentials, Confirmation confirmation,
                        Transport transport) {
        try {
            // A malformed or null URL throws here and ends in the generic catch message, not the
            // HTTPS message.
            URI start = new URI(credentials.url);
            if (!"https".equalsIgnoreCase(start.getScheme()) || start.getHost() == null) {
                return "Introduce una URL HTTPS válida.";
            }
            // A new manager per check means no session carries over between checks. Only cookies
            // from the server that set them are accepted.
            CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            URI loginUri = start.resolve("/");
            Reply page = transport.send(loginUri, null, cookies);
            // Group 1 captures the token, and the name attribute must come before value inside the
            // same tag.
            Matcher token = Pattern.compile(
                    "name=\"__RequestVerificationToken\"[^>]*value=\"([^\"]+)\"")
                    .matcher(page.body);
            // Both the Password field and a token must be present; otherwise no credentials are
            // sent.
            if (!page.body.contains("id=\"Password\"") || !token.find()) {
                return "No se reconoce el formulario de acceso. No se han guardado los cambios.";
            }

            // Each value is form-encoded. RememberMe is fixed to false and returnUrl is left
            // empty.
            String form = "Username=" + encode(credentials.username)
                    + "&Password=" + encode(credentials.password)
                    + "&LicensePlate=" + encode(credentials.licensePlate)
                    + "&RememberMe=false"
                    + "&__RequestVerificationToken=" + encode(token.group(1))
                    + "&returnUrl=";
            Reply reply = transport.send(loginUri, form, cookies);
            // Follows at most five redirects, each checked before it is requested.
            for (int redirects = 0; redirects < 5 && reply.code >= 300
                    && reply.code < 400 && reply.location != null; redirects++) {
                // Location is resolved against the current URI, so relative redirects work. The
                // result is checked before it is requested.
                loginUri = loginUri.resolve(reply.location);
                if (!Objects.equals(start.getHost(), loginUri.getHost())
                        || start.getPort() != loginUri.getPort()
                        || !"https".equalsIgnoreCase(loginUri.getScheme())) {
                    return "La web ha redirigido a otro servidor. No se han guardado los cambios.";
                }
                reply = transport.send(loginUri, null, cookies);
            }

            // Built from whatever page the redirects ended on, but only used when that page
            // returned 200.
            String confirmationForm = confirmationForm(loginUri, reply.body);
            if (reply.code == 200 && confirmationForm != null) {
                if (!confirmation.approve()) {
                    return "Cambio de matrícula cancelado. No se han guardado los cambios.";
                }
                // The POST always targets this fixed path on the start server. confirmationForm
                // only accepts a form whose action resolves to the same path and origin.
                URI confirmUri = start.resolve("/Auth/ConfirmLicensePlateUpdate");
                reply = transport.send(confirmUri, confirmationForm, cookies);
                for (int redirects = 0; redirects < 5 && reply.code >= 300
                        && reply.code < 400 && reply.location != null; redirects++) {
                    confirmUri = confirmUri.resolve(reply.location);
                    if (!sameOrigin(start, confirmUri)) {
                        // Caught by the outer handler and reported with the generic connection
                        // message.
                        throw new IOException("External redirect");
                    }
                    reply = transport.send(confirmUri, null, cookies);
                }
            }

            Document result = Jsoup.parse(reply.body);
            // Success needs status 200, no Password field, and at least one logout or sign-out
            // link or form.
            boolean accepted = reply.code == 200 && result.getElementById("Password") == null
                    && result.select("a[href~=(?i)(Logout|SignOut)], "
                    + "form[action~=(?i)(Logout|SignOut)]").size() > 0;
            // && binds tighter than ||. Either a 401/403, or the login form shown again with a
            // validation summary, counts as rejected.
            boolean rejected = reply.code == 401 || reply.code == 403
                    || result.getElementById("Password") != null
                    && reply.body.contains("validation-summary-errors");
            if (accepted) {
                return null;
            }
            return rejected
                    ? "DeCA ha rechazado los datos de acceso. Revísalos e inténtalo de nuevo."
                    : "No se ha podido confirmar el acceso en DeCA. No se han guardado los cambios.";
        } catch (Exception ignored) {
            return "No se ha podido comprobar el acceso. Revisa la conexión o inténtalo más tarde.";
        }
    }

    /**
     * Returns the url-encoded body for the first POST form that targets
     * /Auth/ConfirmLicensePlateUpdate on the same origin with no query, or null if none matches.
     * An action like "/Auth/ConfirmLicensePlateUpdate?x=1" is skipped because of its query. A
     * matching form with no token throws, and a missing returnUrl is sent empty.
     */
    static String confirmationForm(URI page, String body) throws Exception {
        Document document = Jsoup.parse(body);
        for (Element form : document.select("form[action]")) {
            URI target = page.resolve(form.attr("action"));
            if (!sameOrigin(page, target)
                    || !"/Auth/ConfirmLicensePlateUpdate".equals(target.getPath())
                    || target.getQuery() != null
                    || !"post".equalsIgnoreCase(form.attr("method"))) continue;
            Element token = form.selectFirst("input[name=__RequestVerificationToken]");
            if (token == null || token.val().isEmpty()) {
                throw new IOException("Missing confirmation token");
            }
            Element returnUrl = form.selectFirst("input[name=returnUrl]");
            return "__RequestVerificationToken=" + encode(token.val())
                    + "&returnUrl=" + encode(returnUrl == null ? "" : returnUrl.val());
        }
        return null;
    }

    /**
     * Only the actual URI must be HTTPS. Host and port must match exactly, and any user info fails
     * the check.
     */
    private static boolean sameOrigin(URI expected, URI actual) {
        return "https".equalsIgnoreCase(actual.getScheme())
                && Objects.equals(expected.getHost(), actual.getHost())
                && expected.getPort() == actual.getPort()
                && actual.getUserInfo() == null;
    }

    /**
     * Form encoding, so a space becomes "+" and non-ASCII characters become UTF-8 percent escapes.
     */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static Reply request(URI uri, String form, CookieManager cookies) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // The connection is given cookies explicitly. The manager returns header names such as
        // Cookie mapped to value lists, which are joined with "; ".
        for (Map.Entry<String, List<String>> cookie : cookies.get(uri, Collections.emptyMap()).entrySet()) {
            connection.setRequestProperty(cookie.getKey(), String.join("; ", cookie.getValue()));
        }
        try {
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded"
                );
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Cookies are stored from every reply, redirects included, so a session cookie set by
            // the login POST is sent on the following redirect request.
            cookies.put(uri, connection.getHeaderFields());
            InputStream input = code >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // A missing error stream gives an empty body instead of a failure.
            if (input != null) {
                try (InputStream source = input) {
                    byte[] block = new byte[4096];
                    for (int read; (read = source.read(block)) != -1; ) {
                        // Same check-before-write limit as above, capped at 2 000 000 bytes.
                        if (buffer.size() + read > 2_000_000) {
                            throw new IOException("Response too large");
                        }
                        buffer.write(block, 0, read);
                    }
                }
            }
            // Location is null when absent, which ends both redirect loops.
            return new Reply(code, buffer.toString("UTF-8"), connection.getHeaderField("Location"));
        } finally {
            connection.disconnect();
        }
    }
}
