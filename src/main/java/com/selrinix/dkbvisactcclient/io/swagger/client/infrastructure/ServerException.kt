package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

/**
 * Exception to be thrown when the server answers with an error.
 */
open class ServerException : RuntimeException {
    constructor() : super()

    constructor(message: String) : super(message)

    companion object {
        private const val serialVersionUID = 456L
    }
}
