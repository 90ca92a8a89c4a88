/*
 * Holds integer ids for the UI's drawables as public static final int fields, with no methods and
 * no other state, so callers simply read a field and pass the number on. The fields are grouped by
 * name prefix and listed in ascending id order, but the ids are not one unbroken run, so a field's
 * value can only be read from its declaration. All but two fields get constant expressions in
 * their declarations, which makes them compile-time constants. The other two, mr_group_collapse
 * and mr_group_expand, are blank finals assigned in the static initializer at the end, and that
 * changes how other classes see them.
 */
package app.ui.drawable;

/**
 * Resource ids of the drawables used by the UI.
 */
public final class DrawableResources {
    /**
     * The abc_ group rises by exactly one per field, from 2131165184 here to 2131165266 at
     * abc_vector_test, which is 83 values for 83 fields. Each of these is a compile-time constant,
     * so the Java compiler copies the number into every class that reads it. A changed value here
     * reaches those classes only after they are recompiled.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165184;

    public static final int abc_action_bar_item_background_material = 2131165185;

    public static final int abc_btn_borderless_material = 2131165186;

    public static final int abc_btn_check_material = 2131165187;

    /**
     * The suffixes 000 and 015 do not give id offsets: this id is 2131165188 and the _015 variant
     * below is 2131165189, one apart although the suffixes differ by 15. Never derive an id from a
     * name suffix.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165188;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131165189;

    public static final int abc_btn_colored_material = 2131165190;

    public static final int abc_btn_default_mtrl_shape = 2131165191;

    public static final int abc_btn_radio_material = 2131165192;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165193;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165194;

    /**
     * The same holds here: suffixes 00001 and 00012 map to 2131165195 and 2131165196, adjacent ids
     * with no link to the suffix values.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165195;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165196;

    /**
     * The three abc_cab_background_ fields take 2131165197 to 2131165199 in the order their names
     * sort, and that alphabetical ordering runs through the whole abc_ group.
     */
    public static final int abc_cab_background_internal_bg = 2131165197;

    public static final int abc_cab_background_top_material = 2131165198;

    public static final int abc_cab_background_top_mtrl_alpha = 2131165199;

    public static final int abc_control_background_material = 2131165200;

    public static final int abc_dialog_material_background = 2131165201;

    public static final int abc_edit_text_material = 2131165202;

    public static final int abc_ic_ab_back_material = 2131165203;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165204;

    public static final int abc_ic_clear_material = 2131165205;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165206;

    public static final int abc_ic_go_search_api_material = 2131165207;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165208;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165209;

    public static final int abc_ic_menu_overflow_material = 2131165210;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165211;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165212;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131165213;

    public static final int abc_ic_search_api_material = 2131165214;

    public static final int abc_ic_star_black_16dp = 2131165215;

    public static final int abc_ic_star_black_36dp = 2131165216;

    public static final int abc_ic_star_black_48dp = 2131165217;

    public static final int abc_ic_star_half_black_16dp = 2131165218;

    public static final int abc_ic_star_half_black_36dp = 2131165219;

    public static final int abc_ic_star_half_black_48dp = 2131165220;

    public static final int abc_ic_voice_search_api_material = 2131165221;

    /**
     * Where a name ends in holo_dark and holo_light, the dark id comes first and the light id is
     * one higher, as with 2131165222 and 2131165223 here. That matches name order, not any rule
     * the code enforces.
     */
    public static final int abc_item_background_holo_dark = 2131165222;

    public static final int abc_item_background_holo_light = 2131165223;

    public static final int abc_list_divider_mtrl_alpha = 2131165224;

    public static final int abc_list_focused_holo = 2131165225;

    public static final int abc_list_longpressed_holo = 2131165226;

    public static final int abc_list_pressed_holo_dark = 2131165227;

    public static final int abc_list_pressed_holo_light = 2131165228;

    public static final int abc_list_selector_background_transition_holo_dark = 2131165229;

    public static final int abc_list_selector_background_transition_holo_light = 2131165230;

