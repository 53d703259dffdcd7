package com.quavania.pluginsystem.flurrycomponent;

public final class R
{
	public static final class string
	{
		public static final int flurry_app_id = 2130968580;
		public static final int flurry_app_id_debug = 2130968581;
		public static final int is_flurry_debug_mode = 2130968582;
	}
}
