package com.zalvovan.channelconnect;

public final class R {

    public static final class attr {
        public static final int adSize = 2130772001;
        public static final int adSizes = 2130772002;
        public static final int adUnitId = 2130772003;
        public static final int buttonSize = 2130772189;
        public static final int circleCrop = 2130772165;
        public static final int colorScheme = 2130772190;
        public static final int imageAspectRatio = 2130772164;
        public static final int imageAspectRatioAdjust = 2130772163;
        public static final int scopeUris = 2130772191;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131427442;
        public static final int common_google_signin_btn_text_dark_default = 2131427329;
        public static final int common_google_signin_btn_text_dark_disabled = 2131427330;
        public static final int common_google_signin_btn_text_dark_focused = 2131427331;
        public static final int common_google_signin_btn_text_dark_pressed = 2131427332;
        public static final int common_google_signin_btn_text_light = 2131427443;
        public static final int common_google_signin_btn_text_light_default = 2131427333;
        public static final int common_google_signin_btn_text_light_disabled = 2131427334;
        public static final int common_google_signin_btn_text_light_focused = 2131427335;
        public static final int common_google_signin_btn_text_light_pressed = 2131427336;
    }

    public static final class dimen {
        public static final int nm_channel_connect_controller_height = 2131230841;
        public static final int nm_channel_connect_dimmed_gnb_button_height = 2131230842;
        public static final int nm_channel_connect_dimmed_gnb_button_width = 2131230843;
        public static final int nm_channel_connect_dimmed_gnb_height = 2131230844;
        public static final int nm_channel_connect_gnb_button_height = 2131230845;
        public static final int nm_channel_connect_gnb_button_width = 2131230846;
        public static final int nm_channel_connect_gnb_height = 2131230847;
        public static final int nm_channel_connect_progressbar_height = 2131230848;
        public static final int uiview_gnb_height = 2131230926;
        public static final int uiview_gnb_left_button_width = 2131230927;
        public static final int uiview_gnb_right_button_width = 2131230928;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837616;
        public static final int common_google_signin_btn_icon_dark = 2130837617;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837618;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837619;
        public static final int common_google_signin_btn_icon_light = 2130837622;
        public static final int common_google_signin_btn_icon_light_focused = 2130837623;
        public static final int common_google_signin_btn_icon_light_normal = 2130837624;
        public static final int common_google_signin_btn_text_dark = 2130837626;
        public static final int common_google_signin_btn_text_dark_focused = 2130837627;
        public static final int common_google_signin_btn_text_dark_normal = 2130837628;
        public static final int common_google_signin_btn_text_light = 2130837631;
        public static final int common_google_signin_btn_text_light_focused = 2130837632;
        public static final int common_google_signin_btn_text_light_normal = 2130837633;
        public static final int ic_plusone_medium_off_client = 2130837637;
        public static final int ic_plusone_small_off_client = 2130837638;
        public static final int ic_plusone_standard_off_client = 2130837639;
        public static final int ic_plusone_tall_off_client = 2130837640;
        public static final int nm_channel_connect_back_button = 2130837662;
        public static final int nm_channel_connect_back_button_disabled = 2130837663;
        public static final int nm_channel_connect_back_button_drawable = 2130837664;
        public static final int nm_channel_connect_back_button_enabled = 2130837665;
        public static final int nm_channel_connect_browser_button_disabled = 2130837666;
        public static final int nm_channel_connect_browser_button_drawable = 2130837667;
        public static final int nm_channel_connect_browser_button_enabled = 2130837668;
        public static final int nm_channel_connect_checkbox = 2130837669;
        public static final int nm_channel_connect_checkbox_checked = 2130837670;
        public static final int nm_channel_connect_checkbox_drawable = 2130837671;
        public static final int nm_channel_connect_close_button = 2130837672;
        public static final int nm_channel_connect_dimmed_back_button = 2130837673;
        public static final int nm_channel_connect_do_not_show_today = 2130837674;
        public static final int nm_channel_connect_forward_button_disabled = 2130837675;
        public static final int nm_channel_connect_forward_button_drawable = 2130837676;
        public static final int nm_channel_connect_forward_button_enabled = 2130837677;
        public static final int nm_channel_connect_progressbar = 2130837678;
        public static final int nm_channel_connect_refresh_button_disabled = 2130837679;
        public static final int nm_channel_connect_refresh_button_drawable = 2130837680;
        public static final int nm_channel_connect_refresh_button_enabled = 2130837681;
        public static final int nm_channel_connect_round_rect = 2130837682;
        public static final int nm_channel_connect_share_button_disabled = 2130837683;
        public static final int nm_channel_connect_share_button_drawable = 2130837684;
        public static final int nm_channel_connect_share_button_enabled = 2130837685;
        public static final int nm_channel_connect_stop_button_disabled = 2130837686;
        public static final int nm_channel_connect_stop_button_drawable = 2130837687;
        public static final int nm_channel_connect_stop_button_enabled = 2130837688;
        public static final int nm_dialog_background = 2130837769;
        public static final int nm_dialog_left_button = 2130837770;
        public static final int nm_dialog_right_button = 2130837771;
        public static final int nm_network_error_character = 2130837864;
        public static final int nm_progress = 2130837892;
        public static final int nm_promotion_checkbox = 2130837893;
        public static final int nm_promotion_checkbox_checked = 2130837894;
        public static final int nm_promotion_checkbox_drawable = 2130837895;
        public static final int nm_promotion_close_button = 2130837896;
        public static final int nm_promotion_close_button_drawable = 2130837897;
        public static final int nm_promotion_close_button_pressed = 2130837898;
        public static final int nm_promotion_progressbar = 2130837899;
        public static final int nm_promotion_progressbar_1 = 2130837900;
        public static final int nm_promotion_progressbar_2 = 2130837901;
        public static final int nm_promotion_progressbar_3 = 2130837902;
        public static final int nm_promotion_progressbar_4 = 2130837903;
        public static final int nm_promotion_title_background = 2130837904;
    }

