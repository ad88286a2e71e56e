package com.altatix.dataengineering.read

import com.altatix.dataengineering.connector.RelationRef

/**
 * A read of [relation]: either raw [columns] with a [limit], or [measures] grouped by [dimensions];
 * rows kept by every one of [filters], ordered by [order].
 */
data class AggregateQuery(
    val relation: RelationRef,
    val columns: List<String> = emptyList(),
    val dimensions: List<Dimension> = emptyList(),
    val measures: List<Measure> = emptyList(),
    val filters: List<Filter> = emptyList(),
    val order: List<SortBy> = emptyList(),
    val limit: Int? = null,
)
