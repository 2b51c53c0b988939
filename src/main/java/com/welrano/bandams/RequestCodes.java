package com.welrano.bandams;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for PendingIntents: equal intents under the same code would be reused
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
