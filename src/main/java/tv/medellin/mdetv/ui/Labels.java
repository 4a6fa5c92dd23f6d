/*
 * Builds anti-aliased, subpixel text paints on demand and memoizes them in a shared static map
 * keyed by size, color and weight. Repeated calls with the same arguments return the same Paint
 * instance.
 */
package tv.medellin.mdetv.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;

public abstract class Labels {

    public static final HashMap<Long, Paint> cache = new HashMap<>();
    public static final Typeface regular = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface bold = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /** Returns a cached text paint for the given size, color and weight. */
    public static Paint paint(float sizePx, long color, boolean bold) {
        // The size's float bits move into the upper 32 bits, then 31 times the color and a 0 or 1
        // weight bit are XORed in. Shift binds tighter than XOR, so only the size bits are
        // shifted.
        Long key = (long) Float.floatToIntBits(sizePx) << 32 ^ 31 * color ^ (bold ? 1L : 0L);
        Paint paint = cache.get(key);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setTextSize(sizePx);
            paint.setColor(AppColors.argb(color));
            paint.setTypeface(bold ? Labels.bold : Labels.regular);
            cache.put(key, paint);
        }
        return paint;
    }
}
