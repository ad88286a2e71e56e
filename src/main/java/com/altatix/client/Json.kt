package com.altatix.client

import tools.jackson.databind.json.JsonMapper

/** The program's one JSON mapper, shared by every reader and writer. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().build()
}
