package com.synoza.appdialog;

/*
 * 常量
 */

public final class R {
    private R() {}

    public static final class animator {
        private animator() {}

        public static int bottom_in = 0x7f020000;
        public static int fade_in = 0x7f020006;
        public static int fade_out = 0x7f020007;
        public static int left_out = 0x7f02000e;
        public static int right_in = 0x7f02002c;
        public static int top_out = 0x7f02002d;
    }

    public static final class attr {
        private attr() {}
        public static int metaButtonBarButtonStyle = 0x7f030393;
        public static int metaButtonBarStyle = 0x7f030394;
    }

    public static final class color {
        private color() {}

        public static int black_overlay = 0x7f050021;
        public static int colorAccent = 0x7f050030;
        public static int colorPrimary = 0x7f050031;
        public static int colorPrimaryDark = 0x7f050032;
        public static int disable = 0x7f050068;
        public static int gray_dark = 0x7f05006d;
        public static int gray_hell = 0x7f05006e;
        public static int toast = 0x7f0503d0;
        public static int toast_text = 0x7f0503d1;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 0x7f060051;
        public static int activity_vertical_margin = 0x7f060052;
    }

    public static final class drawable {
        private drawable() {}
        public static int animround_log = 0x7f070077;
        public static int appdialog_logo = 0x7f070078;
        public static int appdialog_logo1 = 0x7f070079;
        public static int appdialog_logo2 = 0x7f07007a;
        public static int appdialog_logo3 = 0x7f07007b;
        public static int appdialog_logo4 = 0x7f07007c;
        public static int appdialog_logo5 = 0x7f07007d;
        public static int appdialog_logo6 = 0x7f07007e;
        public static int appdialog_logo7 = 0x7f07007f;
        public static int appdialog_logo8 = 0x7f070080;
        public static int bbuton_rounded = 0x7f070083;
        public static int close = 0x7f07008c;
        public static int dialog_toast = 0x7f0700a5;
        public static int ic_action_home = 0x7f0700a8;
        public static int ic_keyboard_arrow_left_white_24dp = 0x7f0700b5;
        public static int ic_keyboard_arrow_right_white_24dp = 0x7f0700b6;
        public static int ic_launcher_circle = 0x7f0700b8;
        public static int ic_launcher_circle_lollipop = 0x7f0700b9;
        public static int ic_launcher_square = 0x7f0700ba;
        public static int ic_menu_manage = 0x7f0700be;
        public static int ic_menu_revert = 0x7f0700bf;
        public static int ic_menu_rotate = 0x7f0700c0;
        public static int ic_noti_circle_lollipop = 0x7f0700c6;
        public static int ic_sysbar_quicksettings = 0x7f0700c8;
        public static int perm_group_sync_settings = 0x7f07014d;
        public static int progressbar_color = 0x7f07014e;
        public static int share = 0x7f07014f;
        public static int title_border = 0x7f070151;
        public static int trigger_circle = 0x7f070154;
    }

