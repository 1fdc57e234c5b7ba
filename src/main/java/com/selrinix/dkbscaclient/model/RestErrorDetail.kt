/*
 * Holds one error entry; each field defaults to null, so an entry with no keys still builds.
 */
package com.selrinix.dkbscaclient.model

data class RestErrorDetail(
    val aspectName: String? = null,
    val code: String? = null,
    val text: String? = null
)
