package link.acgfine.unpack;

public final class R {
    public static final class drawable {
        public static final int ic_stat = 2130837505;
        public static final int brand = 2130837504;
    }

    public static final class color {
        public static final int icon_base = 2130771968;
    }

    public static final class style {
        public static final int AppTheme = 2130968576;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }
}