    public static final class id {
        private id() {}
        public static int action_back = 0x7f080035;
        public static int action_config = 0x7f08003d;
        public static int action_exit = 0x7f080041;
        public static int action_forward = 0x7f080042;
        public static int action_gcm_setting = 0x7f080043;
        public static int action_home = 0x7f080044;
        public static int action_reset = 0x7f08004b;
        public static int action_share = 0x7f08004c;
        public static int action_update = 0x7f08004e;
        public static int activity_main = 0x7f080051;
        public static int activity_main_view = 0x7f080052;
        public static int activity_main_wrapper = 0x7f080053;
        public static int app_name = 0x7f080061;
        public static int btnClose = 0x7f080079;
        public static int demo_setting_appid = 0x7f0800aa;
        public static int democancelButton = 0x7f0800ab;
        public static int demosaveButton = 0x7f0800ac;
        public static int download_icon = 0x7f0800bc;
        public static int gcm_msg_on = 0x7f0800ed;
        public static int gcm_title = 0x7f0800ee;
        public static int imageProgressBar = 0x7f080109;
        public static int imageView = 0x7f08010a;
        public static int imageViewLayout = 0x7f08010b;
        public static int image_capture_button = 0x7f08010c;
        public static int info = 0x7f080111;
        public static int info2 = 0x7f080112;
        public static int linear_menu = 0x7f080122;
        public static int loadingSpinner = 0x7f080125;
        public static int menu_gcm = 0x7f080142;
        public static int menu_reset = 0x7f080143;
        public static int menu_setting = 0x7f080144;
        public static int menu_update = 0x7f080145;
        public static int menu_view = 0x7f080146;
        public static int negativeButton = 0x7f080176;
        public static int notifi_downLoadProgress = 0x7f08017f;
        public static int positiveButton = 0x7f0801aa;
        public static int previewView = 0x7f0801ad;
        public static int progressBar = 0x7f0801ae;
        public static int progressPercent = 0x7f0801af;
        public static int separator = 0x7f0801d6;
        public static int setting_title = 0x7f0801d7;
        public static int splash_logo = 0x7f0801e9;
        public static int splash_logo_container = 0x7f0801ea;
        public static int splashscreen = 0x7f0801eb;
        public static int splashscreenBackground = 0x7f0801ec;
        public static int textView = 0x7f08021b;
        public static int textView2 = 0x7f08021c;
        public static int title = 0x7f080227;
        public static int toast_title = 0x7f08022a;
        public static int vertical_centerline = 0x7f080241;
    }

    public static final class layout {
        private layout() {}
        public static int activity_browser_view = 0x7f0b001c;
        public static int activity_browser_view_bottom = 0x7f0b001d;
        public static int activity_camera = 0x7f0b001e;
        public static int activity_image_view = 0x7f0b001f;
        public static int activity_main_view = 0x7f0b0020;
        public static int activity_qr = 0x7f0b0021;
        public static int activity_reset = 0x7f0b0022;
        public static int activity_restart_web_view = 0x7f0b0023;
        public static int activity_splash_screen = 0x7f0b0024;
        public static int activity_web_view = 0x7f0b0025;
        public static int demo_gcm_setting = 0x7f0b0027;
        public static int demo_setting_dialog = 0x7f0b0028;
        public static int dialog_toast = 0x7f0b0038;
        public static int download_noti = 0x7f0b0039;
        public static int menu_view = 0x7f0b0055;
        public static int softupdate_progress = 0x7f0b0088;
        public static int timepicker_caption = 0x7f0b008a;
    }

    public static final class menu {
        private menu() {}
        public static int menu_main = 0x7f0d0000;
        public static int menu_main_demo = 0x7f0d0001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_square = 0x7f0e0000;
        public static int icon = 0x7f0e0001;
        public static int noti_icon = 0x7f0e0002;
    }

