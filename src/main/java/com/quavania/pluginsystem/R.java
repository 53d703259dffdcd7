package com.quavania.pluginsystem;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int aapp_icon=0x7f020000;
        public static final int app_icon=0x7f020001;
    }
    public static final class id {
        public static final int moregames_webview=0x7f050000;
    }
    public static final class layout {
        public static final int activity_base=0x7f030000;
        public static final int web=0x7f030001;
    }
    public static final class string {
        public static final int metrica_app_id=0x7f040000;
        public static final int metrica_app_id_debug=0x7f040001;
        public static final int is_metrica_debug_mode=0x7f040003;
        public static final int before_end_session=0x7f040002;
        public static final int flurry_app_id=0x7f040004;
        public static final int flurry_app_id_debug=0x7f040005;
        public static final int is_flurry_debug_mode=0x7f040006;
        public static final int more_games_link=0x7f040007;
        public static final int base64=0x7f040008;
		public static final int gp_debug_build=0x7f040009;
		public static final int app_name=0x7f04000a;
        public static final int hello_world=0x7f04000b;
        public static final int string_for_uility_package=0x7f04000c;
    }
}
