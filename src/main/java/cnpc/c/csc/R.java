package cnpc.c.csc;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int above_wave_color = 0x7f040002;
    public static final int blow_wave_color = 0x7f040063;
    public static final int progress = 0x7f04031a;
    public static final int waveViewStyle = 0x7f040448;
    public static final int wave_height = 0x7f040449;
    public static final int wave_hz = 0x7f04044a;
    public static final int wave_length = 0x7f04044b;
  }

  public static final class color {
    private color() {}

    public static final int alpha = 0x7f060022;
    public static final int black = 0x7f06002a;
    public static final int bnav_setting_btn_text_selector = 0x7f06002b;
    public static final int bnav_text_selector = 0x7f06002c;
    public static final int bnav_traffic_info_color_selector = 0x7f06002d;
    public static final int color_1677FF = 0x7f06003e;
    public static final int color_222222 = 0x7f06003f;
    public static final int nsdk_route_result_tab_desc_selector = 0x7f060244;
    public static final int nsdk_route_result_tab_time_selector = 0x7f060245;
    public static final int purple_200 = 0x7f060279;
    public static final int purple_500 = 0x7f06027a;
    public static final int purple_700 = 0x7f06027b;
    public static final int teal_200 = 0x7f060289;
    public static final int teal_700 = 0x7f06028a;
    public static final int transparent = 0x7f060290;
    public static final int white = 0x7f060291;
  }

  public static final class dimen {
    private dimen() {}

    public static final int btn_size = 0x7f070053;
  }

  public static final class drawable {
    private drawable() {}

    public static final int bg_222222_48px_round = 0x7f080059;
    public static final int bg_button_error_client = 0x7f08005a;
    public static final int bg_button_error_shifu = 0x7f08005b;
    public static final int bg_ffffff_24px_round = 0x7f08005c;
    public static final int bg_ffffff_40px_round_border_1px = 0x7f08005d;
    public static final int bg_top_bar = 0x7f08005e;
    public static final int dial_num_0 = 0x7f08006c;
    public static final int dial_num_1 = 0x7f08006d;
    public static final int dial_num_2 = 0x7f08006e;
    public static final int dial_num_3 = 0x7f08006f;
    public static final int dial_num_4 = 0x7f080070;
    public static final int dial_num_5 = 0x7f080071;
    public static final int dial_num_6 = 0x7f080072;
    public static final int dial_num_7 = 0x7f080073;
    public static final int dial_num_8 = 0x7f080074;
    public static final int dial_num_9 = 0x7f080075;
    public static final int dial_num_pound = 0x7f080076;
    public static final int dial_num_star = 0x7f080077;
    public static final int download_text_bg = 0x7f080078;
    public static final int dtmf_pad_bg = 0x7f080079;
    public static final int float_view_bg = 0x7f08007c;
    public static final int html_error_bg = 0x7f08007d;
    public static final int ic_back = 0x7f08007e;
    public static final int ic_launcher_background = 0x7f080081;
    public static final int ic_launcher_foreground = 0x7f080082;
    public static final int icon_agora_largest = 0x7f08008a;
    public static final int icon_avatar_default = 0x7f08008b;
    public static final int icon_call_large_green_fill = 0x7f08008c;
    public static final int icon_camera_active = 0x7f08008d;
    public static final int icon_camera_inactive = 0x7f08008e;
    public static final int icon_camera_normal = 0x7f08008f;
    public static final int icon_camera_normal_demo = 0x7f080090;
    public static final int icon_camera_select = 0x7f080091;
    public static final int icon_dtmf_active = 0x7f080092;
    public static final int icon_dtmf_inactive = 0x7f080093;
    public static final int icon_hangup_red_fill = 0x7f080094;
    public static final int icon_mute_active = 0x7f080095;
    public static final int icon_mute_inactive = 0x7f080096;
    public static final int icon_screen_active = 0x7f080097;
    public static final int icon_screen_inactive = 0x7f080098;
    public static final int icon_speakerphone_active = 0x7f080099;
    public static final int icon_speakerphone_inactive = 0x7f08009a;
    public static final int icon_videooff_active = 0x7f08009b;
    public static final int icon_videooff_inactive = 0x7f08009c;
    public static final int petrochina_logo_b = 0x7f0800c6;
    public static final int petrochina_logo_w = 0x7f0800c7;
    public static final int waiting = 0x7f08010a;
  }

  public static final class id {
    private id() {}

    public static final int back = 0x7f090059;
    public static final int bt_answer = 0x7f090068;
    public static final int bt_dtmf = 0x7f090069;
    public static final int bt_hand_off = 0x7f09006a;
    public static final int bt_mute = 0x7f09006b;
    public static final int bt_screen = 0x7f09006c;
    public static final int bt_speaker = 0x7f09006d;
    public static final int bt_stop_video = 0x7f09006e;
    public static final int bt_switch_camera = 0x7f09006f;
    public static final int bt_take_photo = 0x7f090070;
    public static final int cancel_text = 0x7f09007a;
    public static final int center_logo = 0x7f090080;
    public static final int content_layout = 0x7f09009b;
    public static final int fast = 0x7f0900d3;
    public static final int html_load_error_client = 0x7f0900f7;
    public static final int html_load_error_shifu = 0x7f0900f8;
    public static final int ib_back = 0x7f0900f9;
    public static final int image = 0x7f0900ff;
    public static final int imageMerge = 0x7f090100;
    public static final int img_waiting = 0x7f090101;
    public static final int img_zoom_in = 0x7f090102;
    public static final int iv_logo = 0x7f090113;
    public static final int large = 0x7f09011a;
    public static final int launch_logo = 0x7f09011b;
    public static final int layout_answer = 0x7f09011d;
    public static final int layout_call = 0x7f09011e;
    public static final int layout_dtmf = 0x7f09011f;
    public static final int layout_float = 0x7f090120;
    public static final int layout_hand_off = 0x7f090121;
    public static final int layout_info = 0x7f090122;
    public static final int layout_mute = 0x7f090123;
    public static final int layout_pad_bottom = 0x7f090124;
    public static final int layout_pad_outside = 0x7f090125;
    public static final int layout_screen = 0x7f090126;
    public static final int layout_speaker = 0x7f090127;
    public static final int layout_stop_video = 0x7f090128;
    public static final int layout_switch_camera = 0x7f090129;
    public static final int layout_tool = 0x7f09012a;
    public static final int little = 0x7f090133;
    public static final int load_error = 0x7f090135;
    public static final int load_error_tv = 0x7f090136;
    public static final int local_container = 0x7f090139;
    public static final int mButton_dtmf_eight = 0x7f09013a;
    public static final int mButton_dtmf_eleven = 0x7f09013b;
    public static final int mButton_dtmf_five = 0x7f09013c;
    public static final int mButton_dtmf_four = 0x7f09013d;
    public static final int mButton_dtmf_nine = 0x7f09013e;
    public static final int mButton_dtmf_one = 0x7f09013f;
    public static final int mButton_dtmf_seven = 0x7f090140;
    public static final int mButton_dtmf_six = 0x7f090141;
    public static final int mButton_dtmf_ten = 0x7f090142;
    public static final int mButton_dtmf_three = 0x7f090143;
    public static final int mButton_dtmf_two = 0x7f090144;
    public static final int mButton_dtmf_zero = 0x7f090145;
    public static final int mPopup_number = 0x7f090146;
    public static final int mText_dtmf_number = 0x7f090147;
    public static final int middle = 0x7f090160;
    public static final int normal = 0x7f09018f;
    public static final int progress = 0x7f0901ad;
    public static final int remote_container = 0x7f0901c5;
    public static final int retry = 0x7f0901c6;
    public static final int rl_title_bar = 0x7f0901cc;
    public static final int save = 0x7f0901d2;
    public static final int slow = 0x7f0901f5;
    public static final int small_size_frame_layout = 0x7f0901f6;
    public static final int text_call_no = 0x7f09022d;
    public static final int text_call_state = 0x7f09022e;
    public static final int tip = 0x7f090239;
    public static final int tip_message = 0x7f09023a;
    public static final int tv_bottom = 0x7f090252;
    public static final int tv_cancel = 0x7f090253;
    public static final int tv_confirm = 0x7f090254;
    public static final int tv_content = 0x7f090255;
    public static final int tv_title = 0x7f090260;
    public static final int v_line = 0x7f09026b;
    public static final int web = 0x7f090277;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_call = 0x7f0c002d;
    public static final int activity_default_web = 0x7f0c002e;
    public static final int activity_image_merge = 0x7f0c002f;
    public static final int activity_launch = 0x7f0c0030;
    public static final int activity_main = 0x7f0c0031;
    public static final int activity_temp = 0x7f0c0032;
    public static final int activity_webview_load_error_client = 0x7f0c0033;
    public static final int activity_webview_load_error_shifu = 0x7f0c0034;
    public static final int dialog_privacy_layout = 0x7f0c0045;
    public static final int float_video_window_layout = 0x7f0c0047;
    public static final int layout_download_progress = 0x7f0c0048;
    public static final int popup_number = 0x7f0c007d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int app_logo_b = 0x7f0e0000;
    public static final int app_logo_c = 0x7f0e0001;
    public static final int bg_top = 0x7f0e0002;
    public static final int call_logo = 0x7f0e0003;
    public static final int ic_launcher = 0x7f0e0004;
    public static final int ic_launcher_round = 0x7f0e0005;
    public static final int icon_back = 0x7f0e0006;
    public static final int img_illustration_wifiout = 0x7f0e0007;
    public static final int launch_center = 0x7f0e0008;
    public static final int launch_center_line = 0x7f0e0009;
    public static final int launch_logo = 0x7f0e000a;
    public static final int nsdk_ic_route_result_traffic_light_normal = 0x7f0e000b;
    public static final int nsdk_ic_route_result_traffic_light_select = 0x7f0e000c;
    public static final int zoom_in = 0x7f0e000d;
  }

  public static final class raw {
    private raw() {}

    public static final int busy = 0x7f100000;
    public static final int end = 0x7f100001;
    public static final int oldphone_mono = 0x7f100002;
    public static final int overtimer = 0x7f100003;
    public static final int reqfailure = 0x7f100005;
    public static final int ringback = 0x7f100006;
    public static final int tap = 0x7f100007;
    public static final int toy_mono = 0x7f100008;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f11001c;
    public static final int secret_key_name = 0x7f1100dd;
    public static final int wechat_cancel = 0x7f1100e0;
    public static final int wechat_deny = 0x7f1100e1;
    public static final int wechat_success = 0x7f1100e2;
    public static final int wechat_unknown = 0x7f1100e3;
    public static final int wechat_unsupported = 0x7f1100e4;
  }

  public static final class style {
    private style() {}

    public static final int Theme_Zgsy_c = 0x7f120248;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] Themes = { 0x7f040448 };
    public static final int Themes_waveViewStyle = 0;
    public static final int[] WaveView = { 0x7f040002, 0x7f040063, 0x7f04031a, 0x7f040449, 0x7f04044a, 0x7f04044b };
    public static final int WaveView_above_wave_color = 0;
    public static final int WaveView_blow_wave_color = 1;
    public static final int WaveView_progress = 2;
    public static final int WaveView_wave_height = 3;
    public static final int WaveView_wave_hz = 4;
    public static final int WaveView_wave_length = 5;
  }

  public static final class xml {
    private xml() {}

    public static final int file_paths = 0x7f140000;
  }
}
