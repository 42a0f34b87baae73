package com.mivorio.dev842139.app1074899;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Applies to whatever builder is passed in and changes only its g field.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
