package cyou.guojiale.blog;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int logo = 2131034121;
    }
}
