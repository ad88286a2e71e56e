package com.altatix.notification

/** An operation the user may want to follow: its [kind], a readable [title] and the [folder] it works on. */
data class Work(val kind: String, val title: String, val folder: String)