    public static final int abc_list_selector_disabled_holo_dark = 2131165231;

    public static final int abc_list_selector_disabled_holo_light = 2131165232;

    public static final int abc_list_selector_holo_dark = 2131165233;

    public static final int abc_list_selector_holo_light = 2131165234;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165235;

    public static final int abc_popup_background_mtrl_mult = 2131165236;

    public static final int abc_ratingbar_indicator_material = 2131165237;

    public static final int abc_ratingbar_material = 2131165238;

    public static final int abc_ratingbar_small_material = 2131165239;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165240;

    /**
     * Like the check and switch fields, _000 and _005 sit on consecutive ids 2131165241 and
     * 2131165242. The suffix is part of the name only.
     */
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165241;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165242;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131165243;

    public static final int abc_scrubber_track_mtrl_alpha = 2131165244;

    public static final int abc_seekbar_thumb_material = 2131165245;

    public static final int abc_seekbar_tick_mark_material = 2131165246;

    public static final int abc_seekbar_track_material = 2131165247;

    public static final int abc_spinner_mtrl_am_alpha = 2131165248;

    public static final int abc_spinner_textfield_background_material = 2131165249;

    public static final int abc_switch_thumb_material = 2131165250;

    public static final int abc_switch_track_mtrl_alpha = 2131165251;

    public static final int abc_tab_indicator_material = 2131165252;

    public static final int abc_tab_indicator_mtrl_alpha = 2131165253;

    public static final int abc_text_cursor_material = 2131165254;

    /**
     * The text select handle fields come in dark and light pairs for left, middle and right, six
     * ids from 2131165255 to 2131165260. Each light id is its dark partner plus one.
     */
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165255;

    public static final int abc_text_select_handle_left_mtrl_light = 2131165256;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165257;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131165258;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131165259;

    public static final int abc_text_select_handle_right_mtrl_light = 2131165260;

    public static final int abc_textfield_activated_mtrl_alpha = 2131165261;

    public static final int abc_textfield_default_mtrl_alpha = 2131165262;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165263;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131165264;

    public static final int abc_textfield_search_material = 2131165265;

    /**
     * This is the last abc_ id. The next field, ic_audiotrack_dark, is 2131165369, 103 higher, so
     * stepping from one field to the next by adding one does not hold across groups.
     */
    public static final int abc_vector_test = 2131165266;

    public static final int ic_audiotrack_dark = 2131165369;

    public static final int ic_audiotrack_light = 2131165370;

    /**
     * The ids are not contiguous even inside a prefix. ic_audiotrack_light is 2131165370 while
     * this field is 2131165372, a step of two.
     */
    public static final int ic_dialog_close_dark = 2131165372;

    public static final int ic_dialog_close_light = 2131165373;

    /**
     * The sixteen collapse frames 00 to 15 use consecutive ids from 2131165374 to 2131165389.
     * Within this run only, frame n is 2131165374 + n, so frame 07 is 2131165381, which matches
     * its declaration.
     */
    public static final int ic_group_collapse_00 = 2131165374;

    public static final int ic_group_collapse_01 = 2131165375;

    public static final int ic_group_collapse_02 = 2131165376;

    public static final int ic_group_collapse_03 = 2131165377;

    public static final int ic_group_collapse_04 = 2131165378;

    public static final int ic_group_collapse_05 = 2131165379;

    public static final int ic_group_collapse_06 = 2131165380;

    public static final int ic_group_collapse_07 = 2131165381;

    public static final int ic_group_collapse_08 = 2131165382;

    public static final int ic_group_collapse_09 = 2131165383;

    public static final int ic_group_collapse_10 = 2131165384;

    public static final int ic_group_collapse_11 = 2131165385;

    public static final int ic_group_collapse_12 = 2131165386;

    public static final int ic_group_collapse_13 = 2131165387;

    public static final int ic_group_collapse_14 = 2131165388;

    public static final int ic_group_collapse_15 = 2131165389;

