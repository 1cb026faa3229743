package com.elteren.zebrarelay;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

final class FirstDcaClient
{
    private final DcaCredentials credentials;
    private final URI origin;
    /**
     * Stores cookies only for the host that sent them; get reads them back by hand because the
     * connections do not use a system-wide cookie handler.
     */
    private final CookieManager cookies =
        new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    /**
     * Total of raw (pre-gzip) bytes across every request this instance makes; budget fails once it
     * passes 8,000,000.
     */
    private long bytes;
    private URI all;
    /**
     * A second password page on the same instance throws instead of sending the credentials again.
     */
    private boolean loginTried;

    FirstDcaClient(DcaCredentials credentials)
        throws Exception
    {
        this.credentials = credentials;
        this.origin = new URI(credentials.url);
        safe(origin);
        this.all = origin.resolve("/Documents/Index");
    }

    private void safe(URI uri)
        throws IOException
    {
        if (!"https".equalsIgnoreCase(uri.getScheme())
            || uri.getHost() == null
            || uri.getUserInfo() != null
            || !Objects.equals(uri.getHost(), origin.getHost())
            || uri.getPort() != origin.getPort())
        {
            throw new IOException("Destino no permitido");
        }
    }

    int[] poll()
        throws Exception
    {
        Document document = get(all, null);
        if (document.selectFirst("input[type=password]") != null)
        {
            if (loginTried)
            {
                throw new IOException("Acceso DeCA no disponible");
            }
            loginTried = true;
            // The form is the closest ancestor of the password input, and it must carry an
            // anti-forgery token field.
            Element form = document.selectFirst("input[type=password]").closest("form");
            if (form == null)
            {
                throw new IOException("Formulario desconocido");
            }
            Element token = form.selectFirst("input[name=__RequestVerificationToken]");
            if (token == null)
            {
                throw new IOException("Formulario desconocido");
            }
            // The action is resolved against the page's base URI, which is the final URL after
            // redirects; an empty action resolves to that page itself.
            URI login = URI.create(document.baseUri()).resolve(form.attr("action"));
            safe(login);
            document = get(login,
                "Username=" + enc(credentials.username)
                    + "&Password=" + enc(credentials.password)
                    + "&LicensePlate=" + enc(credentials.licensePlate)
                    + "&RememberMe=false&__RequestVerificationToken=" + enc(token.val()));
            // A password field still present after submitting means the login was refused.
            if (document.selectFirst("input[type=password]") != null)
            {
                throw new IOException("Acceso DeCA rechazado");
            }
        }

        Element selected = null;
        for (Element element : document.select(".documents-page .filter-toolbar a"))
        {
            if (element.text().trim().equalsIgnoreCase("TODOS"))
            {
                selected = element;
                break;
            }
        }
        if (selected == null)
        {
            throw new IOException("Listado no reconocido");
        }
        URI listing = URI.create(document.baseUri()).resolve(selected.attr("href"));
        safe(listing);
        // The link must still point at /Documents/Index (case-insensitive); the path alone is
        // checked, so a query string is allowed.
        if (!listing.getPath().equalsIgnoreCase("/Documents/Index"))
        {
            throw new IOException("Listado no permitido");
        }
        all = listing;
        // When the link equals the page already loaded, that page is counted without another
        // request.
        return counts(!listing.equals(URI.create(document.baseUri()))
            ? get(listing, null) : document);
    }

