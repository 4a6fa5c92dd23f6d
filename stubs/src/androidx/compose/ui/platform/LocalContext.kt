// Stand-in for Compose Android's LocalContext: the Context the composition runs in (the activity,
// provided by the setContent stand-in).
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext is provided by setContent") }
