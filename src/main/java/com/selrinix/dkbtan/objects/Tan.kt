/*
 * Serializable TAN request data, where the first four fields are fixed and errors, signature,
 * transactionId and alias stay mutable.
 */
package com.selrinix.dkbtan.objects

import java.io.Serializable

data class Tan(
    val tanMethod: TanMethod? = null,
    val challenge: String? = null,
    val text: String? = null,
    val orderReference: String? = null,
    var errors: Array<String>? = null,
    var signature: String? = null,
    var transactionId: String? = null,
    var alias: String? = null
) : Serializable