    public static final class id {
        public static final int adjust_height = 2131492903;
        public static final int adjust_width = 2131492904;
        public static final int auto = 2131492913;
        public static final int dark = 2131492914;
        public static final int dialog_left_button = 2131493045;
        public static final int dialog_message_text = 2131493044;
        public static final int dialog_right_button = 2131493046;
        public static final int icon_only = 2131492910;
        public static final int light = 2131492915;
        public static final int nm_channel_connect_backpressed = 2131493011;
        public static final int nm_channel_connect_browser = 2131493015;
        public static final int nm_channel_connect_checkbox = 2131493021;
        public static final int nm_channel_connect_close = 2131493023;
        public static final int nm_channel_connect_controller = 2131493010;
        public static final int nm_channel_connect_dimmed_stroke_view = 2131493019;
        public static final int nm_channel_connect_error_layout = 2131493017;
        public static final int nm_channel_connect_floating_back = 2131493009;
        public static final int nm_channel_connect_forward = 2131493012;
        public static final int nm_channel_connect_frame = 2131493004;
        public static final int nm_channel_connect_not_show_today = 2131493020;
        public static final int nm_channel_connect_progressbar = 2131493018;
        public static final int nm_channel_connect_refresh = 2131493013;
        public static final int nm_channel_connect_share = 2131493016;
        public static final int nm_channel_connect_stop = 2131493014;
        public static final int nm_channel_connect_textview = 2131493022;
        public static final int nm_channel_connect_title = 2131493006;
        public static final int nm_channel_connect_title_stroke_view = 2131493007;
        public static final int nm_channel_connect_titlebar = 2131493005;
        public static final int nm_channel_connect_webview = 2131493008;
        public static final int nm_promotion_bottom_layout = 2131493226;
        public static final int nm_promotion_checkbox = 2131493227;
        public static final int nm_promotion_closebutton = 2131493229;
        public static final int nm_promotion_error_layout = 2131493221;
        public static final int nm_promotion_framelayout = 2131493222;
        public static final int nm_promotion_imageview_layout = 2131493224;
        public static final int nm_promotion_layout = 2131493220;
        public static final int nm_promotion_link_webview_framelayout = 2131493225;
        public static final int nm_promotion_loading = 2131493230;
        public static final int nm_promotion_scrollview = 2131493223;
        public static final int nm_promotion_textview = 2131493228;
        public static final int nm_push_content = 2131493235;
        public static final int nm_push_content_image = 2131493237;
        public static final int nm_push_content_layout = 2131493233;
        public static final int nm_push_custom_notification = 2131493231;
        public static final int nm_push_icon_image = 2131493232;
        public static final int nm_push_time = 2131493236;
        public static final int nm_push_title = 2131493234;
        public static final int none = 2131492884;
        public static final int standard = 2131492911;
        public static final int wide = 2131492912;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131558403;
    }

