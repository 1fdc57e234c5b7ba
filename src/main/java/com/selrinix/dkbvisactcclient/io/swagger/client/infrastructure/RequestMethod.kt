package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

/**
 * HTTP methods of a request.
 */
enum class RequestMethod {
    GET, DELETE, HEAD, OPTIONS, PATCH, POST, PUT
}
