package com.google.android.gms.internal.mlkit_vision_internal_vkp;

final class oo0 implements eg_2 {
    static final eg_2 a = new oo0();

    private oo0() {
    }

    @Override
    public final boolean e(int i) {
        return i == 0 || i == 1 || i == 2;
    }
}
