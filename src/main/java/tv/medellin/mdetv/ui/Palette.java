package tv.medellin.mdetv.ui;

import androidx.compose.ui.Modifier$_CC;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.node.Owner$_CC;

import kotlin.ULong;

import okhttp3.internal.http2.ErrorCode$EnumUnboxingLocalUtility;

/** One theme's color roles. */
public final class Palette {
    /**
     * Each role holds a color as a long, which is compared and printed through Color's helpers.
     */
    public final long bg;
    public final long surface;
    public final long surfaceHi;
    public final long brand;
    public final long brandHi;
    public final long accent;
    public final long text;
    public final long dim;
    public final long danger;
    public final long icon;

    /**
     * All ten parameters are long, so swapped arguments still compile. Callers must pass them in
     * field order.
     */
    public Palette(long bg, long surface, long surfaceHi, long brand, long brandHi, long accent, long text, long dim,
            long danger, long icon) {
        this.bg = bg;
        this.surface = surface;
        this.surfaceHi = surfaceHi;
        this.brand = brand;
        this.brandHi = brandHi;
        this.accent = accent;
        this.text = text;
        this.dim = dim;
        this.danger = danger;
        this.icon = icon;
    }

    /**
     * Returns the same value as the public bg field.
     */
    public final long getBg_0d7_KjU() {
        return bg;
    }

    /**
     * Folds all ten roles with multiplier 31, covering the same fields equals compares. A new role
     * must be added to the constructor, equals, hashCode and toString together.
     */
    @Override
    public final int hashCode() {
        int i = Color.$r8$clinit;
        int m = Modifier$_CC.m(Modifier$_CC.m(Modifier$_CC.m(Modifier$_CC.m(Modifier$_CC.m(Modifier$_CC.m(Modifier$_CC.m(Modifier$_CC.m(ULong.hashCode_impl(bg)
                * 31, 31, surface), 31, surfaceHi), 31, brand), 31, brandHi), 31, accent), 31, text), 31, dim), 31,
                danger);
        return ULong.hashCode_impl(icon) + m;
    }

    /**
     * Lists all ten roles in declaration order.
     */
    @Override
    public final String toString() {
        String s = Color.toString_impl(bg);
        String s1 = Color.toString_impl(surface);
        String s2 = Color.toString_impl(surfaceHi);
        String s3 = Color.toString_impl(brand);
        String s4 = Color.toString_impl(brandHi);
        String s5 = Color.toString_impl(accent);
        String s6 = Color.toString_impl(text);
        String s7 = Color.toString_impl(dim);
        String s8 = Color.toString_impl(danger);
        String s9 = Color.toString_impl(icon);
        StringBuilder builder = Owner$_CC.m("Palette(bg=", s, ", surface=", s1, ", surfaceHi=");
        ErrorCode$EnumUnboxingLocalUtility.m(builder, s2, ", brand=", s3, ", brandHi=");
        ErrorCode$EnumUnboxingLocalUtility.m(builder, s4, ", accent=", s5, ", text=");
        ErrorCode$EnumUnboxingLocalUtility.m(builder, s6, ", dim=", s7, ", danger=");
        return builder.append(s8).append(", icon=").append(s9).append(")").toString();
    }

    /**
     * Compares the roles in declaration order and returns false at the first mismatch.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Palette)) {
            return false;
        }
        Palette palette = (Palette) o;
        if (!Color.equals_impl0(bg, palette.bg)) {
            return false;
        }
        if (!Color.equals_impl0(surface, palette.surface)) {
            return false;
        }
        if (!Color.equals_impl0(surfaceHi, palette.surfaceHi)) {
            return false;
        }
        if (!Color.equals_impl0(brand, palette.brand)) {
            return false;
        }
        if (!Color.equals_impl0(brandHi, palette.brandHi)) {
            return false;
        }
        if (!Color.equals_impl0(accent, palette.accent)) {
            return false;
        }
        if (!Color.equals_impl0(text, palette.text)) {
            return false;
        }
        if (!Color.equals_impl0(dim, palette.dim)) {
            return false;
        }
        if (!Color.equals_impl0(danger, palette.danger)) {
            return false;
        }
        if (!Color.equals_impl0(icon, palette.icon)) {
            return false;
        }
        return true;
    }
}
