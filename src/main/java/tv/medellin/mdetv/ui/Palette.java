/*
 * Immutable set of ten color roles for one theme, each held as a long color value. equals compares
 * all ten fields exactly, and hashCode folds the same ten, so palettes with identical values
 * behave as equal keys. toString renders every role as text through AppColors.text, and getBg
 * returns the same value as the public bg field.
 */
package tv.medellin.mdetv.ui;

/** One theme's color roles. */
public final class Palette {
    /**
     * Roles keep the long form that Compose ColorKt.Color returns in Themes, the same form
     * Labels.paint hands to AppColors.argb.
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

    public final long getBg() {
        return bg;
    }

    @Override
    public final int hashCode() {
        // Starts from bg and folds the other nine roles in declaration order with the usual
        // multiply-by-31 step. Because it covers exactly the fields equals checks, equal palettes
        // always hash alike. Each call allocates a small array.
        int h = Long.hashCode(bg);
        for (long role : new long[] {surface, surfaceHi, brand, brandHi, accent, text, dim, danger, icon}) {
            h = h * 31 + Long.hashCode(role);
        }
        return h;
    }

    @Override
    public final String toString() {
        return "Palette(bg=" + AppColors.text(bg) + ", surface=" + AppColors.text(surface) + ", surfaceHi="
                + AppColors.text(surfaceHi) + ", brand=" + AppColors.text(brand) + ", brandHi=" + AppColors.text(brandHi)
                + ", accent=" + AppColors.text(accent) + ", text=" + AppColors.text(text) + ", dim=" + AppColors.text(dim)
                + ", danger=" + AppColors.text(danger) + ", icon=" + AppColors.text(icon) + ")";
    }

    @Override
    public final boolean equals(Object o) {
        // Compares the roles one at a time and returns false at the first mismatch. Since the
        // fields are primitive longs, each check is an exact value comparison.
        if (this == o) {
            return true;
        }
        if (!(o instanceof Palette)) {
            return false;
        }
        Palette palette = (Palette) o;
        if (bg != palette.bg) {
            return false;
        }
        if (surface != palette.surface) {
            return false;
        }
        if (surfaceHi != palette.surfaceHi) {
            return false;
        }
        if (brand != palette.brand) {
            return false;
        }
        if (brandHi != palette.brandHi) {
            return false;
        }
        if (accent != palette.accent) {
            return false;
        }
        if (text != palette.text) {
            return false;
        }
        if (dim != palette.dim) {
            return false;
        }
        if (danger != palette.danger) {
            return false;
        }
        if (icon != palette.icon) {
            return false;
        }
        return true;
    }
}
