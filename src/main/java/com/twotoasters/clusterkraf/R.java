package com.twotoasters.clusterkraf;

public final class R {
    public static final class attr {
        public static final int adSize = 0x7f01000a;
        public static final int adUnitId = 0x7f01000c;
        public static final int cameraBearing = 0x7f01001a;
        public static final int cameraTargetLat = 0x7f01001b;
        public static final int cameraTargetLng = 0x7f01001c;
        public static final int cameraTilt = 0x7f01001d;
        public static final int cameraZoom = 0x7f01001e;
        public static final int mapType = 0x7f010019;
        public static final int uiCompass = 0x7f01001f;
        public static final int uiRotateGestures = 0x7f010020;
        public static final int uiScrollGestures = 0x7f010021;
        public static final int uiTiltGestures = 0x7f010022;
        public static final int uiZoomControls = 0x7f010023;
        public static final int uiZoomGestures = 0x7f010024;
        public static final int useViewLifecycle = 0x7f010025;
        public static final int zOrderOnTop = 0x7f010026;
    }
    public static final class color {
        public static final int common_action_bar_splitter = 0x7f070010;
        public static final int common_signin_btn_dark_text_default = 0x7f070011;
        public static final int common_signin_btn_dark_text_disabled = 0x7f070012;
        public static final int common_signin_btn_dark_text_focused = 0x7f070013;
        public static final int common_signin_btn_dark_text_pressed = 0x7f070014;
        public static final int common_signin_btn_default_background = 0x7f070015;
        public static final int common_signin_btn_light_text_default = 0x7f070016;
        public static final int common_signin_btn_light_text_disabled = 0x7f070017;
        public static final int common_signin_btn_light_text_focused = 0x7f070018;
        public static final int common_signin_btn_light_text_pressed = 0x7f070019;
        public static final int common_signin_btn_text_dark = 0x7f070045;
        public static final int common_signin_btn_text_light = 0x7f070046;
    }
    public static final class drawable {
        public static final int common_signin_btn_icon_dark = 0x7f0200af;
        public static final int common_signin_btn_icon_disabled_dark = 0x7f0200b0;
        public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f0200b1;
        public static final int common_signin_btn_icon_disabled_focus_light = 0x7f0200b2;
        public static final int common_signin_btn_icon_disabled_light = 0x7f0200b3;
        public static final int common_signin_btn_icon_focus_dark = 0x7f0200b4;
        public static final int common_signin_btn_icon_focus_light = 0x7f0200b5;
        public static final int common_signin_btn_icon_light = 0x7f0200b6;
        public static final int common_signin_btn_icon_normal_dark = 0x7f0200b7;
        public static final int common_signin_btn_icon_normal_light = 0x7f0200b8;
        public static final int common_signin_btn_icon_pressed_dark = 0x7f0200b9;
        public static final int common_signin_btn_icon_pressed_light = 0x7f0200ba;
        public static final int common_signin_btn_text_dark = 0x7f0200bb;
        public static final int common_signin_btn_text_disabled_dark = 0x7f0200bc;
        public static final int common_signin_btn_text_disabled_focus_dark = 0x7f0200bd;
        public static final int common_signin_btn_text_disabled_focus_light = 0x7f0200be;
        public static final int common_signin_btn_text_disabled_light = 0x7f0200bf;
        public static final int common_signin_btn_text_focus_dark = 0x7f0200c0;
        public static final int common_signin_btn_text_focus_light = 0x7f0200c1;
        public static final int common_signin_btn_text_light = 0x7f0200c2;
        public static final int common_signin_btn_text_normal_dark = 0x7f0200c3;
        public static final int common_signin_btn_text_normal_light = 0x7f0200c4;
        public static final int common_signin_btn_text_pressed_dark = 0x7f0200c5;
        public static final int common_signin_btn_text_pressed_light = 0x7f0200c6;
        public static final int ic_launcher = 0x7f0200df;
        public static final int ic_plusone_medium_off_client = 0x7f0200e0;
        public static final int ic_plusone_small_off_client = 0x7f0200e1;
        public static final int ic_plusone_standard_off_client = 0x7f0200e2;
        public static final int ic_plusone_tall_off_client = 0x7f0200e3;
    }
    public static final class id {
        public static final int hybrid = 0x7f080004;
        public static final int none = 0x7f080000;
        public static final int normal = 0x7f080001;
        public static final int satellite = 0x7f080002;
        public static final int terrain = 0x7f080003;
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f0a0007;
    }
    public static final class string {
        public static final int app_name = 0x7f0b001b;
        public static final int auth_client_needs_enabling_title = 0x7f0b00ce;
        public static final int auth_client_needs_installation_title = 0x7f0b00cf;
        public static final int auth_client_needs_update_title = 0x7f0b00d0;
        public static final int auth_client_play_services_err_notification_msg = 0x7f0b00d1;
        public static final int auth_client_requested_by_msg = 0x7f0b00d2;
        public static final int auth_client_using_bad_version_title = 0x7f0b00d3;
        public static final int common_google_play_services_enable_button = 0x7f0b003a;
        public static final int common_google_play_services_enable_text = 0x7f0b003b;
        public static final int common_google_play_services_enable_title = 0x7f0b003c;
        public static final int common_google_play_services_install_button = 0x7f0b003e;
        public static final int common_google_play_services_install_text_phone = 0x7f0b003f;
        public static final int common_google_play_services_install_text_tablet = 0x7f0b0040;
        public static final int common_google_play_services_install_title = 0x7f0b0041;
        public static final int common_google_play_services_invalid_account_text = 0x7f0b0042;
        public static final int common_google_play_services_invalid_account_title = 0x7f0b0043;
        public static final int common_google_play_services_network_error_text = 0x7f0b0045;
        public static final int common_google_play_services_network_error_title = 0x7f0b0046;
        public static final int common_google_play_services_unknown_issue = 0x7f0b004a;
        public static final int common_google_play_services_unsupported_date_text = 0x7f0b004b;
        public static final int common_google_play_services_unsupported_text = 0x7f0b004c;
        public static final int common_google_play_services_unsupported_title = 0x7f0b004d;
        public static final int common_google_play_services_update_button = 0x7f0b004e;
        public static final int common_google_play_services_update_text = 0x7f0b004f;
        public static final int common_google_play_services_update_title = 0x7f0b0050;
        public static final int common_signin_button_text = 0x7f0b0051;
        public static final int common_signin_button_text_long = 0x7f0b0052;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0c0000;
        public static final int AppTheme = 0x7f0c0001;
    }
    public static final class styleable {
        public static final int[] AdsAttrs = { 0x7f01000a, 0x7f01000b, 0x7f01000c };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] MapAttrs = { 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026 };
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
    }
}