    /**
     * The expand frames start right after collapse frame 15, at 2131165390. Within this run frame
     * n is 2131165390 + n, so frame 15 is 2131165405. The same arithmetic is wrong outside this
     * run.
     */
    public static final int ic_group_expand_00 = 2131165390;

    public static final int ic_group_expand_01 = 2131165391;

    public static final int ic_group_expand_02 = 2131165392;

    public static final int ic_group_expand_03 = 2131165393;

    public static final int ic_group_expand_04 = 2131165394;

    public static final int ic_group_expand_05 = 2131165395;

    public static final int ic_group_expand_06 = 2131165396;

    public static final int ic_group_expand_07 = 2131165397;

    public static final int ic_group_expand_08 = 2131165398;

    public static final int ic_group_expand_09 = 2131165399;

    public static final int ic_group_expand_10 = 2131165400;

    public static final int ic_group_expand_11 = 2131165401;

    public static final int ic_group_expand_12 = 2131165402;

    public static final int ic_group_expand_13 = 2131165403;

    public static final int ic_group_expand_14 = 2131165404;

    public static final int ic_group_expand_15 = 2131165405;

    /**
     * Pause, play and stop each have a dark id followed by a light id one higher, six values from
     * 2131165406 to 2131165411.
     */
    public static final int ic_media_pause_dark = 2131165406;

    public static final int ic_media_pause_light = 2131165407;

    public static final int ic_media_play_dark = 2131165408;

    public static final int ic_media_play_light = 2131165409;

    public static final int ic_media_stop_dark = 2131165410;

    public static final int ic_media_stop_light = 2131165411;

    /**
     * The connected frames 00 to 30 form 31 dark and light pairs, 62 ids from 2131165430 to
     * 2131165491. Frame n dark is 2131165430 + 2n and its light partner is one more, so frame 12
     * gives 2131165454 and 2131165455, as declared. This run starts 19 above ic_media_stop_light,
     * so it does not continue the media ids.
     */
    public static final int ic_mr_button_connected_00_dark = 2131165430;

    public static final int ic_mr_button_connected_00_light = 2131165431;

    public static final int ic_mr_button_connected_01_dark = 2131165432;

    public static final int ic_mr_button_connected_01_light = 2131165433;

    public static final int ic_mr_button_connected_02_dark = 2131165434;

    public static final int ic_mr_button_connected_02_light = 2131165435;

    public static final int ic_mr_button_connected_03_dark = 2131165436;

    public static final int ic_mr_button_connected_03_light = 2131165437;

    public static final int ic_mr_button_connected_04_dark = 2131165438;

    public static final int ic_mr_button_connected_04_light = 2131165439;

    public static final int ic_mr_button_connected_05_dark = 2131165440;

    public static final int ic_mr_button_connected_05_light = 2131165441;

    public static final int ic_mr_button_connected_06_dark = 2131165442;

    public static final int ic_mr_button_connected_06_light = 2131165443;

    public static final int ic_mr_button_connected_07_dark = 2131165444;

    public static final int ic_mr_button_connected_07_light = 2131165445;

    public static final int ic_mr_button_connected_08_dark = 2131165446;

    public static final int ic_mr_button_connected_08_light = 2131165447;

    public static final int ic_mr_button_connected_09_dark = 2131165448;

    public static final int ic_mr_button_connected_09_light = 2131165449;

    public static final int ic_mr_button_connected_10_dark = 2131165450;

    public static final int ic_mr_button_connected_10_light = 2131165451;

    public static final int ic_mr_button_connected_11_dark = 2131165452;

    public static final int ic_mr_button_connected_11_light = 2131165453;

    public static final int ic_mr_button_connected_12_dark = 2131165454;

    public static final int ic_mr_button_connected_12_light = 2131165455;

    public static final int ic_mr_button_connected_13_dark = 2131165456;

    public static final int ic_mr_button_connected_13_light = 2131165457;

    public static final int ic_mr_button_connected_14_dark = 2131165458;

