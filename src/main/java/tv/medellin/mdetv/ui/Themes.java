/*
 * Provides three ready-made palettes, Night, Daylight and Violet, as static constants created once
 * when the class loads. Each one passes ten opaque hex colors through Compose's ColorKt.Color.
 */
package tv.medellin.mdetv.ui;

import androidx.compose.ui.graphics.ColorKt;

public abstract class Themes {

    /**
     * The arguments follow the constructor order bg, surface, surfaceHi, brand, brandHi, accent,
     * text, dim, danger, icon. Night and Violet repeat their accent value as icon, while Daylight
     * repeats its brand value as icon.
     */
    public static final Palette Night = new Palette(
            ColorKt.Color(0xFF0E1116L), ColorKt.Color(0xFF171B22L), ColorKt.Color(0xFF222833L),
            ColorKt.Color(0xFF1FA37AL), ColorKt.Color(0xFF2CC795L),
            ColorKt.Color(0xFFF2B134L), ColorKt.Color(0xFFF4F6F8L), ColorKt.Color(0xFF9AA4B2L),
            ColorKt.Color(0xFFE5484DL), ColorKt.Color(0xFFF2B134L));

    public static final Palette Daylight = new Palette(
            ColorKt.Color(0xFFF3EEE4L), ColorKt.Color(0xFFFFFDF8L), ColorKt.Color(0xFFE4DCCEL),
            ColorKt.Color(0xFF0F6B5CL), ColorKt.Color(0xFF14967FL),
            ColorKt.Color(0xFFC45C12L), ColorKt.Color(0xFF1A1D23L), ColorKt.Color(0xFF5C6570L),
            ColorKt.Color(0xFFB42318L), ColorKt.Color(0xFF0F6B5CL));

    public static final Palette Violet = new Palette(
            ColorKt.Color(0xFF160E28L), ColorKt.Color(0xFF24183CL), ColorKt.Color(0xFF3A2460L),
            ColorKt.Color(0xFFB44CFFL), ColorKt.Color(0xFFD48CFFL),
            ColorKt.Color(0xFF3EE0D8L), ColorKt.Color(0xFFF3E9FFL), ColorKt.Color(0xFFB7A4D4L),
            ColorKt.Color(0xFFFF6B81L), ColorKt.Color(0xFF3EE0D8L));
}
