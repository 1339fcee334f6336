package com.ralbevio.coui;

public final class R {

    private R() {}

    public static final class anim {
        public static int coui_dialog_bottom_enter = 0x7f010000;
        public static int coui_dialog_bottom_exit = 0x7f010001;
        public static int coui_dialog_center_enter = 0x7f010002;
        public static int coui_dialog_center_exit = 0x7f010003;
        public static int coui_dialog_enter_curve = 0x7f010004;
        public static int coui_dialog_exit_curve = 0x7f010005;

        private anim() {}
    }

    public static final class drawable {
        public static int coui_pop_up_next = 0x7f050000;
        public static int coui_search = 0x7f050001;
        public static int coui_switch_loading = 0x7f050002;

        private drawable() {}
    }

    public static final class string {
        public static int coui_picker_calendar_change_mode = 0x7f0a000c;
        public static int coui_picker_calendar_day = 0x7f0a000d;
        public static int coui_picker_calendar_month = 0x7f0a000e;
        public static int coui_picker_calendar_next_month = 0x7f0a000f;
        public static int coui_picker_calendar_previous_month = 0x7f0a0010;
        public static int coui_picker_calendar_year = 0x7f0a0011;
        public static int coui_sheet_dismiss = 0x7f0a0012;
        public static int coui_toolbar_more = 0x7f0a0013;

        private string() {}
    }

    public static final class style {
        public static int CouiDialogAnimation_Bottom = 0x7f0b0000;
        public static int CouiDialogAnimation_Center = 0x7f0b0001;

        private style() {}
    }
}
