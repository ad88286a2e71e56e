/*
 * Names one result column and the kind of value it holds.
 */
package com.altatix.dataengineering.read

data class ResultField(val name: String, val type: FieldType)
