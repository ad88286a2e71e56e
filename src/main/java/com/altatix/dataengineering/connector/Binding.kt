package com.altatix.dataengineering.connector

/** A [connector] id and its [target]: a folder-relative path, or a saved connection id. */
data class Binding(val connector: String, val target: String)
