package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.MdetvApp.Activation
import tv.medellin.mdetv.R
import tv.medellin.mdetv.data.Movie
import tv.medellin.mdetv.data.Series

// ===================== Welcome (activation-code gate) =====================

@Composable
fun WelcomeScreen(app: MdetvApp) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var verifying by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val codeRequester = remember { FocusRequester() }
    val verifyRequester = remember { FocusRequester() }
    val kb = LocalSoftwareKeyboardController.current

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        BrandImage("welcome", R.drawable.splash_bg, Modifier.fillMaxSize(), ContentScale.Crop, "")
        // A scrim over the full-bleed image keeps the text readable whatever the image shows.
        Box(Modifier.fillMaxSize().background(C.scrim))
        Column(
            Modifier.widthIn(max = 900.dp).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo(150); Gap(height = 8)
            // While CHECKING, neither the field nor the button is composed, so both focus
            // requesters stay unattached until this branch flips.
            if (app.activation == MdetvApp.Activation.CHECKING) {
                CircularProgressIndicator(Modifier.size(48.dp), color = C.current.brandHi, strokeWidth = 4.dp)
                Body("Checking this device…", centered = true, size = 20)
            } else {
                Title("Welcome to ${LocalContext.current.getString(R.string.app_name)}", 36)
                Body("Please enter your Activation Code in the field below.", centered = true, size = 20)
                Gap(height = 6)
                // Activation code field with a visible focus border for remote navigation.
                var focused by remember { mutableStateOf(false) }
                BasicTextField(
                    value = code,
                    onValueChange = { code = it; error = null },
                    singleLine = true,
                    textStyle = TextStyle(C.current.text, 30.sp, FontWeight.Bold,
                        letterSpacing = 4.sp, textAlign = TextAlign.Center),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { kb?.hide(); verifyRequester.requestFocus() }),
                    cursorBrush = SolidColor(C.current.brandHi),
                    modifier = Modifier
                        .width(560.dp)
                        .focusRequester(codeRequester)
                        .onFocusChanged { focused = it.isFocused }
                        .background(C.current.surface, RoundedCornerShape(14.dp))
                        .border(3.dp, if (focused) C.current.brandHi else C.current.surfaceHi, RoundedCornerShape(14.dp))
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // The hint shows only while the code is empty. inner() is still drawn
                            // on top, so the cursor stays visible over the hint.
                            if (code.isEmpty()) Text("ENTER CODE", color = C.current.textDim, fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
                            inner()
                        }
                    },
                )
                error?.let { Text(it, color = C.current.accent, fontSize = 18.sp) }

                // The button is a plain Box, so this flag is the only thing that gives it a
                // focused look for remote navigation.
                var verifyFocused by remember { mutableStateOf(false) }
                Box(
                    Modifier.focusRequester(verifyRequester)
                        .onFocusChanged { verifyFocused = it.isFocused }
                        .clickable {
                            // The keyboard is hidden first so it does not cover the result or the
                            // error text.
                            kb?.hide()
                            scope.launch {
                                verifying = true; error = null
                                // verify returns a pair: first is success, second is the message
                                // shown under the field on failure. The flag is cleared before
                                // branching, so the label returns to VERIFY either way.
                                val r = Activation.verify(code)
                                verifying = false
                                // Success only records activation in the store. Nothing here
                                // navigates; the screen switch is left to whatever observes that
                                // store.
                                if (r.first) app.store.setActivated(true) else error = r.second
                            }
                        }
                        .focusable()
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (verifyFocused) C.current.brandHi else C.current.brand)
                        .border(3.dp, if (verifyFocused) C.current.text else Color.Transparent, RoundedCornerShape(14.dp))
                        .padding(horizontal = 64.dp, vertical = 16.dp)
                ) {
                    Text(if (verifying) "VERIFYING…" else "VERIFY", color = C.current.text, fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                }
            }
        }
    }
    // Land initial focus on the code field once it is shown.
    LaunchedEffect(app.activation) {
        // The effect is keyed on activation, so it runs again when the state leaves CHECKING and
        // the field has just appeared.
        if (app.activation != MdetvApp.Activation.CHECKING) {
            // Allow composition to attach before requesting focus.
            withFrameNanos {}
            codeRequester.requestFocus()
        }
    }
}

// Read a movie's or series' added date, rating and name, with fallbacks.

private fun addedOf(o: Any?): Long =
    (o as? Movie)?.added ?: (o as? Series)?.added ?: 0L

/**
 * A null value or any type other than Movie or Series yields 0.0. A Movie or Series whose rating
 * is null also falls through to 0.0.
 */
private fun ratingOf(o: Any?): Double =
    (o as? Movie)?.rating ?: (o as? Series)?.rating ?: 0.0

/**
 * Unknown types and null names give "", so callers always get a non-null string.
 */
private fun name(o: Any?): String =
    (o as? Movie)?.name ?: (o as? Series)?.name ?: ""
