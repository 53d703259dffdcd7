package com.yandex.metrica;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the install referrer that the store broadcasts (com.android.vending.INSTALL_REFERRER) and
 * hands it to the counter, which sends it once.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // A null or empty referrer extra is ignored.
        if (!Strings.isEmpty(referrer)) {
            // commit() writes before returning, so the referrer is stored before the counter gets
            // it.
            Preferences.get(context, "_referrerpreferences").edit().putString("PREF_KEY_REFERRER", referrer).commit();
            Counter.setReferrer(referrer);
        }
    }
}
