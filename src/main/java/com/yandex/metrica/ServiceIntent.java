/*
 * Builds the explicit intent that binds to or starts MetricaService in this app.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.Intent;

final class ServiceIntent {

    static Intent create(Context context) {
        return new Intent(context, MetricaService.class);
    }
}
