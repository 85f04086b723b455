package com.ralnedor.qbcore;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each notification gets its own id, so one does not replace another.
 */
public class NotificationID {
    private static final AtomicInteger counter = new AtomicInteger(0);

    public static int getID() {
        return counter.incrementAndGet();
    }
}
