package com.quadeno.app;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int APP_DEBUG = 2130968576;
        public static int APP_DOWNSC = 2130968577;
        public static int APP_FAKE_SUB = 2130968578;
        public static int APP_LAYER_SUB = 2130968579;
        public static int APP_SECURE = 2130968580;
        public static int APP_TEX_PREMULTIPLY = 2130968581;
        public static int APP_USE_DEPTH = 2130968582;
        public static int AUDIO_FOCUS = 2130968583;
        public static int largeheap = 2130968589;
    }

    public static final class color {
        private color() {}

        public static int ic_background = 2131034222;
        public static int osa_accentcolor = 2131034880;
        public static int osa_bodycolor = 2131034881;
        public static int osa_titlecolor = 2131034882;
    }

    public static final class drawable {
        private drawable() {}

        public static int filex = 2131165341;
        public static int folderx = 2131165342;
        public static int ic_error = 2131165354;
        public static int ic_exclamation = 2131165355;
        public static int ic_information = 2131165356;
        public static int ic_launcher = 2131165358;
        public static int ic_more_vert_black = 2131165362;
        public static int ic_more_vert_white = 2131165363;
        public static int ic_question = 2131165369;
        public static int ic_small_notif_001 = 2131165371;
        public static int icon_menu = 2131165372;
        public static int launcher = 2131165374;
        public static int linearbg = 2131165375;
        public static int list_selector = 2131165376;
        public static int menu = 2131165398;
        public static int rshape = 2131165450;
    }

    public static final class id {
        private id() {}

        public static int AgreementView = 2131230721;
        public static int LinearFile = 2131230726;
        public static int LinearMenu = 2131230727;
        public static int PasswordView = 2131230730;
        public static int PromptView = 2131230731;
        public static int TextView01 = 2131230739;
        public static int TextView02 = 2131230740;
        public static int agreecheck = 2131230798;
        public static int agreement = 2131230799;
        public static int checkBox1 = 2131230835;
        public static int colorPickerView1 = 2131230845;
        public static int confpass = 2131230848;
        public static int datePicker1 = 2131230861;
        public static int imageMenu = 2131230940;
        public static int imageToast = 2131230941;
        public static int imageView01 = 2131230942;
        public static int level_txt = 2131230956;
        public static int list_text1 = 2131230963;
        public static int loginView = 2131230964;
        public static int newpass = 2131231033;
        public static int oldpass = 2131231041;
        public static int password = 2131231070;
        public static int prompttext = 2131231082;
        public static int seekBar1 = 2131231114;
        public static int textMax = 2131231170;
        public static int textMenu = 2131231171;
        public static int textMin = 2131231172;
        public static int textToast = 2131231176;
        public static int textview = 2131231187;
        public static int timePicker1 = 2131231189;
        public static int username = 2131231213;
    }

    public static final class integer {
        private integer() {}

        public static int insets_Mode = 2131296266;
    }

    public static final class layout {
        private layout() {}

        public static int dialog_agreement = 2131427374;
        public static int dialog_color = 2131427375;
        public static int dialog_date = 2131427376;
        public static int dialog_file = 2131427377;
        public static int dialog_login = 2131427378;
        public static int dialog_menu = 2131427379;
        public static int dialog_password = 2131427380;
        public static int dialog_prompt = 2131427381;
        public static int dialog_slider = 2131427382;
        public static int dialog_time = 2131427383;
        public static int dialog_toast = 2131427384;
        public static int file_view = 2131427385;
        public static int fusion_simple_list = 2131427386;
        public static int menu_view = 2131427408;
        public static int textview = 2131427461;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class raw {
        private raw() {}

        public static int application = 2131689472;
        public static int background_frag = 2131689473;
        public static int background_vert = 2131689474;
        public static int basic_frag = 2131689475;
        public static int basic_vert = 2131689476;
        public static int default_ellipse_frag = 2131689478;
        public static int default_ellipse_vert = 2131689479;
        public static int default_frag = 2131689480;
        public static int default_vert = 2131689481;
        public static int gradient_ellipse_frag = 2131689482;
        public static int gradient_ellipse_vert = 2131689483;
        public static int gradient_frag = 2131689484;
        public static int gradient_vert = 2131689485;
        public static int layer_color_frag = 2131689486;
        public static int layer_color_vert = 2131689487;
        public static int layer_effect_frag = 2131689488;
        public static int layer_effect_vert = 2131689489;
        public static int solid_color_frag = 2131689490;
        public static int solid_color_vert = 2131689491;
    }

    public static final class string {
        private string() {}

        public static int agreelabel = 2131755035;
        public static int agreement = 2131755036;
        public static int app_name = 2131755038;
        public static int confirmpasswordhint = 2131755075;
        public static int level_txt = 2131755089;
        public static int list_text1 = 2131755090;
        public static int newpasswordhint = 2131755195;
        public static int oldpasswordhint = 2131755198;
        public static int password = 2131755199;
        public static int passwordhint = 2131755201;
        public static int prompthint = 2131755209;
        public static int rememberme = 2131755210;
        public static int textMax = 2131755218;
        public static int textMin = 2131755219;
        public static int userhint = 2131755220;
        public static int username = 2131755221;
    }

    public static final class style {
        private style() {}

        public static int CustomHoloButtonStyle = 2131820834;
        public static int Theme_Fusion_Action = 2131821101;
        public static int Theme_Fusion_FullScreen = 2131821102;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131951617;
        public static int provider_paths = 2131951618;
    }
}
