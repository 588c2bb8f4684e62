package com.google.android.gms.internal.mlkit_vision_internal_vkp;

public final class ll extends vf_2 implements nh_2 {
    ll(pj extensionRegistry) {
        super(ml.zzb);
    }
}