    /**
     * Refuses a page with a password input, pagination or a rel=next link, since the counts would
     * be partial. Each .mobile-card's type is the text of the element after its "tipo" label; a
     * missing or unknown type throws. Example: two entrega cards and one viaje give {2, 0, 1}. An
     * empty list is accepted only when the text says "NO HAY DOCUMENTOS".
     */
    static int[] counts(Document document)
        throws IOException
    {
        Element listing = document.selectFirst(".documents-page");
        if (listing == null || document.selectFirst("input[type=password],.pagination,a[rel=next]") != null)
        {
            throw new IOException("Listado incompleto");
        }
        int[] totals = new int[3];
        for (Element card : listing.select(".mobile-card"))
        {
            String type = "";
            for (Element meta : card.select(".compact-grid > *"))
            {
                if (meta.text().trim().equalsIgnoreCase("tipo"))
                {
                    Element value = meta.nextElementSibling();
                    type = value == null ? "" : value.text().trim().toLowerCase(Locale.ROOT);
                    break;
                }
            }
            int index = type.equals("entrega") ? 0 : type.equals("recogida") ? 1
                : type.equals("viaje") ? 2 : -1;
            if (index < 0)
            {
                throw new IOException("Tipo desconocido");
            }
            totals[index]++;
        }
        String text = listing.text().toUpperCase(Locale.ROOT);
        if (totals[0] + totals[1] + totals[2] == 0 && !text.contains("NO HAY DOCUMENTOS"))
        {
            throw new IOException("No se pudo confirmar el listado vacío");
        }
        return totals;
    }

    private static String enc(String value)
        throws Exception
    {
        // Form encoding, so spaces become "+" and reserved characters are percent-escaped as
        // UTF-8.
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Fetches one URI, optionally POSTing a form body, and returns the parsed document.
     */
    private Document get(URI uri, String post)
        throws Exception
    {
        for (int i = 0; i < 6; i++)
        {
            // Checked on every hop, so a redirect cannot leave the origin's host and port.
            safe(uri);
            if (Thread.currentThread().isInterrupted())
            {
                throw new InterruptedIOException();
            }
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            // The CookieManager returns a "Cookie" header map; its values are joined with "; ".
            for (Map.Entry<String, List<String>> cookie : cookies.get(uri, Collections.emptyMap()).entrySet())
            {
                connection.setRequestProperty(cookie.getKey(), String.join("; ", cookie.getValue()));
            }
            try
            {
                if (post != null)
                {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                    try (OutputStream output = connection.getOutputStream())
                    {
                        output.write(post.getBytes(StandardCharsets.UTF_8));
                    }
                    // Cleared after sending, so any redirect after the POST is followed with a
                    // GET.
                    post = null;
                }
                int status = connection.getResponseCode();
                // Set-Cookie headers are stored from every response, redirects included, before
                // the status is checked.
                cookies.put(uri, connection.getHeaderFields());
                if (status >= 300 && status < 400)
                {
                    String target = connection.getHeaderField("Location");
                    if (target == null)
                    {
                        throw new IOException();
                    }
                    // A relative Location is resolved against the current URI.
                    uri = uri.resolve(target);
                    continue;
                }
                if (status != 200)
                {
                    throw new IOException("Respuesta no disponible");
                }
                // The wrapper counts bytes as they arrive, before gzip decoding, so the 8,000,000
                // budget measures transferred data.
                InputStream stream = new FilterInputStream(connection.getInputStream())
                {
                    public int read(byte[] buffer, int offset, int length)
                        throws IOException
                    {
                        int count = super.read(buffer, offset, length);
                        if (count > 0) budget(count);
                        return count;
                    }

                    public int read()
                        throws IOException
                    {
                        int value = super.read();
                        if (value >= 0) budget(1);
                        return value;
                    }
                };
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding()))
                {
                    stream = new GZIPInputStream(stream);
                }
                try (InputStream input = stream)
                {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1)
                    {
                        // The 2,000,000 cap applies to the decoded body; interruption is also
                        // checked between reads.
                        if (Thread.currentThread().isInterrupted() || output.size() + count > 2_000_000)
                        {
                            throw new IOException("Respuesta demasiado grande");
                        }
                        output.write(buffer, 0, count);
                    }
                    // The body is always decoded as UTF-8, and the final URI becomes the base URI
                    // that poll uses to resolve relative links.
                    return Jsoup.parse(output.toString("UTF-8"), uri.toString());
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
        // Reached only when all six responses were redirects.
        throw new IOException("Demasiadas redirecciones");
    }

    private void budget(int count)
        throws IOException
    {
        bytes += count;
        if (bytes > 8_000_000) throw new IOException("Límite de datos alcanzado");
    }
}
