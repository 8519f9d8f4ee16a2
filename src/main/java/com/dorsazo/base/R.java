package com.dorsazo.base;

public final class R {
    private R() { /* cannot be instantiated */
    }

    public static final class string {
        public static final int app_name = 2131361792;

        private string() {
        }
    }
}
