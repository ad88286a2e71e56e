package com.altatix.dataengineering.asset

/** A directed lineage edge: [to] depends on [from] in the given [role]. */
data class Edge(val from: String, val to: String, val role: EdgeRole, val evidence: Evidence) {
    /** Two edges with the same endpoints and role are one edge, whatever their evidence. */
    fun key(): Triple<String, String, EdgeRole> = Triple(from, to, role)
}
