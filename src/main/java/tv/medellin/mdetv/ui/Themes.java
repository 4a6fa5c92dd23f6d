package tv.medellin.mdetv.ui;

import androidx.compose.ui.graphics.ColorKt;

/**
 * Arguments follow the Palette constructor order: bg, surface, surfaceHi, brand, brandHi, accent,
 * text, dim, danger, icon.
 */
public abstract class Themes {

    /**
     * Night and Violet reuse the accent value as icon. Daylight reuses the brand value as icon.
     */
    public static final Palette Night = new Palette(
            ColorKt.Color(4279111958L), ColorKt.Color(4279704354L), ColorKt.Color(4280428595L),
            ColorKt.Color(4280263546L), ColorKt.Color(4281124757L),
            ColorKt.Color(4294095156L), ColorKt.Color(4294244088L), ColorKt.Color(4288324786L),
            ColorKt.Color(4293216333L), ColorKt.Color(4294095156L));

    public static final Palette Daylight = new Palette(
            ColorKt.Color(4294176484L), ColorKt.Color(4294966776L), ColorKt.Color(4293188814L),
            ColorKt.Color(4279200604L), ColorKt.Color(4279539327L),
            ColorKt.Color(4291058706L), ColorKt.Color(4279901475L), ColorKt.Color(4284245360L),
            ColorKt.Color(4289995544L), ColorKt.Color(4279200604L));

    public static final Palette Violet = new Palette(
            ColorKt.Color(4279635496L), ColorKt.Color(4280555580L), ColorKt.Color(4282000480L),
            ColorKt.Color(4290006271L), ColorKt.Color(4292119807L),
            ColorKt.Color(4282310872L), ColorKt.Color(4294175231L), ColorKt.Color(4290225364L),
            ColorKt.Color(4294929281L), ColorKt.Color(4282310872L));
}
