package com.altatix.dataengineering.read

import com.fasterxml.jackson.annotation.JsonValue

/** A filter operator taking [arity] values; a negative arity takes one or more. */
enum class FilterOp(@get:JsonValue val id: String, val arity: Int) {
    EQ("eq", 1),
    NE("ne", 1),
    LT("lt", 1),
    LE("le", 1),
    GT("gt", 1),
    GE("ge", 1),
    IS_NULL("is_null", 0),
    NOT_NULL("not_null", 0),
    IN("in", -1),
}
