package com.zennevik.mibis;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 0x7f040000;
        public static int bg_phase_crystal = 0x7f040001;
        public static int bg_phase_crystal_v2 = 0x7f040002;
        public static int bg_phase_desert = 0x7f040003;
        public static int bg_phase_glacier = 0x7f040004;
        public static int bg_phase_meadow = 0x7f040005;
        public static int bg_phase_meadow_v2 = 0x7f040006;
        public static int bg_phase_ocean = 0x7f040007;
        public static int bg_phase_ruins = 0x7f040008;
        public static int bg_phase_sky = 0x7f040009;
        public static int bg_phase_sky_v2 = 0x7f04000a;
        public static int bg_phase_twilight = 0x7f04000b;
        public static int bg_phase_twilight_v2 = 0x7f04000c;
        public static int bg_phase_void = 0x7f04000d;
        public static int bg_phase_void_v2 = 0x7f04000e;
        public static int bg_phase_volcano = 0x7f04000f;
        public static int bg_web_phase_01 = 0x7f040010;
        public static int bg_web_phase_02 = 0x7f040011;
        public static int bg_web_phase_03 = 0x7f040012;
        public static int bg_web_phase_04 = 0x7f040013;
        public static int bg_web_phase_05 = 0x7f040014;
        public static int bg_web_phase_06 = 0x7f040015;
        public static int bg_web_phase_07 = 0x7f040016;
        public static int bg_web_phase_08 = 0x7f040017;
        public static int bg_web_phase_09 = 0x7f040018;
        public static int bg_web_phase_10 = 0x7f040019;
        public static int intro_spacecraft = 0x7f040020;
        public static int mibi_bumbo = 0x7f040021;
        public static int mibi_bumbo_flight = 0x7f040022;
        public static int mibi_lumi = 0x7f040023;
        public static int mibi_lumi_flight = 0x7f040024;
        public static int mibi_mimi = 0x7f040025;
        public static int mibi_mimi_flight = 0x7f040026;
        public static int mibi_pipo = 0x7f040027;
        public static int mibi_pipo_flight = 0x7f040028;
        public static int mibi_tiki = 0x7f040029;
        public static int mibi_tiki_flight = 0x7f04002a;

        private drawable() {}
    }

    public static final class raw {
        public static int base_musical = 0x7f080000;
        public static int game_over = 0x7f080001;
        public static int intro_arrival = 0x7f080002;
        public static int phase_02 = 0x7f080003;
        public static int phase_03 = 0x7f080004;
        public static int phase_04 = 0x7f080005;
        public static int phase_05 = 0x7f080006;
        public static int phase_06 = 0x7f080007;
        public static int phase_07 = 0x7f080008;
        public static int phase_08 = 0x7f080009;
        public static int phase_09 = 0x7f08000a;
        public static int phase_10 = 0x7f08000b;
        public static int toque = 0x7f08000c;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {}
    }

    public static final class style {
        public static int Theme_Mibis = 0x7f0a0009;

        private style() {}
    }
}
