package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

/**
 * 4xx Client Error
 * @property statusCode Status code (4xx)
 * @property body Entity body, if any
 */
class ClientError<T>(
    val body: Any? = null,
    override val statusCode: Int = -1,
    override val headers: Map<String,List<String>> = mapOf()
    ) : ApiInfrastructureResponse<T>(ResponseType.ClientError)
