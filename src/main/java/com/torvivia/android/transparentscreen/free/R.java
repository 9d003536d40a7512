package com.torvivia.android.transparentscreen.free;

public final class R {
	public static final class array {
		public static final int rotation=0x7f040000;
	}
	public static final class attr {
	}
	public static final class drawable {
		public static final int bg=0x7f020000;
		public static final int button_std=0x7f020001;
		public static final int button_std_normal=0x7f020002;
		public static final int button_std_pressed=0x7f020003;
		public static final int container_bg=0x7f020004;
		public static final int container_bg_alt=0x7f020005;
		public static final int front_icon_heart=0x7f020006;
		public static final int front_icon_resolution=0x7f020007;
		public static final int front_icon_rotation=0x7f020008;
		public static final int ic_home_icon_press=0x7f020009;
		public static final int ic_launcher=0x7f02000a;
		public static final int ic_stat_notify=0x7f02000b;
		public static final int ic_stat_notify_template=0x7f02000c;
		public static final int sel_bt_home_icon=0x7f02000d;
	}
	public static final class id {
		public static final int aboutscrollview=0x7f080000;
		public static final int adView=0x7f080002;
		public static final int imageView=0x7f080005;
		public static final int imageView1=0x7f080003;
		public static final int menu_about=0x7f080014;
		public static final int menu_reset_settings=0x7f080013;
		public static final int menu_share=0x7f080012;
		public static final int settings_auto_turn_off_checkbox=0x7f08000a;
		public static final int settings_auto_turn_on_checkbox=0x7f08000b;
		public static final int settings_transparency_level=0x7f080007;
		public static final int settings_transparency_value=0x7f080008;
		public static final int surfaceView=0x7f080006;
		public static final int toggle_button=0x7f080004;
		public static final int top_panel_gopro=0x7f080010;
		public static final int top_panel_gopro_text=0x7f080011;
		public static final int top_panel_resolution=0x7f08000c;
		public static final int top_panel_resolution_text=0x7f08000d;
		public static final int top_panel_rotation=0x7f08000e;
		public static final int top_panel_rotation_text=0x7f08000f;
		public static final int transparency_seekbar=0x7f080009;
		public static final int version=0x7f080001;
	}
	public static final class layout {
		public static final int about=0x7f030000;
		public static final int adview=0x7f030001;
		public static final int front=0x7f030002;
		public static final int overlay=0x7f030003;
		public static final int settings=0x7f030004;
		public static final int top_panel=0x7f030005;
	}
	public static final class menu {
		public static final int front=0x7f070000;
	}
	public static final class string {
		public static final int about_layout_authors=0x7f050018;
		public static final int about_layout_projecthome=0x7f050019;
		public static final int about_layout_version=0x7f050017;
		public static final int app_name=0x7f050000;
		public static final int app_name_pro=0x7f050001;
		public static final int camera_error=0x7f05001a;
		public static final int caption_more_apps=0x7f050008;
		public static final int caption_rate=0x7f050009;
		public static final int caption_settings_auto_turn_off=0x7f05000a;
		public static final int caption_settings_auto_turn_on=0x7f05000b;
		public static final int caption_transparency_level=0x7f050007;
		public static final int dialog_title_high_resolution=0x7f050004;
		public static final int dialog_title_set_resolution=0x7f050002;
		public static final int dialog_title_set_rotation=0x7f050003;
		public static final int menu_about=0x7f050016;
		public static final int menu_reset_settings=0x7f050015;
		public static final int menu_share=0x7f050014;
		public static final int menu_title_info=0x7f050013;
		public static final int menu_title_share=0x7f050012;
		public static final int message_high_resolution=0x7f05000e;
		public static final int message_market_not_installed=0x7f050010;
		public static final int message_pro_version_features=0x7f050011;
		public static final int message_share=0x7f05000f;
		public static final int notification_text=0x7f05000d;
		public static final int notification_title=0x7f05000c;
		public static final int turn_off=0x7f050006;
		public static final int turn_on=0x7f050005;
	}
	public static final class style {
		public static final int HomeIconButton=0x7f060000;
		public static final int SettingsText=0x7f060003;
		public static final int ToggleButtonText=0x7f060002;
		public static final int TopPanelText=0x7f060001;
	}
}
