package com.altatix.cache

import java.time.Duration

/** How much a cache keeps: at most [maxEntries] entries, each for [ttl], within [maxWeight] in total. */
data class MemoryPolicy(val maxEntries: Long, val ttl: Duration, val maxWeight: Long)
