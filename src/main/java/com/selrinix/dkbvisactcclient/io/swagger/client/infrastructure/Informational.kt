package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

/**
 * 1xx Informational
 * @property statusCode Status code (1xx)
 * @property statusText Status text
 */
class Informational<T>(
    val statusText: String,
    override val statusCode: Int = -1,
    override val headers: Map<String,List<String>> = mapOf()
) : ApiInfrastructureResponse<T>(ResponseType.Informational)
