package com.altatix.dataengineering.read

import com.fasterxml.jackson.annotation.JsonValue

/** The kind of values a field holds, as far as aggregates and charts care. [id] is its stable name. */
enum class FieldType(@get:JsonValue val id: String) {
    TEXT("text"),
    NUMBER("number"),

    /** Dates and timestamps; a time of day alone is [OTHER]. */
    TIME("time"),
    BOOLEAN("boolean"),

    /** Anything else: json, bytes, uuids, arrays, intervals, times of day. */
    OTHER("other"),
    ;

    companion object {
        /** Wrappers that change nullability or storage but not the kind of value (ClickHouse). */
        private val WRAPPERS = listOf("nullable(", "lowcardinality(")

        /** Words that qualify a type without changing its kind, as in `INT UNSIGNED` or `int identity`. */
        private val MODIFIERS = setOf("unsigned", "signed", "zerofill", "identity")

        private val NUMBER_NAMES =
            setOf(
                "int", "integer", "int2", "int4", "int8", "smallint", "bigint", "tinyint", "mediumint",
                "serial", "serial2", "serial4", "serial8", "smallserial", "bigserial",
                "float", "float4", "float8", "real", "double", "double precision", "decimal", "numeric", "dec",
                "fixed", "number", "money", "smallmoney", "binary_float", "binary_double", "year",
                "int16", "int32", "int64", "int128", "int256", "uint8", "uint16", "uint32", "uint64",
                "uint128", "uint256", "float32", "float64", "bfloat16",
                "decimal32", "decimal64", "decimal128", "decimal256", "bignumeric",
                "hugeint", "uhugeint", "ubigint", "uinteger", "usmallint", "utinyint",
            )

        private val TIME_NAMES =
            setOf(
                "date", "date32", "datetime", "datetime2", "datetime64", "smalldatetime", "datetimeoffset",
                "timestamp", "timestamptz", "timestamp with time zone", "timestamp without time zone",
                "timestamp with local time zone", "timestamp_ntz", "timestamp_ltz", "timestamp_tz",
                "timestamp_s", "timestamp_ms", "timestamp_ns",
            )

        private val BOOLEAN_NAMES = setOf("bool", "boolean", "bit")

        private val TEXT_NAMES =
            setOf(
                "char", "character", "varchar", "character varying", "nchar", "nvarchar", "varchar2", "nvarchar2",
                "bpchar", "text", "tinytext", "mediumtext", "longtext", "ntext", "string", "fixedstring", "clob",
                "nclob", "citext", "name", "sysname", "enum", "enum8", "enum16", "set",
            )

        /** Names whose words would otherwise be read as another kind, such as `bit` in `bit varying`. */
        private val OTHER_NAMES = setOf("bit varying", "varbit", "time with time zone", "time without time zone")

        private val BY_NAME: Map<String, FieldType> =
            buildMap {
                NUMBER_NAMES.forEach { put(it, NUMBER) }
                TIME_NAMES.forEach { put(it, TIME) }
                BOOLEAN_NAMES.forEach { put(it, BOOLEAN) }
                TEXT_NAMES.forEach { put(it, TEXT) }
                OTHER_NAMES.forEach { put(it, OTHER) }
            }

        /**
         * The kind of a type name as a database reports it (`int4`, `DECIMAL(10,2) UNSIGNED`,
         * `Nullable(DateTime64(3, 'UTC'))`, `TIMESTAMP(6) WITH TIME ZONE`, ...). The name is matched
         * whole, then word by word, never by substring, so `interval` and `point` are not integers.
         */
        fun fromTypeName(typeName: String): FieldType {
            var name = typeName.trim().lowercase().removeSurrounding("\"")
            while (true) {
                val wrapper = WRAPPERS.firstOrNull { name.startsWith(it) && name.endsWith(")") } ?: break
                name = name.substring(wrapper.length, name.length - 1).trim()
            }
            // Arrays: PostgreSQL's `_int4`, and `integer[]` or `INTEGER[3]`.
            if (name.startsWith("_") || name.endsWith("]")) return OTHER
            val words =
                withoutArguments(name)
                    .split(' ')
                    .filter { it.isNotEmpty() && it !in MODIFIERS }
            if (words.isEmpty()) return OTHER
            return BY_NAME[words.joinToString(" ")] ?: words.firstNotNullOfOrNull { BY_NAME[it] } ?: OTHER
        }

        /** [name] without its bracketed arguments: `decimal(10,2) unsigned` becomes `decimal unsigned`. */
        private fun withoutArguments(name: String): String {
            val out = StringBuilder()
            var depth = 0
            for (c in name) {
                when (c) {
                    '(', '<' -> depth++
                    ')', '>' -> depth = (depth - 1).coerceAtLeast(0)
                    else -> if (depth == 0) out.append(if (c.isWhitespace()) ' ' else c)
                }
            }
            return out.toString()
        }
    }
}
