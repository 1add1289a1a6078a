package com.hm.IPCam;

public final class R {
    public static final class anim {
        public static final int direction_tip_anim = 2130968576;
        public static final int menu_in_animation = 2130968577;
        public static final int menu_out_animation = 2130968578;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int bg_focused = 2131099649;
        public static final int bg_pressed = 2131099650;
        public static final int bg_selected = 2131099648;
        public static final int bg_unfocused = 2131099652;
        public static final int bg_unpressed = 2131099653;
        public static final int bg_unselected = 2131099651;
        public static final int transparent = 2131099654;
    }

    public static final class drawable {
        public static final int arrow_bg = 2130837504;
        public static final int back_move = 2130837505;
        public static final int biaoqing = 2130837506;
        public static final int biaoqing_selected = 2130837507;
        public static final int biaoqing_selector = 2130837508;
        public static final int bufang = 2130837509;
        public static final int bufang_selected = 2130837510;
        public static final int bufang_selector = 2130837511;
        public static final int button_dialog_selector = 2130837512;
        public static final int chefang = 2130837513;
        public static final int chefang_selected = 2130837514;
        public static final int chefang_selector = 2130837515;
        public static final int choice = 2130837516;
        public static final int device = 2130837517;
        public static final int duijiang = 2130837518;
        public static final int duijiang_on = 2130837519;
        public static final int duijiang_on_selected = 2130837520;
        public static final int duijiang_on_selector = 2130837521;
        public static final int duijiang_pic_selector = 2130837522;
        public static final int duijiang_selected = 2130837523;
        public static final int duijiang_selector = 2130837524;
        public static final int dvs = 2130837525;
        public static final int folder = 2130837526;
        public static final int gaoqing = 2130837527;
        public static final int gaoqing_selected = 2130837528;
        public static final int gaoqing_selector = 2130837529;
        public static final int huamai = 2130837530;
        public static final int icon = 2130837531;
        public static final int ipcamera = 2130837532;
        public static final int login_input_arrow = 2130837533;
        public static final int luxiang = 2130837534;
        public static final int luxiang_selected = 2130837535;
        public static final int luxiang_selector = 2130837536;
        public static final int notifi_icon = 2130837537;
        public static final int sc_am_x = 2130837538;
        public static final int speaking = 2130837539;
        public static final int speaking1 = 2130837540;
        public static final int tingzhiluxiang = 2130837541;
        public static final int tingzhiluxiang_selected = 2130837542;
        public static final int tip_bottom = 2130837543;
        public static final int tip_left = 2130837544;
        public static final int tip_right = 2130837545;
        public static final int tip_top = 2130837546;
        public static final int toast_shape = 2130837547;
        public static final int yinpin = 2130837548;
        public static final int yinpin_on = 2130837549;
        public static final int yinpin_on_selected = 2130837550;
        public static final int yinpin_on_selector = 2130837551;
        public static final int yinpin_selected = 2130837552;
        public static final int yinpin_selector = 2130837553;
        public static final int zhuatu = 2130837554;
        public static final int zhuatu_selected = 2130837555;
        public static final int zhuatu_selector = 2130837556;
        public static final int zoom_in = 2130837557;
        public static final int zoom_in_selected = 2130837558;
        public static final int zoom_in_selector = 2130837559;
        public static final int zoom_out = 2130837560;
        public static final int zoom_out_selected = 2130837561;
        public static final int zoom_out_selector = 2130837562;
    }

