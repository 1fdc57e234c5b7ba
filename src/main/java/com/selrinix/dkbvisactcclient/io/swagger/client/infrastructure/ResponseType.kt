/*
 * Classes of HTTP status an API response is sorted into.
 */
package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

enum class ResponseType {
    Success, Informational, Redirection, ClientError, ServerError
}
