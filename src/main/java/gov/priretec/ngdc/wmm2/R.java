package gov.priretec.ngdc.wmm2;

public final class R {
    private R() {}
    public static final class anim {
        private anim() {}

        public static int drop_in = 2130771992;
        public static int fade_in = 2130771993;
        public static int fade_out = 2130771994;
        public static int slide_in_bottom = 2130771996;
        public static int slide_out_bottom = 2130771997;
    }

    public static final class attr {
        private attr() {}

        public static int metaButtonBarButtonStyle = 2130903409;
        public static int metaButtonBarStyle = 2130903410;
    }

    public static final class color {
        private color() {}

        public static int apptheme_color = 2131034141;
        public static int black = 2131034146;
        public static int black_overlay = 2131034147;
        public static int blue = 2131034148;
        public static int gray = 2131034176;
        public static int light_blue = 2131034179;
        public static int light_gray = 2131034180;
        public static int mid_gray = 2131034193;
        public static int orange = 2131034197;
        public static int red = 2131034206;
        public static int trans_black = 2131034221;
        public static int trans_blue = 2131034222;
        public static int transparent = 2131034223;
        public static int white = 2131034224;
        public static int white_overlay = 2131034225;
    }

    public static final class dimen {
        private dimen() {}

        public static int tab_host_default_height = 2131099770;
    }

    public static final class drawable {
        private drawable() {}

