package com.caltaro.carplayer;

/**
 * Resource IDs for the CarPlayer project.
 */
public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher = 2130968582;

    }

    public static final class string {

        private string() {}

        public static int app_name = 2131230723;

    }

    public static final class style {

        private style() {}

        public static int Theme_CarPlayer = 2131296265;

    }

    public static final class xml {

        private xml() {}

        public static int update_paths = 2131427328;

    }

}
