package com.fenvirix.midian;

public final class R {
    private R() {}

    public final static class anim {
        private anim() {}

        public static int anim_down = 2130771980;
        public static int anim_fade_in = 2130771981;
        public static int anim_fade_out = 2130771982;
        public static int anim_up = 2130771983;
        public static int loading = 2130772001;
        public static int slide_left_in = 2130772005;
        public static int slide_left_out = 2130772006;
        public static int slide_right_in = 2130772007;
        public static int slide_right_out = 2130772008;
    }

    public final static class color {
        private color() {}

        public static int black = 2131099682;
        public static int color_btn = 2131099698;
        public static int color_default = 2131099699;
        public static int color_shen = 2131099700;
        public static int color_top = 2131099701;
        public static int gray_333 = 2131099748;
        public static int gray_999 = 2131099749;
        public static int gray_dd = 2131099750;
        public static int gray_e8 = 2131099751;
        public static int red = 2131100232;
        public static int touming = 2131100250;
        public static int white = 2131100251;
    }

    public final static class drawable {
        private drawable() {}

        public static int background_dial = 2131230808;
        public static int bg_black = 2131230809;
        public static int bg_input = 2131230810;
        public static int border_bottom = 2131230811;
        public static int border_bottom_black = 2131230812;
        public static int border_bottom_friend = 2131230813;
        public static int border_bottom_gay = 2131230814;
        public static int border_round_5 = 2131230815;
        public static int border_round_bantouming = 2131230816;
        public static int border_round_black = 2131230817;
        public static int border_round_borwser = 2131230818;
        public static int border_round_chat = 2131230819;
        public static int border_round_gay = 2131230820;
        public static int border_round_menu = 2131230821;
        public static int border_round_search = 2131230822;
        public static int border_round_yingyong = 2131230823;
        public static int border_toast = 2131230824;
        public static int border_top = 2131230825;
        public static int btn = 2131230826;
        public static int btn_back = 2131230827;
        public static int btn_back_white = 2131230828;
        public static int btn_black = 2131230829;
        public static int btn_cam = 2131230830;
        public static int btn_closed = 2131230835;
        public static int btn_default = 2131230836;
        public static int btn_gay = 2131230837;
        public static int btn_home = 2131230838;
        public static int btn_image = 2131230839;
        public static int btn_list = 2131230840;
        public static int btn_media_next = 2131230841;
        public static int btn_media_no_close = 2131230842;
        public static int btn_media_no_next = 2131230843;
        public static int btn_media_no_prev = 2131230844;
        public static int btn_media_prev = 2131230845;
        public static int btn_menu = 2131230846;
        public static int btn_more = 2131230847;
        public static int btn_play_one_xunhuan = 2131230848;
        public static int btn_play_suiji = 2131230849;
        public static int btn_play_xunhuan = 2131230850;
        public static int btn_reload = 2131230855;
        public static int btn_share = 2131230856;
        public static int btn_shoucang = 2131230857;
        public static int btn_shoucang2 = 2131230858;
        public static int btnhome = 2131230859;
        public static int btnpause = 2131230860;
        public static int btnplay = 2131230861;
        public static int btnsetting = 2131230862;
        public static int changpian = 2131230863;
        public static int chat = 2131230864;
        public static int chat_s = 2131230865;
        public static int chat_w = 2131230866;
        public static int checkbox0 = 2131230867;
        public static int checkbox1 = 2131230868;
        public static int checkbox_selector = 2131230869;
        public static int chu = 2131230870;
        public static int close_video = 2131230871;
        public static int defaut_header = 2131230872;
        public static int em = 2131230878;
        public static int friende = 2131230881;
        public static int full = 2131230882;
        public static int guaduan = 2131230883;
        public static int hblogo = 2131230884;
        public static int ic_launcher_background = 2131230893;
        public static int ic_launcher_foreground = 2131230894;
        public static int icon = 2131230902;
        public static int icon_chat_image = 2131230903;
        public static int icon_chat_video = 2131230904;
        public static int icon_video = 2131230905;
        public static int jiahaoyou = 2131230906;
        public static int loginbg = 2131230907;
        public static int logo = 2131230908;
        public static int media_bg = 2131230927;
        public static int midiantai = 2131230928;
        public static int newnum = 2131230940;
        public static int nosetting = 2131230941;
        public static int progressbar = 2131230954;
        public static int qapp = 2131230955;
        public static int qmusic = 2131230956;
        public static int round_10_w = 2131230957;
        public static int round_3 = 2131230958;
        public static int ru = 2131230959;
        public static int seekbar = 2131230960;
        public static int seekdot = 2131230961;
        public static int select_button = 2131230962;
        public static int select_checkbox = 2131230963;
        public static int smallicon = 2131230964;
        public static int smalllogo = 2131230965;
        public static int sound0 = 2131230966;
        public static int sound1 = 2131230967;
        public static int tis1 = 2131230970;
        public static int tis2 = 2131230971;
        public static int tis3 = 2131230972;
        public static int update = 2131230975;
        public static int vibrate0 = 2131230977;
        public static int vibrate1 = 2131230978;
        public static int xbutton_cancel = 2131230979;
        public static int xbutton_ok = 2131230980;
    }

