package com.altatix.dataengineering.asset

/** Something a recognizer could not read; [evidenceRef] names the file, and [fatal] that nothing was read from it. */
data class Diagnostic(val message: String, val evidenceRef: String? = null, val fatal: Boolean = false)
