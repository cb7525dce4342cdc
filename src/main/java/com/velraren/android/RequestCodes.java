/*
 * Process-wide counter in which each next() call atomically returns the previous value plus one,
 * starting at 1, even when called from several threads.
 */
package com.velraren.android;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made in a row are not merged by the system.
 */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
