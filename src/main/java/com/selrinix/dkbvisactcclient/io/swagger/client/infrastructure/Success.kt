package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

/**
 * 2xx Success with a parsed body
 */
class Success<T>(
    val data: T,
    override val statusCode: Int = -1,
    override val headers: Map<String,List<String>> = mapOf()
) : ApiInfrastructureResponse<T>(ResponseType.Success)
