// Stand-in for Media3's LeastRecentlyUsedCacheEvictor: keeps a SimpleCache within maxBytes by deleting
// its least recently used files.
package androidx.media3.datasource.cache

class LeastRecentlyUsedCacheEvictor(private val maxBytes: Long) {

    internal fun evict(cache: SimpleCache) {
        var space = cache.cacheSpace
        if (space <= maxBytes) return
        for (file in cache.evictable()) {
            if (space <= maxBytes) break
            space -= file.length()
            cache.remove(file)
        }
    }
}