        public static int apptheme_activated_background_holo_dark = 2131165263;
        public static int apptheme_activated_background_holo_light = 2131165264;
        public static int apptheme_btn_default_disabled_focused_holo_dark = 2131165265;
        public static int apptheme_btn_default_disabled_focused_holo_light = 2131165266;
        public static int apptheme_btn_default_disabled_holo_dark = 2131165267;
        public static int apptheme_btn_default_disabled_holo_light = 2131165268;
        public static int apptheme_btn_default_focused_holo_dark = 2131165269;
        public static int apptheme_btn_default_focused_holo_light = 2131165270;
        public static int apptheme_btn_default_holo_dark = 2131165271;
        public static int apptheme_btn_default_holo_light = 2131165272;
        public static int apptheme_btn_default_normal_holo_dark = 2131165273;
        public static int apptheme_btn_default_normal_holo_light = 2131165274;
        public static int apptheme_btn_default_pressed_holo_dark = 2131165275;
        public static int apptheme_btn_default_pressed_holo_light = 2131165276;
        public static int apptheme_btn_radio_holo_dark = 2131165277;
        public static int apptheme_btn_radio_holo_light = 2131165278;
        public static int apptheme_btn_radio_off_disabled_focused_holo_dark = 2131165279;
        public static int apptheme_btn_radio_off_disabled_focused_holo_light = 2131165280;
        public static int apptheme_btn_radio_off_disabled_holo_dark = 2131165281;
        public static int apptheme_btn_radio_off_disabled_holo_light = 2131165282;
        public static int apptheme_btn_radio_off_focused_holo_dark = 2131165283;
        public static int apptheme_btn_radio_off_focused_holo_light = 2131165284;
        public static int apptheme_btn_radio_off_holo_dark = 2131165285;
        public static int apptheme_btn_radio_off_holo_light = 2131165286;
        public static int apptheme_btn_radio_off_pressed_holo_dark = 2131165287;
        public static int apptheme_btn_radio_off_pressed_holo_light = 2131165288;
        public static int apptheme_btn_radio_on_disabled_focused_holo_dark = 2131165289;
        public static int apptheme_btn_radio_on_disabled_focused_holo_light = 2131165290;
        public static int apptheme_btn_radio_on_disabled_holo_dark = 2131165291;
        public static int apptheme_btn_radio_on_disabled_holo_light = 2131165292;
        public static int apptheme_btn_radio_on_focused_holo_dark = 2131165293;
        public static int apptheme_btn_radio_on_focused_holo_light = 2131165294;
        public static int apptheme_btn_radio_on_holo_dark = 2131165295;
        public static int apptheme_btn_radio_on_holo_light = 2131165296;
        public static int apptheme_btn_radio_on_pressed_holo_dark = 2131165297;
        public static int apptheme_btn_radio_on_pressed_holo_light = 2131165298;
        public static int apptheme_edit_text_holo_dark = 2131165299;
        public static int apptheme_edit_text_holo_light = 2131165300;
        public static int apptheme_ic_navigation_drawer = 2131165301;
        public static int apptheme_item_background_holo_dark = 2131165302;
        public static int apptheme_item_background_holo_light = 2131165303;
        public static int apptheme_list_activated_holo = 2131165304;
        public static int apptheme_list_focused_holo = 2131165305;
        public static int apptheme_list_longpressed_holo = 2131165306;
        public static int apptheme_list_pressed_holo_dark = 2131165307;
        public static int apptheme_list_pressed_holo_light = 2131165308;
        public static int apptheme_list_selector_background_transition_holo_dark = 2131165309;
        public static int apptheme_list_selector_background_transition_holo_light = 2131165310;
        public static int apptheme_list_selector_disabled_holo_dark = 2131165311;
        public static int apptheme_list_selector_disabled_holo_light = 2131165312;
        public static int apptheme_list_selector_holo_dark = 2131165313;
        public static int apptheme_list_selector_holo_light = 2131165314;
        public static int apptheme_switch_bg_disabled_holo_dark = 2131165315;
        public static int apptheme_switch_bg_disabled_holo_light = 2131165316;
        public static int apptheme_switch_bg_focused_holo_dark = 2131165317;
        public static int apptheme_switch_bg_focused_holo_light = 2131165318;
        public static int apptheme_switch_bg_holo_dark = 2131165319;
        public static int apptheme_switch_bg_holo_light = 2131165320;
        public static int apptheme_switch_inner_holo_dark = 2131165321;
        public static int apptheme_switch_inner_holo_light = 2131165322;
        public static int apptheme_switch_thumb_activated_holo_dark = 2131165323;
        public static int apptheme_switch_thumb_activated_holo_light = 2131165324;
        public static int apptheme_switch_thumb_disabled_holo_dark = 2131165325;
        public static int apptheme_switch_thumb_disabled_holo_light = 2131165326;
        public static int apptheme_switch_thumb_holo_dark = 2131165327;
        public static int apptheme_switch_thumb_holo_light = 2131165328;
        public static int apptheme_switch_thumb_pressed_holo_dark = 2131165329;
        public static int apptheme_switch_thumb_pressed_holo_light = 2131165330;
        public static int apptheme_switch_track_holo_dark = 2131165331;
        public static int apptheme_switch_track_holo_light = 2131165332;
        public static int apptheme_tab_indicator_holo = 2131165333;
        public static int apptheme_tab_selected_focused_holo = 2131165334;
        public static int apptheme_tab_selected_holo = 2131165335;
        public static int apptheme_tab_selected_pressed_holo = 2131165336;
        public static int apptheme_tab_unselected_focused_holo = 2131165337;
        public static int apptheme_tab_unselected_holo = 2131165338;
        public static int apptheme_tab_unselected_pressed_holo = 2131165339;
        public static int apptheme_textfield_activated_holo_dark = 2131165340;
        public static int apptheme_textfield_activated_holo_light = 2131165341;
        public static int apptheme_textfield_default_holo_dark = 2131165342;
        public static int apptheme_textfield_default_holo_light = 2131165343;
        public static int apptheme_textfield_disabled_focused_holo_dark = 2131165344;
        public static int apptheme_textfield_disabled_focused_holo_light = 2131165345;
        public static int apptheme_textfield_disabled_holo_dark = 2131165346;
        public static int apptheme_textfield_disabled_holo_light = 2131165347;
        public static int apptheme_textfield_focused_holo_dark = 2131165348;
        public static int apptheme_textfield_focused_holo_light = 2131165349;
        public static int color_button = 2131165365;
        public static int compass = 2131165385;
        public static int emag1 = 2131165386;
        public static int emag2 = 2131165387;
        public static int ic_action_2d = 2131165391;
        public static int ic_action_3d = 2131165392;
        public static int ic_action_compass = 2131165393;
        public static int ic_action_database = 2131165394;
        public static int ic_action_edit = 2131165395;
        public static int ic_action_email = 2131165396;
        public static int ic_action_group = 2131165397;
        public static int ic_action_help = 2131165398;
        public static int ic_action_layers = 2131165399;
        public static int ic_action_locate = 2131165400;
        public static int ic_action_phone = 2131165401;
        public static int ic_action_refresh = 2131165402;
        public static int ic_action_settings = 2131165403;
        public static int ic_action_storage = 2131165404;
        public static int ic_action_tutorial = 2131165405;
        public static int ic_bronze = 2131165406;
        public static int ic_emag = 2131165407;
        public static int ic_facebook = 2131165408;
        public static int ic_globe = 2131165409;
        public static int ic_gold = 2131165410;
        public static int ic_googlemap = 2131165411;
        public static int ic_launcher = 2131165412;
        public static int ic_noaa = 2131165413;
        public static int ic_placeholder = 2131165414;
        public static int ic_platinum = 2131165415;
        public static int ic_silver = 2131165416;
        public static int ic_summary = 2131165417;
        public static int ic_twitter = 2131165418;
        public static int ic_wmm = 2131165419;
        public static int icon_home = 2131165420;
        public static int icon_setting = 2131165421;
        public static int popup_border = 2131165434;
        public static int popup_border_white = 2131165435;
        public static int round_button = 2131165436;
        public static int round_button_gray = 2131165437;
        public static int round_button_white = 2131165438;
        public static int round_indicator = 2131165439;
        public static int scaled_tutorial_icon = 2131165440;
        public static int summary_image_border = 2131165441;
        public static int tab_dim = 2131165442;
        public static int wmm1 = 2131165446;
        public static int wmm2 = 2131165447;
    }

