package com.example.aalberts_app;

public final class R {
    private R() {}
    public static final class anim {
        public static int slide_in_left = 2130771993;
        public static int slide_in_right = 2130771994;
        public static int slide_out_left = 2130771995;
        public static int slide_out_right = 2130771996;
        private anim() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int blue = 2131034146;
        public static int button_ineo = 2131034153;
        public static int color_ineo_1 = 2131034158;
        public static int color_ineo_2 = 2131034159;
        public static int gray = 2131034179;
        public static int grayText = 2131034180;
        public static int ineo_dark_blue = 2131034183;
        public static int ineo_dark_blue_ = 2131034184;
        public static int ineo_dark_blue_hint = 2131034185;
        public static int purple_200 = 2131034208;
        public static int purple_500 = 2131034209;
        public static int purple_700 = 2131034210;
        public static int scan_square = 2131034213;
        public static int switch_track_color = 2131034224;
        public static int teal_200 = 2131034225;
        public static int teal_700 = 2131034226;
        public static int transparent = 2131034229;
        public static int white = 2131034232;
        private color() {}
    }

    public static final class drawable {
        public static int aalberts = 2131165185;
        public static int aalberts_logo = 2131165186;
        public static int action_button_shape = 2131165266;
        public static int banner_new = 2131165267;
        public static int camera = 2131165276;
        public static int edittext_background = 2131165296;
        public static int ic_launcher_background = 2131165305;
        public static int ic_launcher_foreground = 2131165306;
        public static int ic_torch_off = 2131165307;
        public static int ic_torch_on = 2131165308;
        public static int important_button_background = 2131165309;
        public static int menu = 2131165310;
        public static int popup_background = 2131165324;
        public static int return_back = 2131165325;
        public static int settings = 2131165326;
        public static int square_scan = 2131165327;
        public static int zoom_moins = 2131165331;
        public static int zoom_plus = 2131165332;
        private drawable() {}
    }

    public static final class id {
        public static int App_ID = 2131230721;
        public static int App_Name = 2131230722;
        public static int Asset_scanned = 2131230723;
        public static int Sn_scanned = 2131230733;
        public static int cameraPreview = 2131230825;
        public static int camera_button = 2131230826;
        public static int camera_button_asset = 2131230827;
        public static int camera_button_tracer = 2131230828;
        public static int checkAsset = 2131230836;
        public static int checkTracer = 2131230837;
        public static int checkTracerVisible = 2131230838;
        public static int clearLogs = 2131230842;
        public static int displayed = 2131230871;
        public static int downloadLogs = 2131230872;
        public static int extendLogs = 2131230890;
        public static int frameCameraPreview = 2131230901;
        public static int infos = 2131230926;
        public static int layoutAsset = 2131230934;
        public static int layoutTracer = 2131230935;
        public static int logo_client = 2131230944;
        public static int logo_ineo_sense = 2131230945;
        public static int main_page = 2131230946;
        public static int menuApp = 2131230949;
        public static int pairing = 2131230969;
        public static int scanback = 2131230991;
        public static int server_status_banner = 2131231007;
        public static int settings = 2131231008;
        public static int shareLogs = 2131231009;
        public static int statut_asset = 2131231036;
        public static int statut_tracer = 2131231037;
        public static int text = 2131231056;
        public static int toolbar = 2131231065;
        public static int torch = 2131231068;
        public static int unpairingAsset = 2131231074;
        public static int unpairingTracer = 2131231075;
        public static int zoomMoins = 2131231096;
        public static int zoomPlus = 2131231097;
        private id() {}
    }

    public static final class layout {
        public static int api_success = 2131427356;
        public static int main_page = 2131427360;
        public static int pairing = 2131427367;
        public static int popup_perso = 2131427368;
        public static int qr_layout = 2131427369;
        public static int settings = 2131427373;
        public static int status_asset = 2131427374;
        public static int status_tracer = 2131427375;
        public static int unpairing_asset = 2131427377;
        public static int unpairing_tracer = 2131427378;
        private layout() {}
    }

    public static final class menu {
        public static int app_menu = 2131492864;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int app_version = 2131689501;
        public static int clear_logs = 2131689509;
        public static int clear_logs_text = 2131689510;
        public static int desappairerasset = 2131689534;
        public static int desappairertracer = 2131689535;
        public static int downloadLogs = 2131689536;
        public static int extended_logs = 2131689538;
        public static int main_page = 2131689606;
        public static int pairer = 2131689611;
        public static int settings = 2131689616;
        public static int shareLogs = 2131689617;
        public static int statut_asset = 2131689619;
        public static int statut_tracer = 2131689620;
        private string() {}
    }

    public static final class style {
        public static int CustomOverflowMenuStyle = 2131755169;
        public static int Theme_AALBERTS_app = 2131755256;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
        private xml() {}
    }
}
