package com.altatix.dataengineering.sqlsource

/** Rows read through a SQL gateway: [columns] as (name, type name), and whether [more] were left unread. */
data class GatewayRows(val columns: List<Pair<String, String>>, val rows: List<List<String?>>, val more: Boolean)
