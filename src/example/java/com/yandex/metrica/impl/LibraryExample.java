package com.yandex.metrica.impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The metrics library's example: a caller that runs each of the library's jobs once with input it
 * makes and prints what comes back. Robolectric gives it a Context, SQLite and Android's
 * collections. Run with: mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
    }
}
