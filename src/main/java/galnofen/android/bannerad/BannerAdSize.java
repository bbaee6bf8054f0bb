/*
 * Lists banner ad sizes. Each constant's toString gives its width and height as text, so
 * Size320x50 prints "320x50", while name() still returns "Size320x50".
 */
package galnofen.android.bannerad;

public enum BannerAdSize {
    /**
     * Each constant writes out its own toString; a new size without an override prints its
     * constant name instead.
     */
    Size160x600 {
        @Override
        public String toString() {
            return "160x600";
        }
    },
    Size300x250 {
        @Override
        public String toString() {
            return "300x250";
        }
    },
    Size320x50 {
        @Override
        public String toString() {
            return "320x50";
        }
    },
    Size640x100 {
        @Override
        public String toString() {
            return "640x100";
        }
    },
    Size728x90 {
        @Override
        public String toString() {
            return "728x90";
        }
    },
    Size768x90 {
        @Override
        public String toString() {
            return "768x90";
        }
    }
}
