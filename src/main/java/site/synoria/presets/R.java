package site.synoria.presets;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }
}
