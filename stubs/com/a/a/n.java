// Stand-in for Volley's Response class, which holds the listener interfaces of a request.
package com.a.a;

public final class n {

    private n() {
    }

    /** Receives a successful response, on the main thread. */
    public interface b<T> {
        void a(T response);
    }

    /** Receives a failure, on the main thread. */
    public interface a {
        void a(s error);
    }
}
