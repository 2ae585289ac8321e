// Stand-in for Volley's server error: the server answered with another error status (400 and up).
package com.a.a;

public class k extends s {

    public k(String message) {
        super(message);
    }

    public k(Throwable cause) {
        super(cause);
    }
}
