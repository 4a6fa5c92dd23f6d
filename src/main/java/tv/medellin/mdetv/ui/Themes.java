package tv.medellin.mdetv.ui;

import androidx.compose.ui.graphics.Brush;

/**
 * Arguments follow the Palette constructor order: bg, surface, surfaceHi, brand, brandHi, accent,
 * text, dim, danger, icon.
 */
public abstract class Themes {

    /**
     * Night and Violet reuse the accent value as icon. Daylight reuses the brand value as icon.
     */
    public static final Palette Night = new Palette(
            Brush.Color(4279111958L), Brush.Color(4279704354L), Brush.Color(4280428595L),
            Brush.Color(4280263546L), Brush.Color(4281124757L),
            Brush.Color(4294095156L), Brush.Color(4294244088L), Brush.Color(4288324786L),
            Brush.Color(4293216333L), Brush.Color(4294095156L));

    public static final Palette Daylight = new Palette(
            Brush.Color(4294176484L), Brush.Color(4294966776L), Brush.Color(4293188814L),
            Brush.Color(4279200604L), Brush.Color(4279539327L),
            Brush.Color(4291058706L), Brush.Color(4279901475L), Brush.Color(4284245360L),
            Brush.Color(4289995544L), Brush.Color(4279200604L));

    public static final Palette Violet = new Palette(
            Brush.Color(4279635496L), Brush.Color(4280555580L), Brush.Color(4282000480L),
            Brush.Color(4290006271L), Brush.Color(4292119807L),
            Brush.Color(4282310872L), Brush.Color(4294175231L), Brush.Color(4290225364L),
            Brush.Color(4294929281L), Brush.Color(4282310872L));
}
