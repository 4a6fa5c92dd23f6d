// Stand-in for Media3's UnstableApi annotation: a plain marker.
package androidx.media3.common.util

annotation class UnstableApi
