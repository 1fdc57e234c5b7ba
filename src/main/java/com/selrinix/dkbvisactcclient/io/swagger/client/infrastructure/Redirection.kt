package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

/**
 * 3xx Redirection
 * @property statusCode Status code (3xx)
 */
class Redirection<T>(
    override val statusCode: Int = -1,
    override val headers: Map<String,List<String>> = mapOf()
) : ApiInfrastructureResponse<T>(ResponseType.Redirection)
