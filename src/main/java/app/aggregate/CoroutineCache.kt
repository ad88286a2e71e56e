package app.aggregate

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Values loaded once per key and kept within a [MemoryPolicy]: an entry older than its ttl is loaded
 * again, and past the entry count or the total weight the least recently used entries go first.
 * Concurrent loads of one key share a single run of the loader, in [scope], so one caller's
 * cancellation does not cancel the others. A failed load is not kept.
 */
class CoroutineCache<K, V>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    private val weightFunction: (V) -> Long,
) {
    private class Entry<V>(val value: V, val weight: Long, val loadedAt: Long)

    private val mutex = Mutex()

    /** Access-ordered, so iteration starts at the least recently used entry. */
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
    private val loading = HashMap<K, Deferred<Result<V>>>()
    private var totalWeight = 0L

    suspend fun load(key: K, loader: suspend () -> V): V {
        val pending = mutex.withLock {
            val entry = entries[key]
            if (entry != null && System.nanoTime() - entry.loadedAt < policy.ttl.toNanos()) return entry.value
            loading.getOrPut(key) {
                scope.async(start = CoroutineStart.LAZY) {
                    val result = runCatching { loader() }
                    mutex.withLock {
                        loading.remove(key)
                        result.onSuccess { store(key, it) }
                    }
                    result
                }
            }
        }
        return pending.await().getOrThrow()
    }

    private fun store(key: K, value: V) {
        entries.remove(key)?.let { totalWeight -= it.weight }
        val weight = weightFunction(value)
        entries[key] = Entry(value, weight, System.nanoTime())
        totalWeight += weight
        val now = System.nanoTime()
        val iterator = entries.values.iterator()
        while (iterator.hasNext()) {
            val eldest = iterator.next()
            val expired = now - eldest.loadedAt >= policy.ttl.toNanos()
            if (!expired && entries.size <= policy.maxEntries && totalWeight <= policy.maxWeight) continue
            iterator.remove()
            totalWeight -= eldest.weight
        }
    }
}
