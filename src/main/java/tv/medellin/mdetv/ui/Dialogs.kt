package tv.medellin.mdetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.medellin.mdetv.MdetvApp

/**
 * The open dialogs' cards, the newest last, kept per app: the windows of an earlier app instance, as the tests leave
 * them open, don't count.
 */
private val cardsByApp = java.util.WeakHashMap<MdetvApp, SnapshotStateList<Any>>()
private val openCards get() = cardsByApp.getOrPut(MdetvApp.instance) { mutableStateListOf() }

/** Whether a dialog is up: the root's shortcuts leave its keys alone, and what it covers takes them back once it goes. */
fun dialogOpen(): Boolean = openCards.isNotEmpty()

/**
 * The dialog frame: a scrim over everything, a centred card that scrolls when it is taller than the
 * screen and keeps the remote's focus inside, but for the support bar or a dialog opened over it
 * taking it; [focus] takes it back once they let go. Back runs [onBack].
 */
@Composable
private fun DialogCard(onBack: () -> Unit, focus: FocusRequester, content: @Composable ColumnScope.() -> Unit) {
    val card = remember { Any() }
    DisposableEffect(card) { openCards += card; onDispose { openCards -= card } }
    fun covered() = card in openCards && openCards.last() !== card
    Box(
        Modifier.fillMaxSize().background(C.scrim)
            .onPreviewKeyEvent { ev -> (ev.key == Key.Back && ev.type == KeyEventType.KeyDown).also { if (it) onBack() } },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(560.dp).background(C.current.bg, RoundedCornerShape(16.dp))
                .focusProperties { onExit = { if (requestedFocusDirection != FocusDirection.Enter || !supportBarUp() && !covered()) cancelFocusChange() } }.focusGroup()
                .verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content,
        )
    }
    RefocusAfterSupportBar(focus, covered())
}

/**
 * A choice dialog: [title], [subtitle] and one row per (label, action) option. Picking an option
 * closes the dialog ([onDismiss]) and runs its action; Back only closes it. The first option
 * takes focus.
 */
@Composable
fun Choice(title: String, subtitle: String?, options: List<Pair<String, () -> Unit>>, onDismiss: () -> Unit) {
    val first = remember { FocusRequester() }
    DialogCard(onDismiss, first) {
        Text(title, color = C.current.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (!subtitle.isNullOrEmpty()) Body(subtitle, true, 15)
        Gap(height = 8)
        options.forEachIndexed { i, (label, action) ->
            FocusRow(
                if (i == 0) Modifier.focusRequester(first) else Modifier,
                onClick = { onDismiss(); action() }, fillWidth = true,
            ) { Body(label, false, 17) }
        }
    }
    LaunchedEffect(title, subtitle) { runCatching { first.requestFocus() } }
}

/**
 * Asks for a text value [label], starting from [initial]: Done or Save hands the text to
 * [onResult], Back or Cancel hands null.
 */
@Composable
fun TextPrompt(label: String, initial: String, onResult: (String?) -> Unit) {
    var value by remember { mutableStateOf(initial) }
    val field = remember { FocusRequester() }
    DialogCard({ onResult(null) }, field) {
        Title(label, 20)
        Gap(height = 8)
        BasicTextField(
            value = value,
            onValueChange = { value = it },
            singleLine = true,
            textStyle = TextStyle(color = C.current.text, fontSize = 20.sp),
            cursorBrush = SolidColor(C.current.brandHi),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onResult(value) }),
            modifier = Modifier.fillMaxWidth().focusRequester(field)
                .background(C.current.surface, RoundedCornerShape(12.dp))
                .border(2.dp, C.current.surfaceHi, RoundedCornerShape(12.dp))
                .padding(14.dp),
        )
        Gap(height = 8)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FocusRow(onClick = { onResult(value) }) { Body("Save", false, 17) }
            FocusRow(onClick = { onResult(null) }) { Body("Cancel", false, 17) }
        }
    }
    LaunchedEffect(Unit) { runCatching { field.requestFocus() } }
}
