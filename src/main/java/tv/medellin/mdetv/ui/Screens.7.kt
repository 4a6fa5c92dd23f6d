package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.delay
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.control.SupportControl

@Composable
fun SupportBar(app: MdetvApp, ask: SupportControl.Ask?) {
    if (app.supportHideBar) return
    val live = app.supportLive
    val endArmed = app.supportEndArmed
    val showBar = live && ask == null
    val visible = ask != null || showBar
    if (!visible) return
    val button = remember(ask?.id) { mutableIntStateOf(90) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(ask?.id) {
        if (ask == null) return@LaunchedEffect
        while (button.intValue > 0) {
            delay(1000)
            button.intValue -= 1
            if (button.intValue <= 10) SupportControl.setPickDeny(true)
        }
        if (SupportControl.pendingAsk()?.id == ask.id) SupportControl.resolveAsk(false)
    }
    // Move focus to the highlighted button once it is laid out
    LaunchedEffect(ask?.id, showBar, endArmed) {
        if (ask == null && !endArmed) return@LaunchedEffect
        repeat(3) { awaitFrame() }
        focus.requestFocus()
    }
    val text = when {
        ask != null -> {
            val verb = when (ask.type) {
                "restart" -> "Support wants to restart MDETV"
                "install_apk" -> "Support wants to install an update"
                else -> "Support wants to see this box and use the remote"
            }
            "$verb · ${button.intValue}s"
        }
        endArmed -> "End is highlighted — OK to stop, Up to keep watching"
        else -> "Support can see this box — hold Down or long-press Back for End"
    }
    val denyPick = app.supportPickDeny
    Box(
        Modifier
            .fillMaxSize()
            .then(
                if (ask != null || endArmed) {
                    Modifier
                        .focusable()
                        .onPreviewKeyEvent { ev ->
                            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            when (ev.key) {
                                Key.Back -> {
                                    if (ask != null) {
                                        if (ask.type == "apk_install") Install.cancel()
                                        SupportControl.resolveAsk(false)
                                    } else {
                                        SupportControl.clearEndArm()
                                    }
                                    true
                                }
                                Key.Backspace -> {
                                    if (ask != null) SupportControl.resolveAsk(false) else SupportControl.clearEndArm()
                                    true
                                }
                                Key.Enter, Key.DirectionCenter -> {
                                    if (ask != null) {
                                        if (app.supportPickDeny) SupportControl.resolveAsk(false) else SupportControl.resolveAsk(true)
                                    } else {
                                        SupportControl.acceptEnd()
                                    }
                                    true
                                }
                                Key.DirectionUp, Key.DirectionDown -> {
                                    if (ask != null) {
                                        app.supportPickDeny = !app.supportPickDeny
                                    } else if (ev.key == Key.DirectionUp && endArmed) {
                                        SupportControl.clearEndArm()
                                    } else if (ev.key == Key.DirectionDown && !endArmed) {
                                        app.supportEndArmed = true
                                    }
                                    true
                                }
                                else -> false
                            }
                        }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 40.dp, top = 0.dp, end = 40.dp, bottom = 22.dp)
                .height(52.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0x59B71C1C))
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (ask != null) {
                SupportBarBtn("Allow", focus, !denyPick) { SupportControl.resolveAsk(true) }
                SupportBarBtn("Deny", null, denyPick) { SupportControl.resolveAsk(false) }
            } else {
                SupportBarBtn("End", if (endArmed) focus else null, endArmed) { app.openExitDialog() }
            }
        }
    }
}

@Composable
fun SupportBarBtn(label: String, fr: FocusRequester?, on: Boolean, go: () -> Unit) {
    val mod = if (fr != null) Modifier.focusRequester(fr) else Modifier
    Box(
        mod
            .width(112.dp)
            .height(40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (on) Color.White else Color(0x33FFFFFF))
            .then(
                if (on || fr != null) Modifier.focusable(true) else Modifier,
            )
            .clickable(enabled = on || fr != null, onClick = go),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color(0xFFB71C1C), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
