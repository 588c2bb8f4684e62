package com.google.android.gms.internal.mlkit_vision_internal_vkp;

public final class o00 extends vf_2 implements nh_2 {
    o00(n00 builderParams) {
        super(p00.zzb);
    }
}
