// Stand-in for Volley's authentication failure: the server answered 401 or 403.
package com.a.a;

public class a_2 extends s {

    public a_2(String message) {
        super(message);
    }

    public a_2(Throwable cause) {
        super(cause);
    }
}
