// Stand-in for Volley's parse error: the answer could not be turned into the requested type.
package com.a.a;

public class q extends s {

    public q(String message) {
        super(message);
    }

    public q(Throwable cause) {
        super(cause);
    }
}
