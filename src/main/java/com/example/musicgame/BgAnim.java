/*
 * Adds a full-size orange-tinted view as the bottom child of the given root, which must be a
 * ViewGroup, and animates its alpha and tint forever. The returned animator is the only handle for
 * stopping it.
 */
package com.example.musicgame;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/** 简单背景动画：为根布局加一个透明叠加层，透明度缓慢往复变化 */
public final class BgAnim {
    private BgAnim(){}
    public static ValueAnimator attach(final View root){
        final View overlay = new View(root.getContext());
        overlay.setBackgroundColor(Color.parseColor("#28ff9f0a")); // 淡橙
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(lp);
        ((ViewGroup)root).addView(overlay, 0);
        // Values run 0 to 1 in 2600 ms, then back, so a full cycle takes 5.2 s.
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(2600);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setRepeatMode(ValueAnimator.REVERSE);
        a.addUpdateListener(v -> {
            float t = (float) v.getAnimatedValue();
            // View alpha ranges 0.15 to 0.4 and the color's own alpha ranges 28 to 52; at t = 0.5
            // they are 0.275 and 40.
            float alpha = 0.15f + 0.25f * t;
            overlay.setAlpha(alpha);
            overlay.setBackgroundColor(Color.argb((int)(24.0f*t + 28.0f), 255, 159, 10));
        });
        a.start();
        return a;
    }
}
