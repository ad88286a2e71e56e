package com.altatix.dataengineering.connector

import com.fasterxml.jackson.annotation.JsonValue
import app.aggregate.ConnectorProvider
import app.aggregate.FileRelationScanner
import app.aggregate.ReadPlanner
import app.aggregate.RelationCatalog

/**
 * The capabilities a connector provider can declare. [id] is the capability's stable name, also used as the
 * Jackson serialized form.
 */
enum class Capability(@get:JsonValue val id: String) {
    /** Declared by a [FileRelationScanner]. */
    RECOGNIZE("recognize"),

    /** Declared by a [RelationCatalog]. */
    BROWSE("browse"),

    /** Declared by a [ReadPlanner]. */
    READ("read"),
    /**
     * This semicolon must stay, because Kotlin needs it to end the entry list before the companion
     * object.
     */
    ;

    companion object {
        /**
         * Derives the capabilities a [provider] declares from the interfaces it implements, so the declared
         * list cannot drift from the code.
         */
        fun capabilitiesOf(provider: ConnectorProvider): Set<Capability> = buildSet {
            // Each check is independent, so a provider implementing several interfaces gets
            // several capabilities, and one implementing none gets an empty set.
            if (provider is FileRelationScanner) add(RECOGNIZE)
            if (provider is RelationCatalog) add(BROWSE)
            if (provider is ReadPlanner) add(READ)
        }
    }
}
