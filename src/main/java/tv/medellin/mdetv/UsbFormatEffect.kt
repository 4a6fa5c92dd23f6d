package tv.medellin.mdetv

import androidx.compose.runtime.MutableState

// When the USB drive needs formatting before it can hold recordings, offer to format it
// (once per drive id).
suspend fun usbFormatEffect(
    usbNeedsFormat: Boolean,
    activity: MainActivity,
    usbFormatShownFor: MutableState<String?>,
    choice: MutableState<Triple<String, String, List<Pair<String, () -> Unit>>>?>,
) {
    // Clearing the remembered id lets the prompt appear again if a drive later needs formatting.
    if (!usbNeedsFormat) { usbFormatShownFor.value = null; return }
    // Without a drive id, every such drive shares the key "usb", so only one prompt is shown
    // across them.
    val devId = activity.app.usbFormatId ?: "usb"
    // An open choice is never replaced, and each id is prompted only once.
    if (choice.value == null && usbFormatShownFor.value != devId) {
        usbFormatShownFor.value = devId
        choice.value = Triple(
            "This USB drive can't be used for recordings until it's formatted. Formatting erases everything on the drive.",
            "USB drive",
            listOf("Cancel" to {}, "Format" to { activity.formatUsbForRecording() }),
        )
    }
}
