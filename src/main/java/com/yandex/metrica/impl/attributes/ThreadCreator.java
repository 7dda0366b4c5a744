/*
 * Builds unstarted threads named from a base plus a number taken from one static counter shared by
 * all callers, so successive calls give names such as Worker-1, then Worker-2.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicInteger;

public class ThreadCreator {
    private static final AtomicInteger threadNumber = new AtomicInteger();

    /**
     * The thread is not started.
     */
    @NonNull
    public static Thread createThread(@NonNull String name, @NonNull Runnable runnable) {
        return new Thread(runnable, threadName(name));
    }

    @NonNull
    public static String threadName(@NonNull String base) {
        // incrementAndGet is atomic, so concurrent callers get different numbers.
        return base + "-" + threadNumber.incrementAndGet();
    }
}