    public static final class id {
        public static final int Button_Login = 2131361820;
        public static final int Button_exit = 2131361819;
        public static final int EditText_PassWord = 2131361817;
        public static final int EditText_UserName = 2131361815;
        public static final int ImageView01 = 2131361793;
        public static final int ImageView_list = 2131361806;
        public static final int LinearLayout_For_List = 2131361794;
        public static final int LinearLayout_list = 2131361805;
        public static final int LinearLayout_list_view = 2131361792;
        public static final int Menu_com = 2131361831;
        public static final int TextView01 = 2131361814;
        public static final int TextView02 = 2131361816;
        public static final int TextView04 = 2131361821;
        public static final int ViewForPlay = 2131361827;
        public static final int bSave = 2131361818;
        public static final int btn_ignore_all = 2131361822;
        public static final int bufang = 2131361842;
        public static final int delete = 2131361798;
        public static final int duijiang = 2131361839;
        public static final int et_vms = 2131361813;
        public static final int gaoqing = 2131361843;
        public static final int id_cancle = 2131361845;
        public static final int id_device_icon = 2131361795;
        public static final int id_device_name = 2131361796;
        public static final int id_device_selected = 2131361797;
        public static final int id_group_expandable = 2131361800;
        public static final int id_group_icon = 2131361801;
        public static final int id_group_name = 2131361802;
        public static final int id_group_selected = 2131361804;
        public static final int id_save_setting = 2131361844;
        public static final int id_select_abstract = 2131361803;
        public static final int id_time_setting = 2131361847;
        public static final int id_tree_list = 2131361848;
        public static final int id_tv_msg = 2131361824;
        public static final int id_tv_time = 2131361823;
        public static final int info = 2131361809;
        public static final int item_choice_all = 2131361849;
        public static final int item_inverse = 2131361850;
        public static final int list_logo = 2131361810;
        public static final int login_logo = 2131361811;
        public static final int menu_exit = 2131361852;
        public static final int menu_settings = 2131361851;
        public static final int play_frame = 2131361825;
        public static final int play_interface_menu = 2131361837;
        public static final int play_linearlayout = 2131361826;
        public static final int speakTip = 2131361838;
        public static final int speak_dialog_layout = 2131361846;
        public static final int status = 2131361808;
        public static final int textview = 2131361799;
        public static final int tip_bottom = 2131361836;
        public static final int tip_layout = 2131361832;
        public static final int tip_left = 2131361834;
        public static final int tip_right = 2131361835;
        public static final int tip_top = 2131361833;
        public static final int title = 2131361807;
        public static final int tx_vms = 2131361812;
        public static final int yinpin = 2131361840;
        public static final int zhuatu = 2131361841;
        public static final int zoom_com = 2131361828;
        public static final int zoomin = 2131361829;
        public static final int zoomout = 2131361830;
    }

    public static final class layout {
        public static final int channel = 2130903040;
        public static final int device_item = 2130903041;
        public static final int dropdown_item = 2130903042;
        public static final int group_item = 2130903043;
        public static final int list = 2130903044;
        public static final int list_view = 2130903045;
        public static final int main = 2130903046;
        public static final int notification_details_activity = 2130903047;
        public static final int notification_details_list_row = 2130903048;
        public static final int play = 2130903049;
        public static final int play_interface_menu = 2130903050;
        public static final int setting_activity = 2130903051;
        public static final int speak_dialog = 2130903052;
        public static final int time_preference = 2130903053;
        public static final int tree_view = 2130903054;
    }

    public static final class menu {
        public static final int choice_device_menu = 2131296256;
        public static final int menu_1 = 2131296257;
    }

