package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class ll extends qw {
    static final ll zbd;
    private int zbe;
    private long zbf;
    private ki zbg;
    private si zbh;
    private byte zbj = 2;
    private cx zbi = tw.D();

    private ll() {
    }

    // Dispatches on the requested operation: initialization state, message info,
    // new instance, builder or default instance.
    @Override
    protected final Object r(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 == 0) {
            return zbj;
        }
        if (i2 == 2) {
            return tw.k(zbd, "", new Object[]{"", "", "", "", wi.class, ""});
        }
        if (i2 == 3) {
            return new ll();
        }
        if (i2 == 4) {
            return new kl(null);
        }
        if (i2 != 5) {
            zbj = obj == null ? (byte) 0 : (byte) 1;
            return null;
        }
        return zbd;
    }

    static {
        ll textBundledOptions = new ll();
        zbd = textBundledOptions;
        tw.n(ll.class, textBundledOptions);
    }
}
