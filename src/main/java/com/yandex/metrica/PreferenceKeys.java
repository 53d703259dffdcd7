/*
 * Builds per-app preference keys by adding the token to the enum name. For example, KEY_SESSION_ID
 * with token "abc" gives "KEY_SESSION_ID_abc". Session keys live in the
 * "metrica_sessionpreferences" file.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;

final class PreferenceKeys {

    enum Session {
        KEY_SESSION_INIT_TIME, KEY_SESSION_ALIVE_TIME, KEY_SESSION_ID, KEY_SESSION_COUNTER, KEY_SESSION_SLEEP_START;

        String forToken(String token) {
            return name() + "_" + token;
        }

        static SharedPreferences preferences(Context context) {
            return Preferences.get(context, "_sessionpreferences");
        }
    }

    enum Startup {
        KEY_STARTUP_UUID;

        String forToken(String token) {
            return name() + "_" + token;
        }
    }
}