    public static final class string {
        private string() {}
        public static int OK_btn = 0x7f110000;
        public static int action_back = 0x7f11001c;
        public static int action_forward = 0x7f11001d;
        public static int app_crashed = 0x7f11001f;
        public static int app_incompatible = 0x7f110020;
        public static int app_name = 0x7f110021;
        public static int app_nospace = 0x7f110022;
        public static int app_startup = 0x7f110023;
        public static int back_exit = 0x7f110025;
        public static int cancel_btn = 0x7f110038;
        public static int clear_field = 0x7f11003c;
        public static int config_code = 0x7f110056;
        public static int config_menuitem = 0x7f110057;
        public static int config_title = 0x7f110058;
        public static int connect_server = 0x7f110059;
        public static int copy_asset_files = 0x7f11005a;
        public static int default_web_client_id = 0x7f11005b;
        public static int demo_setting_appid_changed = 0x7f11005c;
        public static int demo_setting_appid_nochanged = 0x7f11005d;
        public static int demo_setting_button = 0x7f11005e;
        public static int download_in_background = 0x7f11005f;
        public static int download_toast_bt_n = 0x7f110060;
        public static int download_toast_info = 0x7f110061;
        public static int downlod_not_complete = 0x7f110062;
        public static int fcm_not_available = 0x7f110072;
        public static int file_not_found = 0x7f110073;
        public static int file_open_error = 0x7f110074;
        public static int filechooser_error = 0x7f110075;
        public static int filechooser_size_error_big = 0x7f110076;
        public static int filechooser_size_error_hint = 0x7f110077;
        public static int filechooser_size_error_zero = 0x7f110078;
        public static int firebase_database_url = 0x7f110079;
        public static int gcm_defaultSenderId = 0x7f11007a;
        public static int gcm_menuitem = 0x7f11007b;
        public static int gcm_message = 0x7f11007c;
        public static int gcm_message_active = 0x7f11007d;
        public static int gcm_message_deactive = 0x7f11007e;
        public static int gcmgetMessage = 0x7f11007f;
        public static int google_api_key = 0x7f110080;
        public static int google_app_id = 0x7f110081;
        public static int google_crash_reporting_api_key = 0x7f110082;
        public static int google_storage_bucket = 0x7f110083;
        public static int install_finish = 0x7f110086;
        public static int js_title_error = 0x7f110088;
        public static int js_title_message = 0x7f110089;
        public static int js_title_success = 0x7f11008a;
        public static int js_title_warn = 0x7f11008b;
        public static int later_btn = 0x7f11008c;
        public static int location_permission_rationale = 0x7f11008d;
        public static int me = 0x7f1100bc;
        public static int minor_error = 0x7f1100bd;
        public static int missed_notification = 0x7f1100be;
        public static int need_filechooser_permissions = 0x7f110109;
        public static int no_app_for_file = 0x7f11010a;
        public static int no_internet = 0x7f11010b;
        public static int no_permission = 0x7f11010c;
        public static int noneed_update = 0x7f11010d;
        public static int not_enough_space_on_device = 0x7f11010e;
        public static int one_moment = 0x7f11010f;
        public static int page_not_found = 0x7f110110;
        public static int permission_rationale = 0x7f110116;
        public static int prepare_install = 0x7f110117;
        public static int proceed_btn = 0x7f110118;
        public static int project_id = 0x7f110119;
        public static int qr_mismatch = 0x7f11011a;
        public static int qr_not_native = 0x7f11011b;
        public static int read = 0x7f11011c;
        public static int recording_permission_rationale = 0x7f11011d;
        public static int reduced_security_notice = 0x7f11011e;
        public static int reply = 0x7f11011f;
        public static int reset = 0x7f110120;
        public static int reset_menuitem = 0x7f110121;
        public static int send_failed = 0x7f110126;
        public static int send_not_possible = 0x7f110127;
        public static int share_using = 0x7f110128;
        public static int sms_failure = 0x7f11012b;
        public static int sms_success = 0x7f11012c;
        public static int socket_error = 0x7f11012d;
        public static int sync_file = 0x7f11012f;
        public static int sync_file_progress = 0x7f110130;
        public static int sync_file_success = 0x7f110131;
        public static int sync_in_background = 0x7f110132;
        public static int sync_in_progress = 0x7f110133;
        public static int task_cancel = 0x7f110134;
        public static int timepicker_title = 0x7f110135;
        public static int title_info = 0x7f110136;
        public static int uninstall_info = 0x7f110137;
        public static int update_title = 0x7f110138;
        public static int update_warning = 0x7f110139;
        public static int versioncheck_dialog_info = 0x7f11013a;
        public static int versioncheck_dialog_title = 0x7f11013b;
        public static int versioncheck_error = 0x7f11013c;
        public static int warning_title = 0x7f11013d;
        public static int yes_btn = 0x7f11013e;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f12000b;
        public static int BrowserTheme = 0x7f12012c;
        public static int ClockTimePicker = 0x7f120130;
        public static int LibAppTheme = 0x7f120131;
        public static int SpinnerTimePicker = 0x7f1201ff;
        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 0x7f1202b0;
        public static int Theme_Transparent = 0x7f12035c;
        public static int dialog = 0x7f1205f6;
        public static int myAlertDialogStyle = 0x7f1205f7;
        public static int myFilePickerDialogStyle = 0x7f1205f8;
    }

    public static final class styleable {
        private styleable() {}
        public static int[] ButtonBarContainerTheme = { 0x7f030393, 0x7f030394 };
        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f140000;
        public static int locale_config = 0x7f140001;
        public static int updatelog = 0x7f140007;
    }
}
