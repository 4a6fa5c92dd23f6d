// Stand-in for Media3's DrmSessionManagerProvider: the type MediaSource.Factory names (no DRM here).
package androidx.media3.exoplayer.drm

interface DrmSessionManagerProvider
