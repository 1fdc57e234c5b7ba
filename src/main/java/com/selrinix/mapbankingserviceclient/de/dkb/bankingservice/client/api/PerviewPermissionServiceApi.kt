/*
 * Posts a preview permission request to a fixed endpoint through the inherited ApiClient request
 * call and turns the typed response into a result or an exception. The caller's header map is
 * changed in place to carry an Accept header of application/json, and that same map becomes the
 * request headers. A successful response returns the parsed data. Client and server errors are
 * thrown as ClientException or ServerException.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.api

import android.content.Context
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ApiClient
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ClientError
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ClientException
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.RequestConfig
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.RequestMethod
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ResponseType
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ServerError
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ServerException
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.Success
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.PreviewPermissionRequest
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.PreviewPermissionResponse

/**
 * Passes the context, base path and session cookie map straight to ApiClient, whose request call
 * retrieveState uses.
 */
class PerviewPermissionServiceApi(
        ctx: Context,
        basePath: kotlin.String = "https://localhost:8080/dkb-api",
        sessionCookie: Map<String, String>?
) : ApiClient(ctx, basePath, sessionCookie!!) {

    /**
     * Retrieves the state of a preview permission.
     *
     * @param body the preview permission request
     * @param header Headers to pass to the endpoint; the Accept header is added to this map.
     * @return PreviewPermissionResponse
     */
    fun retrieveState(body: PreviewPermissionRequest, header: MutableMap<String, String>): PreviewPermissionResponse {
        val localVariableBody: kotlin.Any? = body
        val localVariableQuery: Map<String, List<String>> = mapOf()
        val localVariableHeaders: Map<String, String> = mapOf()
        val contentHeaders: Map<String, String> = mapOf("Accept" to "application/json")
        // The first putAll adds nothing because the map is empty. The second replaces any Accept
        // value the caller set: {Authorization=x, Accept=text/plain} becomes {Authorization=x,
        // Accept=application/json}, and the caller's map keeps that change after the call.
        header.putAll(localVariableHeaders)
        header.putAll(contentHeaders)
        val localVariableConfig = RequestConfig(
                method = RequestMethod.POST,
                path = "/previewpermissions/retrievestate",
                query = localVariableQuery,
                headers = header
        )

        // The type argument tells the generic request call which data type to expect in the
        // response.
        val response = request<PreviewPermissionResponse>(localVariableConfig, localVariableBody)

        val responseType = response.responseType
        when (responseType) {
            ResponseType.Informational -> TODO()
            // The non-null cast throws instead of returning null if the success data is missing.
            ResponseType.Success -> return (response as Success<*>).data as PreviewPermissionResponse
            ResponseType.Redirection -> TODO()
            ResponseType.ClientError -> {
                val localVarError = response as ClientError<*>
                // The error body becomes the message only when it is a String; any other body
                // falls back to the fixed text.
                throw ClientException((localVarError.body as? String) ?: "Client error")
            }
            ResponseType.ServerError -> {
                val localVarError = response as ServerError<*>
                // Uses the server error's own message, or fixed text when that message is null.
                throw ServerException(localVarError.message ?: "Server error")
            }
            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }
}