    public final static class font {
        private font() {}

        public static int futura = 2131296256;
    }

    public final static class id {
        private id() {}

        public static int Chatbox = 2131361796;
        public static int CurrentTime = 2131361797;
        public static int DeleteCode = 2131361798;
        public static int DeleteTime = 2131361799;
        public static int DeleteTime_tis = 2131361800;
        public static int DownloadTis = 2131361801;
        public static int DurationTime = 2131361802;
        public static int HomePage = 2131361804;
        public static int ImageLeft = 2131361805;
        public static int ImageRight = 2131361806;
        public static int ImageboxLeft = 2131361807;
        public static int LongClickMkey = 2131361808;
        public static int MainBottom = 2131361810;
        public static int MainTop = 2131361811;
        public static int MediaList = 2131361812;
        public static int MediaPlay = 2131361813;
        public static int Password = 2131361815;
        public static int ProgressBarLeft = 2131361816;
        public static int RecyclerView_Dial = 2131361817;
        public static int Show_Chat_Left = 2131361823;
        public static int Show_Chat_Right = 2131361824;
        public static int VideoBox = 2131361827;
        public static int VideoFullScreen = 2131361828;
        public static int Webbox = 2131361829;
        public static int autoPermission = 2131361904;
        public static int bianshima = 2131361910;
        public static int btnAddFriend = 2131361917;
        public static int btnBack = 2131361918;
        public static int btnCancel = 2131361919;
        public static int btnConfirm = 2131361920;
        public static int btnExit = 2131361921;
        public static int btnGuaduan = 2131361922;
        public static int btnJubao = 2131361923;
        public static int btnList = 2131361924;
        public static int btnMember = 2131361925;
        public static int btnNext = 2131361926;
        public static int btnNickname = 2131361927;
        public static int btnPermission = 2131361928;
        public static int btnPlay = 2131361929;
        public static int btnPrev = 2131361930;
        public static int btnReload = 2131361931;
        public static int btnSave = 2131361932;
        public static int btnShare = 2131361933;
        public static int btnState = 2131361934;
        public static int btnToChat = 2131361935;
        public static int btnTongyi = 2131361936;
        public static int btnUpdate = 2131361937;
        public static int btnUploadImage = 2131361938;
        public static int btnUploadImageBox = 2131361939;
        public static int btnXieyi = 2131361940;
        public static int btnYingsi = 2131361941;
        public static int btnZhuxiao = 2131361942;
        public static int btn_bangding = 2131361943;
        public static int btn_close = 2131361944;
        public static int btn_em = 2131361945;
        public static int btn_getcode = 2131361946;
        public static int btn_home = 2131361947;
        public static int btn_jieshou = 2131361948;
        public static int btn_jujue = 2131361949;
        public static int btn_login = 2131361950;
        public static int btn_openapp = 2131361951;
        public static int btn_permission = 2131361952;
        public static int btn_save = 2131361953;
        public static int btn_send = 2131361954;
        public static int btn_sendBox = 2131361955;
        public static int btn_showicon = 2131361956;
        public static int btn_sound = 2131361957;
        public static int btn_update = 2131361958;
        public static int btn_vibrate = 2131361959;
        public static int button = 2131361960;
        public static int chat_input = 2131361973;
        public static int chat_inputbox = 2131361974;
        public static int chat_top = 2131361975;
        public static int chat_topbox = 2131361976;
        public static int clickMkey = 2131361988;
        public static int clickmkey_tis = 2131361989;
        public static int copy_number = 2131362004;
        public static int dialbottom = 2131362023;
        public static int dialog_message = 2131362025;
        public static int dialog_title = 2131362026;
        public static int dialog_view = 2131362027;
        public static int edit_message = 2131362048;
        public static int em_user = 2131362051;
        public static int embox = 2131362052;
        public static int emview = 2131362053;
        public static int friend_number = 2131362077;
        public static int from_number = 2131362078;
        public static int fullview = 2131362080;
        public static int gestures = 2131362082;
        public static int get_new_mid = 2131362083;
        public static int imageView = 2131362106;
        public static int imgList = 2131362107;
        public static int imgNext = 2131362108;
        public static int imgPlay = 2131362109;
        public static int imgPrev = 2131362110;
        public static int imgShare = 2131362111;
        public static int imgState = 2131362112;
        public static int img_bottom_Next = 2131362113;
        public static int img_bottom_Play = 2131362114;
        public static int img_bottom_Prev = 2131362115;
        public static int list = 2131362133;
        public static int list_bottom = 2131362135;
        public static int loginCheck = 2131362137;
        public static int longclickmkey_tis = 2131362138;
        public static int main_help = 2131362139;
        public static int message = 2131362164;
        public static int messageZy = 2131362165;
        public static int message_number = 2131362166;
        public static int mid = 2131362167;
        public static int mobile = 2131362171;
        public static int module_bottom = 2131362172;
        public static int morebox = 2131362179;
        public static int msg = 2131362181;
        public static int newBox = 2131362216;
        public static int nickname = 2131362217;
        public static int nickname_txt = 2131362218;
        public static int notification_media = 2131362227;
        public static int number = 2131362228;
        public static int number_txt = 2131362229;
        public static int password = 2131362242;
        public static int player = 2131362249;
        public static int power_jiaocheng = 2131362252;
        public static int progressBar = 2131362253;
        public static int recycler_chat_list = 2131362259;
        public static int recycler_friend_list = 2131362260;
        public static int remidianhome = 2131362261;
        public static int seekBar = 2131362290;
        public static int setting_topbox = 2131362294;
        public static int showImage = 2131362300;
        public static int suoping = 2131362334;
        public static int suoping_tis = 2131362335;
        public static int surfaceView = 2131362337;
        public static int switch_hidechat = 2131362338;
        public static int thumb = 2131362373;
        public static int tips = 2131362375;
        public static int tis1 = 2131362376;
        public static int tis2 = 2131362377;
        public static int tis3 = 2131362378;
        public static int title = 2131362379;
        public static int toFile = 2131362382;
        public static int toFriend = 2131362383;
        public static int toNotificaton = 2131362384;
        public static int toWhite = 2131362385;
        public static int toolbar = 2131362387;
        public static int top_tis = 2131362390;
        public static int topbox = 2131362391;
        public static int txtContent = 2131362401;
        public static int txtMessage = 2131362402;
        public static int txtMessageRight = 2131362403;
        public static int txtNumber = 2131362404;
        public static int txtTime = 2131362405;
        public static int txtTimeCountLeft = 2131362406;
        public static int txtTimeCountRight = 2131362407;
        public static int txtTimeRight = 2131362408;
        public static int txtVer = 2131362409;
        public static int txtYingyong = 2131362410;
        public static int txtYingyongLeft = 2131362411;
        public static int txtYingyongRight = 2131362412;
        public static int updatetis = 2131362417;
        public static int video_float = 2131362424;
        public static int video_title = 2131362425;
        public static int viptime = 2131362432;
        public static int webview = 2131362435;
        public static int yanzheng = 2131362444;
        public static int yanzheng_tis = 2131362445;
        public static int yywz = 2131362446;
    }

