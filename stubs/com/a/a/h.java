// Stand-in for Volley's network error: the request failed on its way to or from the server.
package com.a.a;

public class h extends s {

    public h(String message) {
        super(message);
    }

    public h(Throwable cause) {
        super(cause);
    }
}
