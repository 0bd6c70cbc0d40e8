package com.dallaria.rtspdemo;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02001c;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f0b001c;
        public static final int action_settings=0x7f0b0185;
        public static final int button1=0x7f0b002f;
        public static final int button11=0x7f0b0035;
        public static final int button12=0x7f0b0036;
        public static final int button13=0x7f0b0037;
        public static final int button14=0x7f0b0038;
        public static final int button15=0x7f0b0039;
        public static final int button2=0x7f0b0030;
        public static final int button3=0x7f0b0031;
        public static final int button4=0x7f0b0032;
        public static final int button5=0x7f0b0033;
        public static final int button6=0x7f0b0034;
        public static final int menu_settings=0x7f0b017b;
        public static final int spinner_server=0x7f0b001e;
        public static final int tab1=0x7f0b003a;
        public static final int tab2=0x7f0b003c;
        public static final int textView0=0x7f0b001d;
        public static final int textView1=0x7f0b001f;
        public static final int textView2=0x7f0b0020;
        public static final int textView21=0x7f0b0023;
        public static final int textView22=0x7f0b0024;
        public static final int textView23=0x7f0b0025;
        public static final int textView24=0x7f0b0026;
        public static final int textView3=0x7f0b0021;
        public static final int textView31=0x7f0b0027;
        public static final int textView32=0x7f0b0028;
        public static final int textView33=0x7f0b0029;
        public static final int textView34=0x7f0b002a;
        public static final int textView4=0x7f0b0022;
        public static final int textView41=0x7f0b002b;
        public static final int textView42=0x7f0b002c;
        public static final int textView43=0x7f0b002d;
        public static final int textView44=0x7f0b002e;
        public static final int videoSurfaceView1=0x7f0b003b;
        public static final int videoView1=0x7f0b003d;
        public static final int videoView10=0x7f0b0046;
        public static final int videoView11=0x7f0b0047;
        public static final int videoView12=0x7f0b0048;
        public static final int videoView13=0x7f0b0049;
        public static final int videoView14=0x7f0b004a;
        public static final int videoView15=0x7f0b004b;
        public static final int videoView16=0x7f0b004c;
        public static final int videoView2=0x7f0b003e;
        public static final int videoView3=0x7f0b003f;
        public static final int videoView4=0x7f0b0040;
        public static final int videoView5=0x7f0b0041;
        public static final int videoView6=0x7f0b0042;
        public static final int videoView7=0x7f0b0043;
        public static final int videoView8=0x7f0b0044;
        public static final int videoView9=0x7f0b0045;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_start=0x7f030001;
    }
    public static final class menu {
        public static final int activity_main=0x7f0c0000;
        public static final int start=0x7f0c0005;
    }
    public static final class string {
        public static final int action_settings=0x7f0601a6;
        public static final int app_name=0x7f0601a7;
        public static final int crash_toast_text=0x7f0601aa;
        public static final int hello_world=0x7f0601ae;
        public static final int menu_settings=0x7f060115;
        public static final int tab1=0x7f0601b4;
        public static final int tab2=0x7f0601b5;
        public static final int title_activity_start=0x7f0601b6;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
