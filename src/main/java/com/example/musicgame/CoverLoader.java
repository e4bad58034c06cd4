/*
 * Decodes cover images from drawable:, asset:, uri: and file: sources with the longest side at
 * most maxSize, and keeps them in one memory cache keyed by source and size. peek only looks in
 * the cache, so the UI thread can call it; load may be called from any thread and returns null for
 * an empty source or any failure. Cached bitmaps are never recycled, because screens keep them.
 * blur gives a softened background drawable without touching the bitmap it was given.
 */
package com.example.musicgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.LruCache;

import java.io.FileInputStream;
import java.io.InputStream;

/** 封面加载与内存缓存。 */
public final class CoverLoader {

    /**
     * Sized in bytes to an eighth of the heap; LruCache is thread-safe and only drops references.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override protected int sizeOf(String key, Bitmap b) { return b.getByteCount(); }
            };

    private CoverLoader() {}

    private static String key(String src, int maxSize) { return maxSize + "|" + src; }

    /** 只查内存缓存，不做 I/O；未命中返回 null。 */
    public static Bitmap peek(String src, int maxSize) {
        if (src == null) return null;
        return CACHE.get(key(src, maxSize));
    }

    /** 解码封面（最长边不超过 maxSize）并缓存；任何失败返回 null。 */
    public static Bitmap load(Context context, String src, int maxSize) {
        if (src == null || src.isEmpty()) return null;
        Bitmap hit = peek(src, maxSize);
        if (hit != null) return hit;
        try {
            // Bounds first, so a large image is sampled down by powers of two while decoding.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = open(context, src)) { BitmapFactory.decodeStream(in, null, o); }
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int sample = 1;
            while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= maxSize) sample *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap b;
            try (InputStream in = open(context, src)) { b = BitmapFactory.decodeStream(in, null, o); }
            if (b == null) return null;
            // Sampling leaves the image under twice the limit; scaling brings it to the limit.
            int longest = Math.max(b.getWidth(), b.getHeight());
            if (longest > maxSize) {
                float k = maxSize / (float) longest;
                b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * k)),
                        Math.max(1, Math.round(b.getHeight() * k)), true);
            }
            CACHE.put(key(src, maxSize), b);
            return b;
        } catch (Throwable t) {
            // Includes OutOfMemoryError: the caller shows its default cover instead.
            return null;
        }
    }

    private static InputStream open(Context context, String src) throws Exception {
        if (src.startsWith("drawable:")) {
            int id = context.getResources().getIdentifier(src.substring("drawable:".length()),
                    "drawable", context.getPackageName());
            if (id == 0) throw new Exception("no drawable " + src);
            return context.getResources().openRawResource(id);
        }
        if (src.startsWith("asset:")) return context.getAssets().open(src.substring("asset:".length()));
        if (src.startsWith("uri:")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(src.substring("uri:".length())));
            if (in == null) throw new Exception("no stream " + src);
            return in;
        }
        if (src.startsWith("file:")) return new FileInputStream(src.substring("file:".length()));
        throw new Exception("unknown source " + src);
    }

    /**
     * Background drawable: radius 0 or less shows the bitmap sharp; otherwise a copy shrunk by
     * 1 + radius is stretched back over the view with filtering, which softens it. The last
     * argument is 0 at every call site and has no effect.
     */
    public static Drawable blur(Context context, Bitmap src, float radius, float unused) {
        Bitmap out = src;
        if (radius > 0) {
            float k = 1f + radius;
            out = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() / k)),
                    Math.max(1, Math.round(src.getHeight() / k)), true);
        }
        BitmapDrawable d = new BitmapDrawable(context.getResources(), out);
        d.setFilterBitmap(true);
        return d;
    }
}
