package com.altatix.dataengineering.connector

import com.altatix.dataengineering.read.FieldType

/** A field with the source's own [type] name and the [kind] reads are checked against. */
data class RelationField(val name: String, val type: String, val kind: FieldType, val nullable: Boolean? = null)
