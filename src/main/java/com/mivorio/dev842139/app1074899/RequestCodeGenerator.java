/*
 * Hands out increasing request codes from one shared atomic counter.
 */
package com.mivorio.dev842139.app1074899;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so PendingIntents made with equal
 * intents stay distinct.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        // The first call returns 1; past Integer.MAX_VALUE the counter wraps to negative.
        return lastCode.incrementAndGet();
    }
}
