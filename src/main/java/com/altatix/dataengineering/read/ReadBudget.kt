package com.altatix.dataengineering.read

/** The most rows returned, seconds spent and records scanned by one read. */
data class ReadBudget(val maxRows: Int, val timeoutSeconds: Int, val maxScanRecords: Long)
