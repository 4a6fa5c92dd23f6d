package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.R

// The management screen: it shows the device ID when enrolled,
// otherwise the activation code form with its registration button.
@Composable
fun ManagementScreen(app: MdetvApp, onAction: (Dest) -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    if (app.control.isEnrolled()) {
        Box(Modifier.fillMaxSize().background(C.scrim), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier.fillMaxWidth().widthIn(max = 560.dp).fillMaxHeight().background(C.bg).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Header("Activation code", "This device is managed")
                Text("Device ID", color = C.dim, fontSize = 14.sp)
                Text(app.deviceId, color = C.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                // Unpairing runs in the screen's coroutine scope, so it does not block
                // composition.
                FocusRow(onClick = { scope.launch { app.control.unenroll() } }) {
                    Text("Unpair this device", color = C.accent, fontSize = 16.sp, modifier = Modifier.padding(12.dp))
                }
            }
        }
        // The enrolled view ends here, so the form state below exists only while the device is not
        // enrolled.
        return
    }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    // Receives focus when the keyboard's Done action is used in the code field.
    val registerFocus = remember { FocusRequester() }
    // Runs once when the form enters composition. runCatching keeps a failed focus request, such
    // as one made before the requester is attached, from crashing the screen.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        BrandImage("welcome", R.drawable.splash_bg, Modifier.fillMaxSize(), ContentScale.Crop, "")
        Column(
            Modifier.fillMaxWidth().widthIn(max = 560.dp).fillMaxHeight().background(C.scrim).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Header("Activation code", "Register this device")
            BasicTextField(
                value = code,
                onValueChange = { code = it; err = null },
                singleLine = true,
                textStyle = TextStyle(color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp),
                cursorBrush = SolidColor(C.brandHi),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { registerFocus.requestFocus() }),
                modifier = Modifier.fillMaxWidth().focusRequester(focus).background(C.surface, RoundedCornerShape(12.dp)).padding(16.dp),
                decorationBox = { inner ->
                    Box {
                        // The placeholder is drawn under the input only while the code is empty.
                        if (code.isEmpty()) Text("Enter code", color = C.dim, fontSize = 22.sp)
                        inner()
                    }
                },
            )
            // The error stays until the code is edited, because onValueChange clears it.
            err?.let { Text(it, color = C.accent, fontSize = 16.sp) }
            // Tracks focus so the button's colour and border show when it holds focus.
            var fFocus by remember { mutableStateOf(false) }
            Box(
                Modifier
                    .focusRequester(registerFocus)
                    .onFocusChanged { fFocus = it.isFocused }
                    .clickable {
                        // Ignores taps while a registration is in flight, so a code is never sent
                        // twice at once, and never sends a blank or whitespace-only code.
                        if (busy || code.isBlank()) return@clickable
                        busy = true; err = null
                        // On success busy stays true and onDone leaves the screen. On failure busy
                        // is cleared so the user can retry, and the error is shown.
                        scope.launch { if (app.control.enroll(code)) onDone() else { busy = false; err = "Invalid code" } }
                    }
                    .focusable()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (fFocus) C.brandHi else C.brand)
                    .border(2.dp, if (fFocus) C.text else Color.Transparent, RoundedCornerShape(12.dp))
                    .padding(28.dp, 12.dp),
            ) { Text(if (busy) "Registering…" else "Register", color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
