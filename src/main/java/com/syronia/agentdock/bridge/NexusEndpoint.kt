/*
 * Builds Nexus pairing and connect URLs from a configured endpoint origin.
 */
package com.syronia.agentdock.bridge

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

const val PAIR_PATH = "/v1/nodes/pair"
const val CONNECT_PATH = "/v1/nodes/connect"

fun nexusUrl(endpoint: String, path: String): HttpUrl {
    val origin = endpoint.trim().trimEnd('/').toHttpUrl()
    require(origin.encodedPath == "/" && origin.query == null && origin.fragment == null) {
        "Nexus endpoint must be an origin"
    }
    return origin.newBuilder()
        .encodedPath(path)
        .query(null)
        .fragment(null)
        .build()
}
