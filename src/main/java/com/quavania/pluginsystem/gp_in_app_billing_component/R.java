package com.quavania.pluginsystem.gp_in_app_billing_component;

public final class R {
    public static final class string {
        public static final int base64=0x7f040008;
        public static final int gp_debug_build=0x7f040009;
    }
}
