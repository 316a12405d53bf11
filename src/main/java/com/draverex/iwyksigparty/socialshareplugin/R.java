package com.draverex.iwyksigparty.socialshareplugin;

/**
 * <p>
 * Resource IDs for the plugin, declared by hand.
 * </p><p>
 * Make sure there are resources with the following IDs.
 * </p>
 */
public final class R 
{
	public static final class attr 
	{ 
	}

	public static final class drawable 
	{
		public static final int app_banner = 0x7f020000;
		public static final int app_icon = 0x7f020001; 
	}

	public static final class string 
	{		
		public static final int app_name = 0x7f040000;
	}

	public static final class style 
	{ 
		public static final int Theme_Transparent = 0x7f030000;
		public static final int UnityThemeSelector = 0x7f030001;
	}
}
