package com.bralatro.datalogger.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Process-wide memory cache of decoded drawable bitmaps, plain or coloured with
 * ThemeTools.applyColourOverlay, keyed by resource id and colours. Plain bitmaps are decoded with
 * BitmapFactory, so a nine-patch keeps its chunk. A resource that is not a bitmap gives null.
 * Returned bitmaps are shared and must not be modified.
 */
public class BitmapCache {

    private static BitmapCache mInstance;

    private final LruCache<String, Bitmap> mCache;

    public static synchronized BitmapCache getInstance() {
        if (mInstance == null) {
            mInstance = new BitmapCache();
        }
        return mInstance;
    }

    private BitmapCache() {
        // An eighth of the heap, in kilobytes
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public Bitmap loadBitmap(Resources resources, int resId) {
        String key = String.valueOf(resId);
        Bitmap bitmap = mCache.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(resources, resId);
            if (bitmap != null) {
                mCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    public Bitmap loadBitmapWithColourOverlay(Resources resources, int resId, int topColour, int bottomColour) {
        String key = resId + ":" + topColour + ":" + bottomColour;
        Bitmap bitmap = mCache.get(key);
        if (bitmap == null) {
            bitmap = ThemeTools.applyColourOverlay(loadBitmap(resources, resId), topColour, bottomColour);
            if (bitmap != null) {
                mCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * A new drawable on each call, wrapping the cached coloured bitmap; null if it cannot be
     * loaded.
     */
    public BitmapDrawable loadBitmapDrawableWithColourOverlay(Resources resources, int resId, int topColour, int bottomColour) {
        Bitmap bitmap = loadBitmapWithColourOverlay(resources, resId, topColour, bottomColour);
        if (bitmap == null) return null;
        return new BitmapDrawable(resources, bitmap);
    }
}
