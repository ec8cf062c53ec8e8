package tw.belrovo.FastAppInstall;

public final class R {
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int keywords=0x7f010003;
        public static final int primaryTextColor=0x7f010001;
        public static final int refreshInterval=0x7f010004;
        public static final int secondaryTextColor=0x7f010002;
    }
    public static final class drawable {
        public static final int ic_menu_add=0x7f020000;
        public static final int ic_menu_close_clear_cancel=0x7f020001;
        public static final int ic_menu_preferences=0x7f020002;
        public static final int ic_menu_view=0x7f020003;
        public static final int icon=0x7f020004;
    }
    public static final class id {
        public static final int ItemCheckBox=0x7f060001;
        public static final int ItemImage=0x7f060002;
        public static final int ItemKey=0x7f060004;
        public static final int ItemSize=0x7f060008;
        public static final int ItemText=0x7f060009;
        public static final int ItemTitle=0x7f060006;
        public static final int ItemVersion=0x7f060007;
        public static final int RelativeLayout01=0x7f060000;
        public static final int TitleVersion=0x7f060005;
        public static final int ad=0x7f06000e;
        public static final int cleanButn=0x7f06000c;
        public static final int linearLayout=0x7f06000a;
        public static final int myListView=0x7f06000d;
        public static final int searchEdit=0x7f06000b;
        public static final int shift=0x7f060003;
    }
    public static final class layout {
        public static final int list_items=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int first_time_load=0x7f050001;
        public static final int loading=0x7f050002;
        public static final int sort_size_asc=0x7f050004;
        public static final int sort_size_desc=0x7f050003;
        public static final int sort_date_desc=0x7f050005;
        public static final int sort_date_asc=0x7f050006;
        public static final int sort_name_desc=0x7f050007;
        public static final int sort_name_asc=0x7f050008;
        public static final int batch_install=0x7f050009;
        public static final int setting=0x7f05000a;
        public static final int sort_by=0x7f05000b;
        public static final int exit=0x7f05000c;
        public static final int back=0x7f05000d;
        public static final int setup_apk_directory=0x7f05000e;
        public static final int default_is_sdcard=0x7f05000f;
        public static final int enter_your_apk_directory=0x7f050010;
        public static final int fast_app_install=0x7f050011;
        public static final int delete=0x7f050012;
        public static final int sure_delete=0x7f050013;
        public static final int ok=0x7f050014;
        public static final int cancel=0x7f050015;
        public static final int more_apps=0x7f050016;
        public static final int refresh=0x7f050017;
        public static final int selectAll=0x7f050018;
    }
    public static final class styleable {
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
