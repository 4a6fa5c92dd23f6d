// Stand-in for Media3's MimeTypes: the MIME type names the app uses.
package androidx.media3.common

object MimeTypes {
    const val APPLICATION_CEA608 = "application/cea-608"
    const val APPLICATION_CEA708 = "application/cea-708"
}
