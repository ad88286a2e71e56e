package com.altatix.dataengineering.connector

/** A connector's description: what [kind] of source it reads, and the [engines] or formats it speaks. */
data class ConnectorInfo(val id: String, val name: String, val kind: String, val engines: List<String>)
