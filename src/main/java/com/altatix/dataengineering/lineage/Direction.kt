/*
 * Which way a lineage view walks from its focus; id is the JSON name.
 */
package com.altatix.dataengineering.lineage

import com.fasterxml.jackson.annotation.JsonValue

enum class Direction(@get:JsonValue val id: String) {
    UPSTREAM("upstream"),
    DOWNSTREAM("downstream"),
    BOTH("both"),
}
