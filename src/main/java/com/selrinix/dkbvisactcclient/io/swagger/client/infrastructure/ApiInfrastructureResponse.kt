/*
 * Base for API responses, tagged with a response type, status code and headers.
 */
package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

abstract class ApiInfrastructureResponse<T>(val responseType: ResponseType) {
    abstract val statusCode: Int
    abstract val headers: Map<String,List<String>>
}
