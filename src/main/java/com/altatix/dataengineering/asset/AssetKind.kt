package com.altatix.dataengineering.asset

import com.fasterxml.jackson.annotation.JsonValue

enum class AssetKind(@get:JsonValue val id: String) {
    SOURCE("source"),
    SEED("seed"),
    FILE("file"),
    MODEL("model"),
    TABLE("table"),
    VIEW("view"),
    SNAPSHOT("snapshot"),
    TOPIC("topic"),
    EXPOSURE("exposure"),
    JOB("job"),
    METRIC("metric"),
    TEST("test"),

    /** A placeholder for an edge endpoint that no recognizer declared. */
    UNRESOLVED("unresolved"),
}
