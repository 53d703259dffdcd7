package com.quavania.pluginsystem.yandexmetrica;

public final class R {
    public static final class string {
        public static final int before_end_session = 0x7f040002;
        public static final int is_metrica_debug_mode = 0x7f040003;
        public static final int metrica_app_id = 0x7f040000;
        public static final int metrica_app_id_debug = 0x7f040001;
    }
}
