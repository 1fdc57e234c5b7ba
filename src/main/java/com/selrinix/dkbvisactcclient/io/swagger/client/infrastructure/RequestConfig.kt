package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

/**
 * Defines a config object for a given request.
 */
data class RequestConfig(
    val method: RequestMethod,
    val path: String,
    val headers: Map<String, String> = mapOf(),
    val query: Map<String, List<String>> = mapOf()
)
