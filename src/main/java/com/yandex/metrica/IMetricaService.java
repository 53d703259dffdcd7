/*
 * Binder-side call that takes one event for MetricaService.
 */
package com.yandex.metrica;

import android.os.Bundle;

interface IMetricaService {

    void reportEvent(String name, int type, String value, Bundle configuration);
}
