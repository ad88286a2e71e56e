package com.altatix.dataengineering.asset

import com.fasterxml.jackson.annotation.JsonValue

enum class EvidenceKind(@get:JsonValue val id: String) {
    /** Read from a tool's generated artifact, such as dbt's manifest.json. */
    ARTIFACT("artifact"),
}