    public static final class id {
        private id() {}

        public static int activate_audio_button = 2131230786;
        public static int advance_results = 2131230791;
        public static int altitude_spinner = 2131230796;
        public static int altitude_text = 2131230797;
        public static int audio_radio_group = 2131230805;
        public static int banner_close_button = 2131230810;
        public static int banner_layout = 2131230811;
        public static int banner_text = 2131230812;
        public static int calculate_button = 2131230826;
        public static int channel_radiogroup = 2131230836;
        public static int checkbox_flight_mode_estimation = 2131230838;
        public static int clear_data_button = 2131230841;
        public static int compass_dimension_button = 2131230847;
        public static int compass_line_view = 2131230848;
        public static int compass_view = 2131230849;
        public static int compass_view_2D = 2131230850;
        public static int compass_view_3D = 2131230851;
        public static int d_change = 2131230860;
        public static int d_error = 2131230861;
        public static int d_value = 2131230862;
        public static int data_format_button = 2131230864;
        public static int date_picker = 2131230865;
        public static int degree_text_view = 2131230870;
        public static int east = 2131230891;
        public static int email_button = 2131230893;
        public static int end_flight_text = 2131230895;
        public static int export_backup_button = 2131230899;
        public static int export_data_button = 2131230900;
        public static int f_change = 2131230901;
        public static int f_error = 2131230902;
        public static int f_value = 2131230903;
        public static int feedback_button = 2131230904;
        public static int filter_button = 2131230908;
        public static int flight_duration_edit_button = 2131230909;
        public static int flight_duration_message = 2131230910;
        public static int flight_duration_picker = 2131230911;
        public static int flight_no_text = 2131230912;
        public static int fmag_graph = 2131230914;
        public static int h_change = 2131230924;
        public static int h_error = 2131230925;
        public static int h_value = 2131230926;
        public static int help_button = 2131230927;
        public static int help_network_button = 2131230928;
        public static int hmag_graph = 2131230929;
        public static int i_change = 2131230935;
        public static int i_error = 2131230936;
        public static int i_value = 2131230937;
        public static int import_backup_button = 2131230946;
        public static int latitude_radiogroup = 2131230953;
        public static int latitude_text = 2131230954;
        public static int layer_button = 2131230955;
        public static int layer_spinner = 2131230956;
        public static int location_button = 2131230966;
        public static int location_spinner = 2131230967;
        public static int longitude_radiogroup = 2131230968;
        public static int longitude_text = 2131230969;
        public static int lowerbound = 2131230970;
        public static int magnetic_anomaly_arc = 2131230971;
        public static int magnetic_declination_text_view = 2131230972;
        public static int magnetic_degree_text_view = 2131230973;
        public static int magnetic_storm_arc = 2131230974;
        public static int magtivity_button = 2131230975;
        public static int magtivity_status_image = 2131230976;
        public static int magtivity_status_label = 2131230977;
        public static int map_container = 2131230978;
        public static int measure_view = 2131230981;
        public static int model_spinner = 2131230985;
        public static int my_status_button = 2131230988;
        public static int mydata_graph = 2131230989;
        public static int mydata_map = 2131230990;
        public static int network_layout = 2131230991;
        public static int network_spinner = 2131230992;
        public static int north = 2131230999;
        public static int num_of_points_image = 2131231003;
        public static int num_of_points_label = 2131231004;
        public static int polling_layout = 2131231016;
        public static int polling_rate_flight_spinner = 2131231017;
        public static int polling_rate_spinner = 2131231018;
        public static int privacy_policy_button = 2131231021;
        public static int progressBar1 = 2131231022;
        public static int realtabcontent = 2131231027;
        public static int record_button = 2131231028;
        public static int refresh_button = 2131231030;
        public static int reset_sphere_button = 2131231031;
        public static int scale = 2131231038;
        public static int scale_colors = 2131231039;
        public static int settings_layout = 2131231055;
        public static int share_image_view = 2131231056;
        public static int share_summary_image_view = 2131231057;
        public static int simple_results = 2131231067;
        public static int south = 2131231070;
        public static int sphere_view = 2131231073;
        public static int spinner_icon = 2131231074;
        public static int spinner_text = 2131231075;
        public static int start_flight_text = 2131231089;
        public static int summary_button = 2131231096;
        public static int summary_graph_view = 2131231097;
        public static int summary_map_view = 2131231098;
        public static int summary_title = 2131231099;
        public static int tab_icon = 2131231102;
        public static int tab_icon2 = 2131231103;
        public static int tab_notification = 2131231104;
        public static int tab_title = 2131231105;
        public static int tableLayout = 2131231106;
        public static int toggle_results = 2131231130;
        public static int true_direction_view = 2131231136;
        public static int tutorial_button = 2131231137;
        public static int uniq_loc_image = 2131231140;
        public static int uniq_loc_label = 2131231141;
        public static int upperbound = 2131231143;
        public static int version_number_text = 2131231145;
        public static int warnning_text = 2131231154;
        public static int webView = 2131231155;
        public static int west = 2131231156;
        public static int x_audio_radio = 2131231162;
        public static int x_change = 2131231163;
        public static int x_error = 2131231164;
        public static int x_gradient_layout = 2131231165;
        public static int x_text_value = 2131231168;
        public static int x_value = 2131231169;
        public static int y_audio_radio = 2131231170;
        public static int y_change = 2131231171;
        public static int y_error = 2131231172;
        public static int y_gradient_layout = 2131231173;
        public static int y_text_value = 2131231174;
        public static int y_value = 2131231175;
        public static int z_audio_radio = 2131231176;
        public static int z_change = 2131231177;
        public static int z_error = 2131231178;
        public static int z_gradient_layout = 2131231179;
        public static int z_text_value = 2131231180;
        public static int z_value = 2131231181;
        public static int zmag_graph = 2131231182;
    }

