package com.garlator.vdsverifier;

public final class R {
    public static final class style {
        public static int Theme_VdsVerifier = 2131558671;
        private style() {}
    }
    private R() {}
}
