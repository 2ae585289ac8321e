// Stand-in for Volley's base request error (VolleyError): every failure delivered to an n.a.
package com.a.a;

public class s extends Exception {

    public s(String message) {
        super(message);
    }

    public s(Throwable cause) {
        super(cause);
    }
}
