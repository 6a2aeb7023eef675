package bridelio.framework.wechat;

public final class R {
    public static final class id {
        public static final int wxpayLayout = 0x7f09001e;
    }
    public static final class layout {
        public static final int wechat_pay_button = 0x7f030063;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;
        public static final int AppTheme = 0x7f070001;
    }
}
