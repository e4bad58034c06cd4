/*
 * Keeps a list of short-lived hit animations: spawn adds one, and each draw call advances every
 * effect one step, drops finished ones and renders the rest. Frames supplies bitmap sets at draw
 * time, using a custom strip or skin set in skin mode and the classic set otherwise. spawn, clear
 * and draw all lock the list, so they can run on different threads without corrupting it.
 */
package com.example.musicgame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HitEffects {
    public interface Frames {
        boolean skinMode();

        Bitmap[] customFx();

        Bitmap[][] skinFx();

        Bitmap[][] classicFx();
    }

    /**
     * life starts at 1 and falls toward 0; type selects the row of a two-dimensional frame set and
     * is always 0 for effects made by spawn.
     */
    private static class Effect {
        float x, y;
        float life;
        int type;
        float scale;
        int color;

        Effect(float x, float y, int type, float scale, int color) {
            this.x = x;
            this.y = y;
            this.type = type;
            this.scale = scale;
            this.color = color;
            this.life = 1.0f;
        }
    }

    private final List<Effect> effects = new ArrayList<>();
    private final Paint paint = new Paint();
    private final RectF dst = new RectF();

    public void clear() {
        synchronized (effects) {
            effects.clear();
        }
    }

    public void spawn(float x, float y, int color, float scale) {
        synchronized (effects) {
            effects.add(new Effect(x, y, 0, scale, color));
        }
    }

    public void draw(Canvas canvas, Frames frames, float density) {
        synchronized (effects) {
            Iterator<Effect> it = effects.iterator();
            while (it.hasNext()) {
                Effect e = it.next();
                // Each draw removes 1/16 of life; frame indices 1 to 15 are shown on the first 15
                // draws, and on the 16th draw life reaches 0 and the effect is removed.
                e.life -= 0.0625f;
                if (e.life <= 0) {
                    it.remove();
                    continue;
                }

                int totalFrames = 16;
                int frameIndex = (int) ((1.0f - e.life) * totalFrames);
                // Clamp keeps the index within 0 to 15.
                frameIndex = Math.max(0, Math.min(totalFrames - 1, frameIndex));

                Bitmap bmp = null;
                Bitmap[] customFx = frames.customFx();
                if (frames.skinMode() && customFx != null && customFx.length > 0) {
                    // A custom strip of any length is cycled with modulo; with 4 bitmaps, index 6
                    // shows bitmap 2.
                    bmp = customFx[frameIndex % customFx.length];
                } else {
                    Bitmap[][] chosen = (frames.skinMode() && frames.skinFx() != null) ? frames.skinFx()
                            : frames.classicFx();
                    if (chosen != null)
                        bmp = chosen[e.type][frameIndex];
                }

                if (bmp != null) {
                    // SRC_ATOP tints the bitmap's visible pixels with the effect colour and keeps
                    // its alpha; the filter is cleared afterwards because the Paint is shared by
                    // every effect.
                    paint.setColorFilter(new PorterDuffColorFilter(e.color, PorterDuff.Mode.SRC_ATOP));
                    // A square of 240 dp times scale centred on x, y; scale 0.5 at density 3 gives
                    // 360 pixels.
                    float size = 240f * density * e.scale;
                    dst.set(e.x - size / 2f, e.y - size / 2f, e.x + size / 2f,
                            e.y + size / 2f);
                    canvas.drawBitmap(bmp, null, dst, paint);
                    paint.setColorFilter(null);
                }
            }
        }
    }
}
