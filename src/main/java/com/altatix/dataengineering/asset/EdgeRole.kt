/*
 * How an edge's target depends on its source; id is the JSON name.
 */
package com.altatix.dataengineering.asset

import com.fasterxml.jackson.annotation.JsonValue

enum class EdgeRole(@get:JsonValue val id: String) {
    DERIVES("derives"),
    TESTS("tests"),
    CONSUMES("consumes"),
}
