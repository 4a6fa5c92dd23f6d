// Stand-in for Media3's DefaultRenderersFactory: the stand-in player renders nothing, so the settings
// are not used.
package androidx.media3.exoplayer

import android.content.Context

class DefaultRenderersFactory(context: Context) {
    fun setEnableDecoderFallback(enableDecoderFallback: Boolean) = this
    fun setExtensionRendererMode(extensionRendererMode: Int) = this

    companion object {
        const val EXTENSION_RENDERER_MODE_OFF = 0
        const val EXTENSION_RENDERER_MODE_ON = 1
        const val EXTENSION_RENDERER_MODE_PREFER = 2
    }
}
