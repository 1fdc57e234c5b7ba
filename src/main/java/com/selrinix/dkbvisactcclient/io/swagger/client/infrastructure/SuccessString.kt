package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

/**
 * 2xx Success whose body could not be parsed: the body text
 */
class SuccessString<T>(
    val data: String,
    override val statusCode: Int = -1,
    override val headers: Map<String,List<String>> = mapOf()
) : ApiInfrastructureResponse<T>(ResponseType.Success)
