package com.altatix.dataengineering

import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.RelationRef

/** The schema of [relation] through [binding]'s connector. */
data class DescribeRequest(val binding: Binding, val relation: RelationRef)
