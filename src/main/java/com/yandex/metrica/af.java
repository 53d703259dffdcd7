package com.yandex.metrica;

import android.content.Context;
import android.content.Intent;

final class af {

    static Intent a(Context context) {
        return new Intent(context, MetricaService.class);
    }
}