    public static final int ic_mr_button_connected_14_light = 2131165459;

    public static final int ic_mr_button_connected_15_dark = 2131165460;

    public static final int ic_mr_button_connected_15_light = 2131165461;

    public static final int ic_mr_button_connected_16_dark = 2131165462;

    public static final int ic_mr_button_connected_16_light = 2131165463;

    public static final int ic_mr_button_connected_17_dark = 2131165464;

    public static final int ic_mr_button_connected_17_light = 2131165465;

    public static final int ic_mr_button_connected_18_dark = 2131165466;

    public static final int ic_mr_button_connected_18_light = 2131165467;

    public static final int ic_mr_button_connected_19_dark = 2131165468;

    public static final int ic_mr_button_connected_19_light = 2131165469;

    public static final int ic_mr_button_connected_20_dark = 2131165470;

    public static final int ic_mr_button_connected_20_light = 2131165471;

    public static final int ic_mr_button_connected_21_dark = 2131165472;

    public static final int ic_mr_button_connected_21_light = 2131165473;

    public static final int ic_mr_button_connected_22_dark = 2131165474;

    public static final int ic_mr_button_connected_22_light = 2131165475;

    public static final int ic_mr_button_connected_23_dark = 2131165476;

    public static final int ic_mr_button_connected_23_light = 2131165477;

    public static final int ic_mr_button_connected_24_dark = 2131165478;

    public static final int ic_mr_button_connected_24_light = 2131165479;

    public static final int ic_mr_button_connected_25_dark = 2131165480;

    public static final int ic_mr_button_connected_25_light = 2131165481;

    public static final int ic_mr_button_connected_26_dark = 2131165482;

    public static final int ic_mr_button_connected_26_light = 2131165483;

    public static final int ic_mr_button_connected_27_dark = 2131165484;

    public static final int ic_mr_button_connected_27_light = 2131165485;

    public static final int ic_mr_button_connected_28_dark = 2131165486;

    public static final int ic_mr_button_connected_28_light = 2131165487;

    public static final int ic_mr_button_connected_29_dark = 2131165488;

    public static final int ic_mr_button_connected_29_light = 2131165489;

    public static final int ic_mr_button_connected_30_dark = 2131165490;

    public static final int ic_mr_button_connected_30_light = 2131165491;

    /**
     * The connecting frames follow straight on from connected frame 30 and use the same layout.
     * Frame n dark is 2131165492 + 2n, so frame 30 dark is 2131165552 and its light partner is
     * 2131165553, the values declared at the end of this run.
     */
    public static final int ic_mr_button_connecting_00_dark = 2131165492;

    public static final int ic_mr_button_connecting_00_light = 2131165493;

    public static final int ic_mr_button_connecting_01_dark = 2131165494;

    public static final int ic_mr_button_connecting_01_light = 2131165495;

    public static final int ic_mr_button_connecting_02_dark = 2131165496;

    public static final int ic_mr_button_connecting_02_light = 2131165497;

    public static final int ic_mr_button_connecting_03_dark = 2131165498;

    public static final int ic_mr_button_connecting_03_light = 2131165499;

    public static final int ic_mr_button_connecting_04_dark = 2131165500;

    public static final int ic_mr_button_connecting_04_light = 2131165501;

    public static final int ic_mr_button_connecting_05_dark = 2131165502;

    public static final int ic_mr_button_connecting_05_light = 2131165503;

    public static final int ic_mr_button_connecting_06_dark = 2131165504;

    public static final int ic_mr_button_connecting_06_light = 2131165505;

    public static final int ic_mr_button_connecting_07_dark = 2131165506;

    public static final int ic_mr_button_connecting_07_light = 2131165507;

    public static final int ic_mr_button_connecting_08_dark = 2131165508;

    public static final int ic_mr_button_connecting_08_light = 2131165509;

    public static final int ic_mr_button_connecting_09_dark = 2131165510;

    public static final int ic_mr_button_connecting_09_light = 2131165511;

    public static final int ic_mr_button_connecting_10_dark = 2131165512;

