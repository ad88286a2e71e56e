/*
 * Pins the cache's behaviour through load(key, loader): concurrent callers of one key share a
 * single load, entries expire by age, and past the entry count or the total weight the least
 * recently used entries are evicted. A failed load is not stored. Every loader bumps the shared
 * loads counter, so each test asserts how many times a loader actually ran.
 */
package app.aggregate

import com.altatix.cache.MemoryPolicy
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** The cache's rules: one load per key at a time, the age, count and weight limits, and failures not kept. */
class CoroutineCacheTest {
    private val loads = AtomicInteger()

    /**
     * Each entry weighs its value's length; the defaults are ten entries, one hour and a total
     * weight of 1,000.
     */
    private fun cache(maxEntries: Long = 10, ttl: Duration = Duration.ofHours(1), maxWeight: Long = 1_000) =
        CoroutineCache<String, String>(
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
            MemoryPolicy(maxEntries, ttl, maxWeight),
        ) { it.length.toLong() }

    private suspend fun CoroutineCache<String, String>.get(key: String, value: String = key) =
        load(key) { loads.incrementAndGet(); value }

    @Test
    fun `concurrent callers of one key share a single load`() = runBlocking {
        val cache = cache()
        // The 100 ms delay keeps the first load running while the other seven callers arrive.
        val values = (1..8).map {
            async(Dispatchers.Default) { cache.load("k") { loads.incrementAndGet(); delay(100); "v" } }
        }.awaitAll()
        assertEquals(List(8) { "v" }, values)
        assertEquals(1, loads.get())
        cache.get("k")
        assertEquals(1, loads.get())
    }

    @Test
    fun `an entry past its age is loaded again`() = runBlocking {
        val cache = cache(ttl = Duration.ofMillis(50))
        cache.get("k")
        cache.get("k")
        assertEquals(1, loads.get())
        delay(80)
        cache.get("k")
        assertEquals(2, loads.get())
    }

    @Test
    fun `past the count the least recently used entry goes first`() = runBlocking {
        val cache = cache(maxEntries = 2)
        cache.get("a")
        cache.get("b")
        cache.get("a")
        // Reading a again made b the least recently used entry, so c evicts b, not a.
        cache.get("c")
        assertEquals(3, loads.get())
        cache.get("a")
        assertEquals(3, loads.get())
        cache.get("b")
        assertEquals(4, loads.get())
    }

    @Test
    fun `past the total weight the least recently used entries go first`() = runBlocking {
        val cache = cache(maxWeight = 10)
        cache.get("a", "aaaa")
        cache.get("b", "bbbb")
        // 4 + 4 + 6 = 14 is past 10, so a, the least recently used entry, is evicted.
        cache.get("c", "cccccc")
        assertEquals(3, loads.get())
        cache.get("c")
        cache.get("b")
        assertEquals(3, loads.get())
        cache.get("a", "aaaa")
        assertEquals(4, loads.get())
    }

    @Test
    fun `a failed load is not kept`() = runBlocking {
        val cache = cache()
        assertFailsWith<IllegalStateException> { cache.load("k") { loads.incrementAndGet(); error("down") } }
        // The loader runs again, which makes a second load.
        assertEquals("v", cache.get("k", "v"))
        assertEquals(2, loads.get())
    }
}
