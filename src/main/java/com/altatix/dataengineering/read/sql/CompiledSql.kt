package com.altatix.dataengineering.read.sql

/** A SQL statement and its parameters, in placeholder order. */
data class CompiledSql(val text: String, val params: List<String>)