    public static final int ic_mr_button_connecting_10_light = 2131165513;

    public static final int ic_mr_button_connecting_11_dark = 2131165514;

    public static final int ic_mr_button_connecting_11_light = 2131165515;

    public static final int ic_mr_button_connecting_12_dark = 2131165516;

    public static final int ic_mr_button_connecting_12_light = 2131165517;

    public static final int ic_mr_button_connecting_13_dark = 2131165518;

    public static final int ic_mr_button_connecting_13_light = 2131165519;

    public static final int ic_mr_button_connecting_14_dark = 2131165520;

    public static final int ic_mr_button_connecting_14_light = 2131165521;

    public static final int ic_mr_button_connecting_15_dark = 2131165522;

    public static final int ic_mr_button_connecting_15_light = 2131165523;

    public static final int ic_mr_button_connecting_16_dark = 2131165524;

    public static final int ic_mr_button_connecting_16_light = 2131165525;

    public static final int ic_mr_button_connecting_17_dark = 2131165526;

    public static final int ic_mr_button_connecting_17_light = 2131165527;

    public static final int ic_mr_button_connecting_18_dark = 2131165528;

    public static final int ic_mr_button_connecting_18_light = 2131165529;

    public static final int ic_mr_button_connecting_19_dark = 2131165530;

    public static final int ic_mr_button_connecting_19_light = 2131165531;

    public static final int ic_mr_button_connecting_20_dark = 2131165532;

    public static final int ic_mr_button_connecting_20_light = 2131165533;

    public static final int ic_mr_button_connecting_21_dark = 2131165534;

    public static final int ic_mr_button_connecting_21_light = 2131165535;

    public static final int ic_mr_button_connecting_22_dark = 2131165536;

    public static final int ic_mr_button_connecting_22_light = 2131165537;

    public static final int ic_mr_button_connecting_23_dark = 2131165538;

    public static final int ic_mr_button_connecting_23_light = 2131165539;

    public static final int ic_mr_button_connecting_24_dark = 2131165540;

    public static final int ic_mr_button_connecting_24_light = 2131165541;

    public static final int ic_mr_button_connecting_25_dark = 2131165542;

    public static final int ic_mr_button_connecting_25_light = 2131165543;

    public static final int ic_mr_button_connecting_26_dark = 2131165544;

    public static final int ic_mr_button_connecting_26_light = 2131165545;

    public static final int ic_mr_button_connecting_27_dark = 2131165546;

    public static final int ic_mr_button_connecting_27_light = 2131165547;

    public static final int ic_mr_button_connecting_28_dark = 2131165548;

    public static final int ic_mr_button_connecting_28_light = 2131165549;

    public static final int ic_mr_button_connecting_29_dark = 2131165550;

    public static final int ic_mr_button_connecting_29_light = 2131165551;

    public static final int ic_mr_button_connecting_30_dark = 2131165552;

    public static final int ic_mr_button_connecting_30_light = 2131165553;

    /**
     * After the frame runs come the disabled, disconnected and grey ids, 2131165554 to 2131165558
     * in name order. They do not continue any frame-number formula.
     */
    public static final int ic_mr_button_disabled_dark = 2131165554;

    public static final int ic_mr_button_disabled_light = 2131165555;

    public static final int ic_mr_button_disconnected_dark = 2131165556;

    public static final int ic_mr_button_disconnected_light = 2131165557;

    public static final int ic_mr_button_grey = 2131165558;

    /**
     * Here id order follows name sorting rather than dark and light pairing. speaker_dark is
     * 2131165563, but speaker_light is 2131165566, because the speaker_group pair sits between
     * them at 2131165564 and 2131165565. Do not assume a light id is always its dark id plus one.
     */
    public static final int ic_vol_type_speaker_dark = 2131165563;

    public static final int ic_vol_type_speaker_group_dark = 2131165564;

    public static final int ic_vol_type_speaker_group_light = 2131165565;

