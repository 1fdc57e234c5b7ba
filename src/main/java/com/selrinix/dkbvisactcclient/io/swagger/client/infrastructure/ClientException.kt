package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

/**
 * Exception to be thrown when an error occurs while interacting with the
 * client.
 */
open class ClientException : RuntimeException {
    constructor() : super()

    constructor(message: String) : super(message)

    companion object {
        // A fixed ID keeps Java serialization compatible across builds of this class.
        private const val serialVersionUID = 123L
    }
}