    public static final class string {
        public static final int STR_AGAIN_CONNECT = 2131165239;
        public static final int STR_ARMORING = 2131165247;
        public static final int STR_ARMOR_ERROR = 2131165221;
        public static final int STR_ARMOR_ING = 2131165219;
        public static final int STR_ARMOR_OK = 2131165220;
        public static final int STR_CAMERA_FAIL = 2131165235;
        public static final int STR_CAMERA_SUCCESS = 2131165236;
        public static final int STR_CERTIFICATION_ERROR = 2131165208;
        public static final int STR_CERTIFICATION_ING = 2131165206;
        public static final int STR_CERTIFICATION_OK = 2131165207;
        public static final int STR_CER_FAIL = 2131165226;
        public static final int STR_CHANNEL = 2131165215;
        public static final int STR_CHECK_SDCARD_TO_CAMERA = 2131165234;
        public static final int STR_COMPLETE = 2131165184;
        public static final int STR_CONECT_OUTTIME = 2131165225;
        public static final int STR_CONNCET_ERROR = 2131165187;
        public static final int STR_CONNECT_ING = 2131165185;
        public static final int STR_CONNECT_OK = 2131165186;
        public static final int STR_DEVICE_CONNECT_ERROR = 2131165205;
        public static final int STR_DEVICE_CONNECT_ING = 2131165203;
        public static final int STR_DEVICE_CONNECT_OK = 2131165204;
        public static final int STR_DISARMORING = 2131165248;
        public static final int STR_DISARMOR_ERROR = 2131165224;
        public static final int STR_DISARMOR_ING = 2131165222;
        public static final int STR_DISARMOR_OK = 2131165223;
        public static final int STR_EXIT_ALERT = 2131165246;
        public static final int STR_GETARM_FAIL = 2131165227;
        public static final int STR_GETCONNECTINFO_ERROR = 2131165202;
        public static final int STR_GETCONNECTINFO_ING = 2131165200;
        public static final int STR_GETCONNECTINFO_OK = 2131165201;
        public static final int STR_GETDEVICE_ERROR = 2131165196;
        public static final int STR_GETDEVICE_INFO_ERROR = 2131165211;
        public static final int STR_GETDEVICE_INFO_ING = 2131165209;
        public static final int STR_GETDEVICE_INFO_OK = 2131165210;
        public static final int STR_GETDEVICE_ING = 2131165194;
        public static final int STR_GETDEVICE_OK = 2131165195;
        public static final int STR_GETGROUP_ERROR = 2131165193;
        public static final int STR_GETGROUP_ING = 2131165191;
        public static final int STR_GETGROUP_OK = 2131165192;
        public static final int STR_GETONLINE_FAIL = 2131165228;
        public static final int STR_GETTRAFFIC_ERROR = 2131165218;
        public static final int STR_GETTRAFFIC_ING = 2131165216;
        public static final int STR_GETTRAFFIC_OK = 2131165217;
        public static final int STR_GETUSERINFO_ERROR = 2131165199;
        public static final int STR_GETUSERINFO_ING = 2131165197;
        public static final int STR_GETUSERINFO_OK = 2131165198;
        public static final int STR_GETVIDEO_ERROR = 2131165214;
        public static final int STR_GETVIDEO_ING = 2131165212;
        public static final int STR_GETVIDEO_OK = 2131165213;
        public static final int STR_GET_DEVICE_TRANSFER_CONFIG_FAIL = 2131165252;
        public static final int STR_GET_DEVICE_TRANSFER_CONFIG_ING = 2131165250;
        public static final int STR_GET_DEVICE_TRANSFER_CONFIG_OK = 2131165251;
        public static final int STR_HAVE_UPDATE = 2131165229;
        public static final int STR_LOGIN_ERROR = 2131165190;
        public static final int STR_LOGIN_ING = 2131165188;
        public static final int STR_LOGIN_INPUT = 2131165245;
        public static final int STR_LOGIN_OK = 2131165189;
        public static final int STR_LOGIN_VMS = 2131165244;
        public static final int STR_LONG_PRESS_TO_SPEAK = 2131165233;
        public static final int STR_NET_EXCEPTION = 2131165240;
        public static final int STR_NO = 2131165242;
        public static final int STR_NO_PERMISSION = 2131165232;
        public static final int STR_NO_SUPPORT_ARMOR = 2131165237;
        public static final int STR_OK = 2131165243;
        public static final int STR_OTHER_USE = 2131165231;
        public static final int STR_PROGRAM_EXCEPTION = 2131165238;
        public static final int STR_PUSH_ISRUNNING = 2131165296;
        public static final int STR_PUSH_NEW_MESSAGE = 2131165297;
        public static final int STR_PUSH_UNREAD_MESSAGE = 2131165298;
        public static final int STR_TIPS = 2131165230;
        public static final int STR_USERORPASS_ERROR = 2131165249;
        public static final int STR_YES = 2131165241;
        public static final int about_setting_item = 2131165284;
        public static final int about_setting_item_key = 2131165285;
        public static final int app_name = 2131165299;
        public static final int app_version = 2131165300;
        public static final int bSave = 2131165257;
        public static final int cancel = 2131165264;
        public static final int close = 2131165287;
        public static final int could = 2131165261;
        public static final int device_setting_item = 2131165276;
        public static final int device_setting_item_key = 2131165277;
        public static final int device_setting_recv_all_item = 2131165274;
        public static final int device_setting_recv_all_item_key = 2131165275;
        public static final int download = 2131165294;
        public static final int exit = 2131165263;
        public static final int inverse = 2131165292;
        public static final int login = 2131165262;
        public static final int net_tip = 2131165258;
        public static final int net_tip_no = 2131165260;
        public static final int net_tip_yes = 2131165259;
        public static final int next_time = 2131165295;
        public static final int not_found_sn = 2131165289;
        public static final int not_save_pass = 2131165290;
        public static final int offline = 2131165267;
        public static final int online = 2131165266;
        public static final int other_setting_title = 2131165283;
        public static final int password = 2131165256;
        public static final int push_setting_item = 2131165271;
        public static final int push_setting_item_ext = 2131165273;
        public static final int push_setting_item_key = 2131165272;
        public static final int push_setting_title = 2131165270;
        public static final int recv_all_device = 2131165286;
        public static final int select_all = 2131165291;
        public static final int setting = 2131165269;
        public static final int time_setting_end_item = 2131165280;
        public static final int time_setting_end_item_key = 2131165281;
        public static final int time_setting_item_key = 2131165282;
        public static final int time_setting_start_item = 2131165278;
        public static final int time_setting_start_item_key = 2131165279;
        public static final int tip = 2131165265;
        public static final int unknown = 2131165268;
        public static final int update_title = 2131165293;
        public static final int username = 2131165255;
        public static final int view = 2131165288;
        public static final int vms = 2131165253;
        public static final int vms_url = 2131165254;
    }

    public static final class style {
        public static final int NetTipDialog = 2131230721;
        public static final int SpeakTipDialog = 2131230720;
    }

    public static final class xml {
        public static final int preferencesii = 2131034112;
    }
}