    public final static class layout {
        private layout() {}

        public static int activity_bangding = 2131558428;
        public static int activity_chat = 2131558429;
        public static int activity_dial = 2131558430;
        public static int activity_dial_in = 2131558431;
        public static int activity_friend = 2131558432;
        public static int activity_friend_nickname = 2131558433;
        public static int activity_login = 2131558434;
        public static int activity_main = 2131558435;
        public static int activity_media = 2131558436;
        public static int activity_member = 2131558437;
        public static int activity_permission = 2131558438;
        public static int activity_setting = 2131558439;
        public static int activity_showmedia = 2131558440;
        public static int activity_showweb = 2131558441;
        public static int activity_update = 2131558442;
        public static int activity_updatepassword = 2131558443;
        public static int activity_webplayer = 2131558444;
        public static int activity_webview = 2131558445;
        public static int chat_input = 2131558446;
        public static int chat_top = 2131558447;
        public static int dialog = 2131558464;
        public static int dialog_alert = 2131558465;
        public static int floating_video = 2131558467;
        public static int item_dropdown = 2131558468;
        public static int item_floating = 2131558469;
        public static int item_select = 2131558470;
        public static int media_list = 2131558488;
        public static int media_player = 2131558489;
        public static int module_chat = 2131558490;
        public static int module_dial = 2131558491;
        public static int module_em = 2131558492;
        public static int module_friend = 2131558493;
        public static int module_top = 2131558494;
        public static int module_video = 2131558495;
        public static int module_video_play = 2131558496;
        public static int module_webview_top = 2131558497;
        public static int notification = 2131558527;
    }

