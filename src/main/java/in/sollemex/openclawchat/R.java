package in.sollemex.openclawchat;

/**
 * Resource IDs for the R.string / R.drawable / R.style / R.xml names used by application sources.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_app_launcher = 0x7f040000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
        public static int bff_default_base_url = 0x7f080002;
    }

    public static final class style {
        private style() {}
        public static int Theme_SollemexOpenClawChat = 0x7f090008;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0b0000;
    }
}
