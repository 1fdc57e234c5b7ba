package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

/**
 * 5xx Server Error
 * @property statusCode Status code (5xx)
 * @property body Entity body, if any
 */
class ServerError<T>(
    val message: String? = null,
    val body: Any? = null,
    override val statusCode: Int = -1,
    override val headers: Map<String,List<String>> = mapOf()
) : ApiInfrastructureResponse<T>(ResponseType.ServerError)
