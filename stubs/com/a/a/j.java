// Stand-in for Volley's no-connection error: the host could not be resolved or reached.
package com.a.a;

public class j extends h {

    public j(String message) {
        super(message);
    }

    public j(Throwable cause) {
        super(cause);
    }
}