    public static final int ic_vol_type_speaker_light = 2131165566;

    public static final int ic_vol_type_tv_dark = 2131165567;

    public static final int ic_vol_type_tv_light = 2131165568;

    /**
     * The mr_ fields run by one from 2131165578 up to mr_vol_type_audiotrack_light at 2131165597.
     * That includes the two values set in the static initializer below, 2131165588 and 2131165589.
     */
    public static final int mr_button_connected_dark = 2131165578;

    public static final int mr_button_connected_light = 2131165579;

    public static final int mr_button_connecting_dark = 2131165580;

    public static final int mr_button_connecting_light = 2131165581;

    public static final int mr_button_dark = 2131165582;

    public static final int mr_button_light = 2131165583;

    public static final int mr_dialog_close_dark = 2131165584;

    public static final int mr_dialog_close_light = 2131165585;

    public static final int mr_dialog_material_background_dark = 2131165586;

    public static final int mr_dialog_material_background_light = 2131165587;

    /**
     * This field is a blank final with no initializer, so it is not a compile-time constant even
     * though it is static and final. Readers fetch it from this class at run time, and reading it
     * causes this class to be initialized first. It also cannot serve as a case label in a switch
     * or as an annotation element value, unlike the neighbouring fields. Its value is 2131165588,
     * set in the static initializer.
     */
    public static final int mr_group_collapse;

    /**
     * This field works the same way as mr_group_collapse: a blank final assigned 2131165589 in the
     * static initializer, read at run time and not usable where Java needs a constant expression.
     */
    public static final int mr_group_expand;

    /**
     * The sequence resumes at 2131165590, directly after the two static-initializer values
     * 2131165588 and 2131165589. Ascending order therefore holds across them: 2131165587, then
     * 588, 589 and 590.
     */
    public static final int mr_media_pause_dark = 2131165590;

    public static final int mr_media_pause_light = 2131165591;

    public static final int mr_media_play_dark = 2131165592;

    public static final int mr_media_play_light = 2131165593;

    public static final int mr_media_stop_dark = 2131165594;

    public static final int mr_media_stop_light = 2131165595;

    public static final int mr_vol_type_audiotrack_dark = 2131165596;

    public static final int mr_vol_type_audiotrack_light = 2131165597;

    /**
     * The notification ids continue straight on from mr_vol_type_audiotrack_light at 2131165597.
     * They run by one from 2131165598 to notify_panel_notification_icon_bg at 2131165609, twelve
     * values in name order.
     */
    public static final int notification_action_background = 2131165598;

    public static final int notification_bg = 2131165599;

    public static final int notification_bg_low = 2131165600;

    public static final int notification_bg_low_normal = 2131165601;

    public static final int notification_bg_low_pressed = 2131165602;

    public static final int notification_bg_normal = 2131165603;

    public static final int notification_bg_normal_pressed = 2131165604;

    public static final int notification_icon_background = 2131165605;

    public static final int notification_template_icon_bg = 2131165606;

    public static final int notification_template_icon_low_bg = 2131165607;

    public static final int notification_tile_bg = 2131165608;

    public static final int notify_panel_notification_icon_bg = 2131165609;

    /**
     * The last two ids jump from 2131165609 to 2131165662 and 2131165663, a dark then light pair.
     * This is another spot where neighbouring fields are not one apart.
     */
    public static final int tooltip_frame_dark = 2131165662;

    public static final int tooltip_frame_light = 2131165663;

    static {
        // This runs once, during class initialization, and is the only assignment Java allows to
        // this blank final. Deleting it is a compile error. Moving the number into the declaration
        // would turn the field into a compile-time constant inlined into readers, like every other
        // field here, and would change which code can use it.
        mr_group_collapse = 2131165588;
        // This assignment gives 2131165589, one above mr_group_collapse, which keeps the
        // declaration order and the ascending id order in step. Both assignments must stay in this
        // block, because a blank static final has to be definitely assigned by the end of static
        // initialization.
        mr_group_expand = 2131165589;
    }
}