    public static final class layout {
        private layout() {}

        public static int compass_fragment = 2131427356;
        public static int crowdmag_fragment = 2131427357;
        public static int flightmode_fragment = 2131427359;
        public static int main_activity = 2131427361;
        public static int mydata_fragment = 2131427362;
        public static int mystatus = 2131427363;
        public static int popup_results = 2131427379;
        public static int settings_fragment = 2131427383;
        public static int spinner_icon_item = 2131427385;
        public static int spinner_item = 2131427386;
        public static int summary = 2131427387;
        public static int tab_indicator = 2131427389;
        public static int wmm_fragment = 2131427390;
    }

    public static final class menu {
        private menu() {}

        public static int compass_menu = 2131492864;
        public static int crowdmag_menu = 2131492865;
        public static int mydata_menu = 2131492866;
        public static int wmm_menu = 2131492867;
    }

    public static final class raw {
        private raw() {}

        public static int airportdata = 2131558400;
        public static int clear = 2131558401;
        public static int click = 2131558402;
        public static int mod = 2131558403;
        public static int pure = 2131558404;
        public static int wmmhr2025 = 2131558405;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int background_recording_enable = 2131623965;
        public static int backgroundrecording_helpmessage = 2131623966;
        public static int backgroundreporting_helpmessage = 2131623967;
        public static int changes = 2131623968;
        public static int clear_button = 2131623969;
        public static int clear_data = 2131623970;
        public static int close = 2131623971;
        public static int compass_fragment_title = 2131623990;
        public static int compass_helpmessage = 2131623991;
        public static int crowdmag_fragment_title = 2131623992;
        public static int d_deg = 2131623993;
        public static int email = 2131623994;
        public static int enable_warnning = 2131623995;
        public static int errors = 2131623996;
        public static int export_backup = 2131623997;
        public static int export_data = 2131623998;
        public static int f_nt = 2131623999;
        public static int feedback = 2131624000;
        public static int fields = 2131624001;
        public static int flight_mode_enable = 2131624002;
        public static int flightmode_helpmessage = 2131624003;
        public static int h_nt = 2131624004;
        public static int help = 2131624005;
        public static int i_deg = 2131624006;
        public static int import_backup = 2131624007;
        public static int location_accuracy = 2131624008;
        public static int location_button = 2131624009;
        public static int mydata_fragment_title = 2131624010;
        public static int polling_rate = 2131624012;
        public static int privacy_policy = 2131624013;
        public static int push_notifications_enable = 2131624014;
        public static int record_button = 2131624015;
        public static int refresh_button = 2131624016;
        public static int settings_fragment_title = 2131624018;
        public static int share_data = 2131624019;
        public static int survey_text = 2131624021;
        public static int tutorial = 2131624022;
        public static int values = 2131624023;
        public static int wmm_fragment_title = 2131624024;
        public static int wmm_tab_title = 2131624025;
        public static int x_nt = 2131624026;
        public static int y_nt = 2131624027;
        public static int z_nt = 2131624028;
    }

    public static final class style {
        private style() {}

        public static int AppBaseTheme = 2131689477;
        public static int AppTheme = 2131689478;
        public static int AutoCompleteTextViewAppTheme = 2131689479;
        public static int ButtonAppTheme = 2131689636;
        public static int ButtonBar = 2131689637;
        public static int ButtonBarButton = 2131689638;
        public static int FullscreenActionBarStyle = 2131689639;
        public static int FullscreenTheme = 2131689640;
        public static int ImageButtonAppTheme = 2131689641;
        public static int PopupAnimation = 2131689652;
        public static int RobotoTextViewStyleEn = 2131689653;
        public static int TabAppTheme = 2131689674;
        public static int TabTextAppTheme = 2131689675;
    }

    public static final class styleable {
        private styleable() {}

        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
        public static int[] ButtonBarContainerTheme = {2130903409, 2130903410};
    }

    public static final class xml {
        private xml() {}

        public static int provider_paths = 2131820544;
    }
}
