/*
 * Treats null and zero-length strings alike as empty.
 */
package com.yandex.metrica;

final class Strings {

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
