// Stand-in for Volley's Request base class: an HTTP GET with HttpURLConnection, retried on timeout
// as its retry policy d says, the failures sorted into the error classes that extend s.
// Subclasses turn the body into a T and hand it to their listener.
package com.a.a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public abstract class l<T> {
    private final String url;
    private final n.a errorListener;
    private d retryPolicy = new d(10000, 1, 1f);

    /** method: 0 is GET, the only method supported. */
    protected l(int method, String url, n.a errorListener) {
        if (method != 0) {
            throw new IllegalArgumentException("Only GET (0) is supported, not " + method);
        }
        this.url = url;
        this.errorListener = errorListener;
    }

    /** Sets the retry policy. */
    public void a(d retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    /** Turns the body, in the charset the server named (UTF-8 if none), into the response. */
    protected abstract T parse(byte[] body, String charset) throws s;

    /** Hands the response to the listener; called on the main thread. */
    protected abstract void deliverResponse(T response);

    /** Hands the error to the error listener; called on the main thread. */
    void deliverError(s error) {
        if (errorListener != null) {
            errorListener.a(error);
        }
    }

    /** Runs the request on the calling (worker) thread. */
    T perform() throws s {
        int timeout = retryPolicy.getTimeoutMs();
        for (int attempt = 0; ; attempt++) {
            try {
                return performOnce(timeout);
            } catch (SocketTimeoutException e) {
                if (attempt >= retryPolicy.getMaxRetries()) {
                    throw new r(e);
                }
                timeout += (int) (timeout * retryPolicy.getBackoff());
            }
        }
    }

    private T performOnce(int timeout) throws s, SocketTimeoutException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new a_2("HTTP " + status);
            }
            if (status >= 400) {
                throw new k("HTTP " + status);
            }
            byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = readAll(in);
            }
            return parse(body, charsetOf(connection.getContentType()));
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (ConnectException | UnknownHostException e) {
            throw new j(e);
        } catch (IOException | ClassCastException e) {
            throw new h(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** The charset parameter of a Content-Type header, or UTF-8. */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    String value = pair[1].trim().replace("\"", "");
                    if (!value.isEmpty()) {
                        return value;
                    }
                }
            }
        }
        return "UTF-8";
    }
}
