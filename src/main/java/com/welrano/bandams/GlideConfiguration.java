package com.welrano.bandams;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 uses four bytes per pixel, twice as much as RGB_565.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
