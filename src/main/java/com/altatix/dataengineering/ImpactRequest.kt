package com.altatix.dataengineering

/** The assets (ids, file paths or names) whose downstream impact is asked for. */
data class ImpactRequest(val changed: List<String>)
