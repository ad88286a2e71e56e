package com.altatix.dataengineering.read

import com.fasterxml.jackson.annotation.JsonValue

/** Whether a result covers everything asked, or only part of it (a limit or budget cut it). */
enum class Coverage(@get:JsonValue val id: String) {
    COMPLETE("complete"),
    PARTIAL("partial"),
}
