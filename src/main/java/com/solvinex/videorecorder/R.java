package com.solvinex.videorecorder;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 0x7f060033;
        public static final int colorPrimary = 0x7f060034;
        public static final int colorPrimaryDark = 0x7f060035;

        private color() {
        }
    }


    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f070051;
        public static final int activity_vertical_margin = 0x7f070052;

        private dimen() {
        }
    }


    public static final class drawable {
        public static final int t = 0x7f0801c9;
        public static final int nose_0 = 0x7f0801a5;
        public static final int teeth_0 = 0x7f0801d5;

        private drawable() {
        }
    }


    public static final class id {
        public static final int btn_cap = 0x7f0a00c7;
        public static final int btn_del = 0x7f0a00c8;
        public static final int btn_flash = 0x7f0a00c9;
        public static final int btn_ok = 0x7f0a00ca;
        public static final int btn_swap = 0x7f0a00cb;
        public static final int btn_toggle = 0x7f0a00cc;
        public static final int divide_view = 0x7f0a0117;
        public static final int layout_btns = 0x7f0a01c7;
        public static final int pb_timeline = 0x7f0a0394;
        public static final int preview_textureview = 0x7f0a03a6;
        public static final int timeview = 0x7f0a0468;
        public static final int tv_tips = 0x7f0a0485;

        private id() {
        }
    }


    public static final class layout {
        public static final int activity_main = 0x7f0d001f;
        public static final int activity_streaming = 0x7f0d0024;
        public static final int activity_video_record = 0x7f0d0028;

        private layout() {
        }
    }


    public static final class mipmap {
        public static final int ic_launcher = 0x7f100001;
        public static final int ic_launcher_round = 0x7f100002;

        private mipmap() {
        }
    }


    public static final class string {
        public static final int app_name = 0x7f13001e;

        private string() {
        }
    }


    public static final class style {
        public static final int AppTheme = 0x7f14000c;
        public static final int StreamingTheme = 0x7f1401be;

        private style() {
        }
    }
}
