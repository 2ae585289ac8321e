// Stand-in for Volley's retry policy: the first attempt's timeout, how many retries follow a
// timeout, and the factor by which each retry's timeout grows (timeout += timeout * backoff).
package com.a.a;

public class d {
    private final int timeoutMs;
    private final int maxRetries;
    private final float backoff;

    public d(int timeoutMs, int maxRetries, float backoff) {
        this.timeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
        this.backoff = backoff;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public float getBackoff() {
        return backoff;
    }
}
