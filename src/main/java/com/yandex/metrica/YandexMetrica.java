/*
 * Holds only the library's API level, which getLibraryApiLevel returns; the private constructor
 * prevents instances.
 */
package com.yandex.metrica;

public final class YandexMetrica {

    private static final int LIBRARY_API_LEVEL = 3;

    private YandexMetrica() {
    }

    public static int getLibraryApiLevel() {
        return LIBRARY_API_LEVEL;
    }
}
