package com.altatix.dataengineering.asset

/** The file that declares an asset, relative to the opened folder. */
data class SourceSpan(val path: String)
