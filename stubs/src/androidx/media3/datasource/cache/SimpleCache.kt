// Stand-in for Media3's SimpleCache: a folder on disk with one file per cache key (the URI), which
// readers may follow while a writer appends to it; cacheSpace is the folder's size.
package androidx.media3.datasource.cache

import androidx.media3.database.StandaloneDatabaseProvider
import java.io.File
import java.security.MessageDigest

class SimpleCache(
    private val cacheDir: File,
    private val evictor: LeastRecentlyUsedCacheEvictor,
    databaseProvider: StandaloneDatabaseProvider,
) {
    private val writing = HashSet<String>()
    // Names of the files that hold a whole resource; files left by an earlier run count as whole.
    private val complete = HashSet<String>()

    init {
        cacheDir.mkdirs()
        cacheDir.list()?.let { complete.addAll(it) }
    }

    val cacheSpace: Long
        @Synchronized get() = files().sumOf { it.length() }

    // Nothing is held open between calls, so there is nothing to give back.
    fun release() {}

    internal fun fileFor(key: String) = File(cacheDir, name(key))

    // Drops the resource's bytes from the cache.
    fun removeResource(key: String) = remove(fileFor(key))

    // One writer per key: false when the key is already being written.
    @Synchronized internal fun startWrite(key: String): Boolean {
        if (!writing.add(key)) return false
        complete.remove(name(key))
        return true
    }

    @Synchronized internal fun endWrite(key: String) {
        writing.remove(key)
        evictor.evict(this)
    }

    @Synchronized internal fun written() = evictor.evict(this)

    @Synchronized internal fun isWriting(key: String) = key in writing

    @Synchronized internal fun markComplete(key: String) {
        complete.add(name(key))
    }

    @Synchronized internal fun isComplete(key: String) = name(key) in complete

    internal fun touch(key: String) {
        fileFor(key).setLastModified(System.currentTimeMillis())
    }

    // The files no one is writing, least recently used first.
    @Synchronized internal fun evictable(): List<File> {
        val busy = writing.map { name(it) }.toSet()
        return files().filter { it.name !in busy }.sortedBy { it.lastModified() }
    }

    @Synchronized internal fun remove(file: File) {
        file.delete()
        complete.remove(file.name)
    }

    private fun files() = cacheDir.listFiles()?.toList() ?: emptyList()

    private fun name(key: String) =
        MessageDigest.getInstance("SHA-1").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
}
