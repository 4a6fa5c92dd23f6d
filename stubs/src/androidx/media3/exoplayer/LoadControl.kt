// Stand-in for Media3's LoadControl: the type the app declares its load control as.
package androidx.media3.exoplayer

interface LoadControl
