package com.ixratra.app;

/**
 * 应用资源ID常量类，由Android构建工具自动生成。
 */
public final class R {
    private R() {
    }

    /**
     * 颜色资源常量类
     */
    public static final class color {
        public static int ic_launcher_background = 0x7f050066;
        public static int splash_background = 0x7f0502e7;

        private color() {
        }
    }

    /**
     * 可绘制资源常量类
     */
    public static final class drawable {
        public static int splash = 0x7f0700e9;
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int launch_loading_logo = 0x7f07009e;
        public static int logo = 0x7f07009f;
        public static int transparent_splash_icon = 0x7f0700ed;

        private drawable() {
        }
    }

    /**
     * 布局资源常量类
     */
    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    /**
     * 原始资源常量类
     */
    public static final class raw {
        public static int splash = 0x7f0e0000;

        private raw() {
        }
    }

    /**
     * 字符串资源常量类
     */
    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int custom_url_scheme = 0x7f0f0030;
        public static int package_name = 0x7f0f00a1;
        public static int title_activity_main = 0x7f0f00ae;

        private string() {
        }
    }

    /**
     * 样式资源常量类
     */
    public static final class style {
        public static int AppTheme = 0x7f10000b;
        public static int AppTheme_CameraSheet = 0x7f10000c;
        public static int AppTheme_CameraSheetSurface = 0x7f10000d;
        public static int AppTheme_NoActionBar = 0x7f10000e;
        public static int AppTheme_NoActionBarLaunch = 0x7f10000f;

        private style() {
        }
    }

    /**
     * XML资源常量类
     */
    public static final class xml {
        public static int config = 0x7f120000;
        public static int file_paths = 0x7f120001;

        private xml() {
        }
    }
}
