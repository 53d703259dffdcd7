package com.yandex.metrica;

final class ai {

    static boolean a(String s) {
        return s == null || s.length() == 0;
    }
}