    public static final class layout {
        public static final int nm_channel_connect_dimmed_view = 2130968616;
        public static final int nm_channel_connect_view = 2130968617;
        public static final int nm_confirm_dialog_no_titlebar = 2130968620;
        public static final int nm_network_error = 2130968635;
        public static final int nm_promotion_view = 2130968640;
        public static final int nm_push_custom_notification_folded_view = 2130968641;
        public static final int nm_push_custom_notification_unfolded_image_view = 2130968642;
        public static final int nm_push_custom_notification_unfolded_text_view = 2130968643;
    }

    public static final class string {
        public static final int auth_channel_1 = 2131165341;
        public static final int auth_channel_12 = 2131165342;
        public static final int auth_channel_20 = 2131165343;
        public static final int auth_channel_5 = 2131165344;
        public static final int auth_error_1 = 2131165259;
        public static final int auth_error_2 = 2131165260;
        public static final int auth_error_3 = 2131165261;
        public static final int auth_msg_5 = 2131165262;
        public static final int auth_msg_8 = 2131165263;
        public static final int auth_msg_9 = 2131165264;
        public static final int common_google_play_services_enable_button = 2131165226;
        public static final int common_google_play_services_enable_text = 2131165227;
        public static final int common_google_play_services_enable_title = 2131165228;
        public static final int common_google_play_services_install_button = 2131165229;
        public static final int common_google_play_services_install_title = 2131165231;
        public static final int common_google_play_services_notification_ticker = 2131165233;
        public static final int common_google_play_services_unknown_issue = 2131165234;
        public static final int common_google_play_services_unsupported_text = 2131165235;
        public static final int common_google_play_services_update_button = 2131165236;
        public static final int common_google_play_services_update_text = 2131165237;
        public static final int common_google_play_services_update_title = 2131165238;
        public static final int common_google_play_services_updating_text = 2131165239;
        public static final int common_google_play_services_wear_update_text = 2131165240;
        public static final int common_open_on_phone = 2131165241;
        public static final int common_signin_button_text = 2131165242;
        public static final int common_signin_button_text_long = 2131165243;
        public static final int nm_account_permission_denied = 2131165319;
        public static final int nm_account_permission_rationale = 2131165320;
        public static final int nm_channel_connect_confirm = 2131165265;
        public static final int nm_channel_connect_not_show_today = 2131165266;
        public static final int nm_channel_connect_unexpected_error = 2131165267;
        public static final int nm_failed_to_purchase = 2131165283;
        public static final int nm_promotion_not_show_today = 2131165301;
        public static final int nm_promotion_unexpected_error = 2131165302;
        public static final int nm_uiview_download_game_cancle = 2131165307;
        public static final int nm_uiview_download_game_confirm = 2131165308;
        public static final int nm_uiview_download_game_desc = 2131165309;
        public static final int nm_uiview_network_error = 2131165310;
        public static final int nm_uiview_ok = 2131165311;
        public static final int nm_uiview_start_game_cancle = 2131165312;
        public static final int nm_uiview_start_game_confirm = 2131165313;
        public static final int nm_uiview_start_game_desc = 2131165314;
        public static final int push_close = 2131165317;
        public static final int push_run = 2131165318;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131296559;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
