/*
 * One shared instance builds a new animation on each call, so two fields can shake at the same
 * time without sharing state.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the shake that marks a field that failed validation.
 */
public final class AnimationFactory {

    public static final AnimationFactory INSTANCE = new AnimationFactory();

    private AnimationFactory() {}

    @NotNull
    public final Animation createAnimation(@NotNull Context context) {
        // A short horizontal movement, repeated by the interpolator, scaled to the screen density.
        float distance = 8 * context.getResources().getDisplayMetrics().density;
        TranslateAnimation shake = new TranslateAnimation(0f, distance, 0f, 0f);
        shake.setDuration(500);
        // CycleInterpolator(5) swings the offset sinusoidally between plus and minus the distance
        // five times in 500 ms. At density 2 that is 16 px either way, 100 ms per swing.
        shake.setInterpolator(new CycleInterpolator(5f));
        return shake;
    }
}
