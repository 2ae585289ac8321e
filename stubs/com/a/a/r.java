// Stand-in for Volley's timeout error: the server did not answer within the retry policy's time, on every attempt.
package com.a.a;

public class r extends s {

    public r(String message) {
        super(message);
    }

    public r(Throwable cause) {
        super(cause);
    }
}
