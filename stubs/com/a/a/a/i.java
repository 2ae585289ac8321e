// Stand-in for Volley's StringRequest: the body decoded as text in the charset the server named.
package com.a.a.a;

import com.a.a.l;
import com.a.a.n;
import com.a.a.q;
import com.a.a.s;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public class i extends l<String> {
    private final n.b<String> listener;

    /** method: 0 is GET. */
    public i(int method, String url, n.b<String> listener, n.a errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected String parse(byte[] body, String charset) throws s {
        try {
            return new String(body, Charset.forName(charset));
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            throw new q(e);
        }
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.a(response);
        }
    }
}
