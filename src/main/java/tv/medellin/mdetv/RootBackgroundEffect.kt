package tv.medellin.mdetv

import tv.medellin.mdetv.ui.AppColors
import tv.medellin.mdetv.ui.Palette

// Keeps the window backdrop opaque and matching the palette background.
internal fun rootBackgroundEffect(activity: MainActivity, pal: Palette) {
        // View backgrounds take a packed ARGB int, hence the conversion.
        activity.window.decorView.setBackgroundColor(AppColors.argb(pal.bg))
    }