    public final static class mipmap {
        private mipmap() {}

        public static int app_douyin = 2131623936;
        public static int app_logo = 2131623937;
        public static int app_tengxun = 2131623938;
        public static int app_toutiao = 2131623939;
        public static int app_wangyi = 2131623940;
        public static int app_xiaohongshu = 2131623941;
        public static int app_xigua = 2131623942;
        public static int ic_launcher = 2131623943;
        public static int ic_launcher_round = 2131623944;
    }

    public final static class raw {
        private raw() {}

        public static int boda = 2131755008;
        public static int gestures = 2131755009;
        public static int lingsheng = 2131755010;
        public static int message = 2131755011;
    }

    public final static class string {
        private string() {}

        public static int app_name = 2131820572;
        public static int app_name_douyin = 2131820573;
        public static int app_name_tengxun = 2131820574;
        public static int app_name_toutiao = 2131820575;
        public static int app_name_wangyi = 2131820576;
        public static int app_name_xiaohongshu = 2131820577;
        public static int app_name_xigua = 2131820578;
        public static int cancel = 2131820589;
        public static int member_download_finish = 2131820669;
        public static int member_download_mp3 = 2131820670;
        public static int member_download_mp4 = 2131820671;
        public static int member_downloading = 2131820672;
        public static int ok = 2131820709;
        public static int video_no_sign = 2131820717;
    }

    public final static class style {
        private style() {}

        public static int AlertDialog = 2131886081;
        public static int Base_Theme_MiDian = 2131886197;
        public static int Dialog = 2131886359;
        public static int MyTextViewStyle = 2131886380;
        public static int Theme_MiDian = 2131886663;
    }

    public final static class xml {
        private xml() {}

        public static int accessibility_service_config = 2132017152;
        public static int backup_rules = 2132017153;
        public static int data_extraction_rules = 2132017154;
        public static int file_paths = 2132017155;
        public static int fileprovider = 2132017156;
    }
}
