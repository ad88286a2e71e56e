package com.altatix.dataengineering

import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.ReadBudget

/** An aggregate read; [digest] names the prepared read that was reviewed, and is required to run it. */
data class ReadRequest(val binding: Binding, val query: AggregateQuery, val digest: String?, val budget: ReadBudget)
