package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;

final class ag {

    enum a {
        KEY_SESSION_INIT_TIME, KEY_SESSION_ALIVE_TIME, KEY_SESSION_ID, KEY_SESSION_COUNTER, KEY_SESSION_SLEEP_START;

        String a(String token) {
            return name() + "_" + token;
        }

        static SharedPreferences a(Context context) {
            return aa.a(context, "_sessionpreferences");
        }
    }

    enum b {
        KEY_STARTUP_UUID;

        String a(String token) {
            return name() + "_" + token;
        }
    }
}
