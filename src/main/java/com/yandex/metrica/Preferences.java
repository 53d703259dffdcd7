package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All library preference files share the "metrica" prefix and are private.
 */
final class Preferences {

    // The library's preference file named by the suffix, e.g. "metrica_initpreferences".
    static SharedPreferences get(Context context, String suffix) {
        return context.getSharedPreferences("metrica" + suffix, Context.MODE_PRIVATE);
    }
}
