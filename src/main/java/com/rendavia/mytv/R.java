package com.rendavia.mytv;

public final class R {
    public static final class attr {
        public static final int entrySummaries = 0x7f010000;
    }
    public static final class color {
        public static final int black_overlay=0x7f050000;
        public static final int blue=0x7f050001;
        public static final int ijk_transparent=0x7f050002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int setting_text_size=0x7f060002;
        public static final int channel_text_size=0x7f060003;
        public static final int channel_num_size=0x7f060004;
        public static final int channel_name_size=0x7f060005;
        public static final int channel_epg_size=0x7f060006;
        public static final int channel_text_width=0x7f060008;
        public static final int channel_epg_width=0x7f060009;
        public static final int divider_height=0x7f060007;
    }
    public static final class drawable {
        public static final int anim=0x7f020000;
        public static final int channelinfo_bg=0x7f020001;
        public static final int control_bar=0x7f020002;
        public static final int dangbei=0x7f020003;
        public static final int db_enter=0x7f020004;
        public static final int dbad=0x7f020005;
        public static final int home_bg=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int item_bg_selector=0x7f020009;
        public static final int loading=0x7f02000a;
        public static final int menu_icon=0x7f02000b;
        public static final int menu_ok=0x7f02000c;
        public static final int progress_bar_bg=0x7f02000d;
        public static final int progress_bar_full=0x7f02000e;
        public static final int qrcode=0x7f02000f;
    }
    public static final class id {
        public static final int channelnum=0x7f070003;
        public static final int dbad=0x7f07000f;
        public static final int ijkplayer=0x7f070002;
        public static final int ll_epg=0x7f070004;
        public static final int ll_info=0x7f070009;
        public static final int ll_setting=0x7f070012;
        public static final int ll_typeSelect=0x7f07000c;
        public static final int lv_left=0x7f07000d;
        public static final int lv_right=0x7f07000e;
        public static final int lv_setting=0x7f070013;
        public static final int pbNormal=0x7f07000a;
        public static final int render_view=0x7f070000;
        public static final int tip_control_chname=0x7f070006;
        public static final int tip_control_epg1=0x7f070007;
        public static final int tip_control_epg2=0x7f070008;
        public static final int tip_control_tipnum=0x7f070005;
        public static final int tv_info=0x7f07000b;
        public static final int tv_loadinginfo=0x7f070014;
        public static final int txt_item=0x7f070010;
        public static final int txt_item_setting=0x7f070011;
        public static final int xcplayer=0x7f070001;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int channel_list=0x7f030001;
        public static final int dialog_message=0x7f030002;
        public static final int item_list=0x7f030003;
        public static final int item_list_setting=0x7f030004;
        public static final int setting=0x7f030005;
        public static final int splash=0x7f030006;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int N_A=0x7f040002;
        public static final int TrackType_audio=0x7f040029;
        public static final int TrackType_metadata=0x7f04002c;
        public static final int TrackType_subtitle=0x7f04002a;
        public static final int TrackType_timedtext=0x7f04002b;
        public static final int TrackType_unknown=0x7f04002d;
        public static final int TrackType_video=0x7f040028;
        public static final int VideoView_ar_16_9_fit_parent=0x7f040035;
        public static final int VideoView_ar_4_3_fit_parent=0x7f040036;
        public static final int VideoView_ar_aspect_fill_parent=0x7f040032;
        public static final int VideoView_ar_aspect_fit_parent=0x7f040031;
        public static final int VideoView_ar_aspect_wrap_content=0x7f040033;
        public static final int VideoView_ar_match_parent=0x7f040034;
        public static final int VideoView_error_button=0x7f040030;
        public static final int VideoView_error_text_invalid_progressive_playback=0x7f04002e;
        public static final int VideoView_error_text_unknown=0x7f04002f;
        public static final int VideoView_player_AndroidMediaPlayer=0x7f04003b;
        public static final int VideoView_player_IjkExoMediaPlayer=0x7f04003d;
        public static final int VideoView_player_IjkMediaPlayer=0x7f04003c;
        public static final int VideoView_player_none=0x7f04003a;
        public static final int VideoView_render_none=0x7f040037;
        public static final int VideoView_render_surface_view=0x7f040038;
        public static final int VideoView_render_texture_view=0x7f040039;
        public static final int a=0x7f04003f;
        public static final int a_cache=0x7f040010;
        public static final int b=0x7f040040;
        public static final int bit_rate=0x7f040015;
        public static final int close=0x7f040003;
        public static final int exit=0x7f040004;
        public static final int fps=0x7f04000e;
        public static final int ijkplayer_dummy=0x7f040000;
        public static final int load_cost=0x7f040011;
        public static final int media_information=0x7f040016;
        public static final int mi__selected_audio_track=0x7f040026;
        public static final int mi__selected_subtitle_track=0x7f040027;
        public static final int mi__selected_video_track=0x7f040025;
        public static final int mi_bit_rate=0x7f040022;
        public static final int mi_channels=0x7f040024;
        public static final int mi_codec=0x7f040020;
        public static final int mi_frame_rate=0x7f040021;
        public static final int mi_language=0x7f04001f;
        public static final int mi_length=0x7f04001c;
        public static final int mi_media=0x7f040018;
        public static final int mi_pixel_format=0x7f04001a;
        public static final int mi_player=0x7f040017;
        public static final int mi_profile_level=0x7f040019;
        public static final int mi_resolution=0x7f04001b;
        public static final int mi_sample_rate=0x7f040023;
        public static final int mi_stream_fmt1=0x7f04001d;
        public static final int mi_type=0x7f04001e;
        public static final int recent=0x7f040006;
        public static final int sample=0x7f040005;
        public static final int seek_cost=0x7f040012;
        public static final int seek_load_cost=0x7f040013;
        public static final int settings=0x7f040007;
        public static final int show_info=0x7f04000c;
        public static final int tcp_speed=0x7f040014;
        public static final int toggle_player=0x7f040009;
        public static final int toggle_ratio=0x7f04000b;
        public static final int toggle_render=0x7f04000a;
        public static final int tracks=0x7f040008;
        public static final int type_All=0x7f04003e;
        public static final int v_cache=0x7f04000f;
        public static final int vdec=0x7f04000d;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int Theme_NoTitle_FullScreen=0x7f080001;
        public static final int AppTheme=0x7f080002;
    }
    public static final class styleable {
        public static final int[] IjkListPreference={
                0x7f010000
        };
        public static final int IjkListPreference_entrySummaries=0;
    };
}
