/*
 * Sets Glide to prefer full 32-bit ARGB_8888 decoding when it builds its configuration.
 */
package com.mivorio.dev476632.app647556;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Registers no extra components, so Glide keeps its defaults.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
