package com.altatix.dataengineering.asset

/** A column of an asset, with its declared or observed type. */
data class Field(val name: String, val type: String? = null, val description: String? = null)
