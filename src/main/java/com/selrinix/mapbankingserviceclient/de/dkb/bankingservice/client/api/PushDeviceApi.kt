/*
 * Sends push-device requests over HTTP and turns each reply into a return value or an exception.
 * Every public method runs the same pipeline in its own body: it fills a RequestConfig with
 * method, path and the caller's header map, then builds an OkHttp URL from the inherited baseUrl.
 * It merges default headers, session cookie and caller headers, builds a request body from the
 * Content-Type, executes the call synchronously, classifies the status into an
 * ApiInfrastructureResponse and maps that to a return or a ClientException or ServerException.
 * Shared state (client, builder, defaultHeaders, sessionCookie, ctx) lives in inherited ApiClient
 * members, and each call reassigns builder before sending. No call order between the methods is
 * needed, but each call blocks its thread until the response arrives.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.api

import android.content.Context

import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ApiClient
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ApiInfrastructureResponse
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ClientError
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ClientException
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.Informational
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.Redirection
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.RequestConfig
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.RequestMethod
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ResponseType
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.Serializer
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ServerError
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ServerException
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.Success
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.SuccessString
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.isClientError
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.isInformational
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.PushDeviceDelete
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.PushDeviceInformation
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.PushDeviceResponse
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.PushNotification

import java.io.File
import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

/**
 * The session cookie map is handed to ApiClient with !!, so constructing with a null map throws
 * NullPointerException before any request exists; basePath falls back to a localhost address when
 * omitted. Kotlin does not expose plain constructor parameters to member functions, so the ctx and
 * sessionCookie used inside the methods below are members reached through ApiClient, not these
 * parameters.
 */
class PushDeviceApi(ctx: Context,
                    basePath: String = "https://localhost:8080/dkb-api",
                    sessionCookie: Map<String, String>?) : ApiClient(ctx, basePath, sessionCookie!!) {

    /**
     * Deletes a device from the given bank.
     *
     * @param bank the bank the device is deleted from
     * @param body the device to delete
     * @param header request headers; the Accept header is added to this map
     */
    fun deleteDevice(bank: String, body: PushDeviceDelete, header: MutableMap<String, String>) {

        // Held as Any? so the body-building branches can test it against File or Map; in this
        // method it is the PushDeviceDelete passed in, and the DELETE branch below serializes it.
        val localVariableBody: kotlin.Any? = body
        // This endpoint takes no query parameters, so the URL-building loop further down adds
        // nothing.
        val localVariableQuery: Map<kotlin.String, kotlin.collections.List<kotlin.String>> = mapOf()
        val localVariableHeaders: Map<String, String> = mapOf()
        // Merging the empty local map is a no-op; the next putAll writes Accept into the caller's
        // own map, replacing any Accept the caller had already put there, and the entry remains in
        // that map after the call returns, so a map reused across calls keeps it.
        header.putAll(localVariableHeaders)
        header.putAll(mapOf(
            "Accept" to "application/json"
        ))

        // The bank value is substituted textually with no escaping at this point; example: bank
        // "b1" yields the path /notification/channels/push/b1/deletedevice, and the method is
        // fixed to DELETE, which decides the branch taken further down.
        val localVariableConfig = RequestConfig(
            method = RequestMethod.DELETE,
            path = "/notification/channels/push/{bank}/deletedevice".replace("{"+"bank"+"}", "$bank"),
            headers = header,
            query = localVariableQuery
        )

        // Reassigns the inherited builder field on every call, using the client that
        // modifiedOkHttpClient returns for ctx; the request itself is sent later through client.
        builder = modifiedOkHttpClient(ctx).newBuilder()

        // toHttpUrlOrNull returns null for a string OkHttp cannot parse as an http or https URL,
        // for example one without a scheme, and the call then stops here with
        // IllegalStateException before anything is sent.
        val httpUrl = baseUrl.toHttpUrlOrNull() ?: throw IllegalStateException("baseUrl is invalid.")

        val url = httpUrl.newBuilder()
            .addPathSegments(localVariableConfig.path.trimStart('/'))
            .apply {
                // Each key may carry several values, and each value becomes its own key=value
                // parameter in list order; with the empty query map above nothing is added.
                localVariableConfig.query.forEach { query ->
                    query.value.forEach { queryValue ->
                        addQueryParameter(query.key, queryValue)
                    }
                }
            }.build()

        // With Map addition the right-hand operand wins on a duplicate key, so caller headers
        // override session-cookie entries, which override defaults; example: if defaultHeaders
        // held another Accept, the application/json written into the caller's map above is the
        // value that survives.
        val headers = defaultHeaders + sessionCookie + localVariableConfig.headers

        // This method never sets Content-Type itself, so it has to come from defaultHeaders, the
        // cookie map or the caller's map; when it is absent or mapped to an empty string,
        // IllegalStateException is thrown and no request is made.
        val contentType = (headers[ApiClient.ContentType] ?: "")
        if (contentType == "") {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }
        // Accept gets the same check: a missing key and an empty value both count as missing and
        // stop the call before sending.
        val accept = (headers[ApiClient.Accept] ?: "")
        if (accept == "") {
            throw IllegalStateException("Missing Accept header. This is required.")
        }

        // Media-type parameters after the first semicolon are dropped and the rest is lowercased
        // so it can be compared to the media-type constants; example: "Application/JSON;
        // charset=utf-8" becomes "application/json".
        val type = (headers[ApiClient.ContentType] as String).substringBefore(";").toLowerCase()
        val accepts = (headers[ApiClient.Accept] as String).substringBefore(";").toLowerCase()


        // The config fixed the method to DELETE, so only the DELETE branch runs here; it sends the
        // body as JSON from the Moshi adapter for Any, labelled with the Content-Type taken from
        // the headers, whatever that type is, and unlike the PATCH, PUT and POST branches it does
        // not look at the type to choose an encoding.
        var localVariableRequest : Request.Builder = when (localVariableConfig.method) {
            // OkHttp encodes the JSON string as UTF-8 unless the media type names another charset;
            // if the type string cannot be parsed, toMediaTypeOrNull gives null and the body is
            // sent with no media type of its own.
            RequestMethod.DELETE -> Request.Builder().url(url).delete(RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody)))
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            RequestMethod.PATCH -> Request.Builder().url(url).patch(when {
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.PUT -> Request.Builder().url(url).put(when {
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.POST -> Request.Builder().url(url).post(when {
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }
        // addHeader appends instead of replacing, but each key occurs once in the merged map, so
        // every header, the session-cookie entries included, is sent exactly once.
        for ((key, value) in headers) {
            localVariableRequest = localVariableRequest.addHeader(key, value)
        }
        val localVariableRequest2 : Request = localVariableRequest.build()

        // execute() runs the call on the current thread and blocks until a response or failure; a
        // network error or cancellation surfaces as IOException, and on Android a call from the
        // main thread is rejected by the platform.
        val response = client.newCall(localVariableRequest2).execute()

        // For a Unit-returning call the when below always takes the Unit branch, so a successful
        // response with a body yields Unit, and every non-2xx response yields null.
        val responseBody : String?
        val responseObject : Unit? =
            if (response.isSuccessful && response.body != null) (
                when (Unit::class) {
                    File::class -> downloadFileFromResponse(response) as Unit
                    Unit::class -> Unit
                    else -> {
                        val contentType = response.headers["Content-Type"] ?: jsonMediaType
                        if (isJsonMime(contentType)) {
                            Serializer.moshi.adapter(Unit::class.java).fromJson(response.body?.source())
                        } else if (contentType.equals(String.javaClass)) {
                            response.body.toString() as Unit
                        } else {
                            null
                        }
                    }
                }
            ) else  null

        // The body text is read only when no object was produced, which here means a non-2xx
        // status; example: a 400 with body {"code":"x"} stores that text, while a 204 yields Unit
        // and leaves the text "".
        if (responseObject == null && response.body != null) {
            responseBody = response.body!!.string()
        } else {
            responseBody = ""
        }

        // Order matters: redirect and informational statuses are tested before isSuccessful and
        // isClientError, and every status none of the first four tests accepts ends up as
        // ServerError.
        val infrastructureResponse : ApiInfrastructureResponse<Unit?> = when {
            response.isRedirect -> Redirection(
                response.code,
                response.headers.toMultimap()
            )
            response.isInformational -> Informational(
                response.message,
                response.code,
                response.headers.toMultimap()
            )
            // A 2xx response reaches Success only when the stored text is empty, which always
            // holds in this method because success left the text ""; example: status 200 gives
            // Success(Unit, 200, headers) and the method then returns normally.
            response.isSuccessful -> if (responseBody.isNullOrEmpty()) {
                    Success(
                        responseObject,
                        response.code,
                        response.headers.toMultimap()
                    )
                } else {
                    SuccessString(
                        responseBody,
                        response.code,
                        response.headers.toMultimap()
                    )
                }
            // ClientError carries the body text read above, so the server's error payload is what
            // the thrown exception reports.
            response.isClientError -> ClientError(
                responseBody,
                response.code,
                response.headers.toMultimap()
            )
            else -> ServerError(null,
                responseBody,
                response.code,
                response.headers.toMultimap()
            )
        }
        // The caller sees no wrapper: success returns nothing, and client or server errors are
        // turned into exceptions so the caller can tell them apart by exception type.
        when (infrastructureResponse.responseType) {
            ResponseType.Success -> return
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            // A stored body that is a String is used as the message as is, even when it is empty,
            // so an empty 4xx body gives a ClientException with an empty message; only a null or
            // non-String body falls back to "Client error".
            ResponseType.ClientError -> throw ClientException((infrastructureResponse as ClientError<*>).body as? String ?: "Client error")
            // The ServerError is built with null as its first argument, and the exception message
            // becomes "Server error" whenever that error's message is null.
            ResponseType.ServerError -> throw ServerException((infrastructureResponse as ServerError<*>).message ?: "Server error")
            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }

    /**
     * Reads the information of a device registered at the given bank.
     *
     * @param bank the bank the device is registered at
     * @param deviceid id of the device to read
     * @param header request headers; the Accept header is added to this map
     * @return the device information
     */
    fun getDeviceInformation(bank: String, deviceid: String, header: MutableMap<String, String>) : PushDeviceResponse {

        // A GET carries no body, so the body slot stays null and none of the body-building
        // branches is reached for this call.
        val localVariableBody: kotlin.Any? = null
        // No query parameters are sent; the device is identified only through path segments.
        val localVariableQuery: Map<kotlin.String, kotlin.collections.List<kotlin.String>> = mapOf()
        val localVariableHeaders: Map<String, String> = mapOf()
        // The caller's map gains Accept: application/json here too; reusing one map for several
        // calls is harmless for this key because every call writes the same value.
        header.putAll(localVariableHeaders)
        header.putAll(mapOf(
            "Accept" to "application/json"
        ))

        // Both placeholders are replaced in turn, bank first and then deviceid; example: bank "b1"
        // and deviceid "d9" give /notification/channels/push/b1/device/d9.
        val localVariableConfig = RequestConfig(
            method = RequestMethod.GET,
            path = "/notification/channels/push/{bank}/device/{deviceid}".replace("{"+"bank"+"}", "$bank").replace("{"+"deviceid"+"}", "$deviceid"),
            headers = header,
            query = localVariableQuery
        )

        // Set before the request is built, exactly as in the other calls, so every call leaves
        // builder derived from the ctx-specific client.
        builder = modifiedOkHttpClient(ctx).newBuilder()

        // An unparseable baseUrl stops this read before any network traffic, with the same
        // IllegalStateException the other calls raise.
        val httpUrl = baseUrl.toHttpUrlOrNull() ?: throw IllegalStateException("baseUrl is invalid.")

        val url = httpUrl.newBuilder()
            .addPathSegments(localVariableConfig.path.trimStart('/'))
            .apply {
                localVariableConfig.query.forEach { query ->
                    query.value.forEach { queryValue ->
                        addQueryParameter(query.key, queryValue)
                    }
                }
            }.build()

        // Caller headers take precedence over cookie entries and defaults, as in the merge above.
        val headers = defaultHeaders + sessionCookie + localVariableConfig.headers

        // Content-Type is demanded even though a GET sends no body, so a caller must still supply
        // one through the header map, the defaults or the cookie map, or the read fails here with
        // IllegalStateException.
        val contentType = (headers[ApiClient.ContentType] ?: "")
        if (contentType == "") {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }
        val accept = (headers[ApiClient.Accept] ?: "")
        if (accept == "") {
            throw IllegalStateException("Missing Accept header. This is required.")
        }

        // The normalized type is only needed by the body branches, none of which runs for GET; the
        // Content-Type header itself is still sent unchanged by the loop below.
        val type = (headers[ApiClient.ContentType] as String).substringBefore(";").toLowerCase()
        val accepts = (headers[ApiClient.Accept] as String).substringBefore(";").toLowerCase()


        // Only the GET branch runs: it sets the URL and leaves the builder at OkHttp's default GET
        // method with no request body.
        var localVariableRequest : Request.Builder = when (localVariableConfig.method) {
            RequestMethod.DELETE -> Request.Builder().url(url).delete()
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            RequestMethod.PATCH -> Request.Builder().url(url).patch(when {
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.PUT -> Request.Builder().url(url).put(when {
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.POST -> Request.Builder().url(url).post(when {
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }
        // Every merged header, Content-Type included, is added to the GET request even though it
        // carries no body.
        for ((key, value) in headers) {
            localVariableRequest = localVariableRequest.addHeader(key, value)
        }
        val localVariableRequest2 : Request = localVariableRequest.build()

        // Blocks the calling thread until the server replies; connection failures surface as
        // IOException, not as one of the response types below.
        val response = client.newCall(localVariableRequest2).execute()

        // PushDeviceResponse is neither File nor Unit, so for a 2xx response with a body the when
        // below falls through to the else branch and decodes the payload.
        val responseBody : String?
        val responseObject : PushDeviceResponse? =
            if (response.isSuccessful && response.body != null) (
                when (PushDeviceResponse::class) {
                    File::class -> downloadFileFromResponse(response) as PushDeviceResponse
                    Unit::class -> Unit as PushDeviceResponse
                    else -> {
                        // A response without a Content-Type header is treated as JSON; example: a
                        // 200 with no Content-Type and a JSON object body is still handed to
                        // Moshi.
                        val contentType = response.headers["Content-Type"] ?: jsonMediaType
                        if (isJsonMime(contentType)) {
                            // Moshi reads directly from the body's source, consuming the stream,
                            // so the body cannot be read again afterwards; malformed JSON makes
                            // the adapter throw out of this method instead of producing an error
                            // response.
                            Serializer.moshi.adapter(PushDeviceResponse::class.java).fromJson(response.body?.source())
                        } else if (contentType.equals(String.javaClass)) {
                            response.body.toString() as PushDeviceResponse
                        } else {
                            // A 2xx response whose Content-Type is not a JSON type produces no
                            // object here, which makes the code below read the body as text.
                            null
                        }
                    }
                }
            ) else  null

        // Text is read only when nothing was decoded: a non-2xx status or a non-JSON success;
        // after a successful decode the text stays "", and that empty text is what selects Success
        // below.
        if (responseObject == null && response.body != null) {
            responseBody = response.body!!.string()
        } else {
            responseBody = ""
        }

        // Example: a 404 is neither redirect, informational nor successful, so the isClientError
        // test decides between ClientError and the ServerError fallback.
        val infrastructureResponse : ApiInfrastructureResponse<PushDeviceResponse?> = when {
            response.isRedirect -> Redirection(
                response.code,
                response.headers.toMultimap()
            )
            response.isInformational -> Informational(
                response.message,
                response.code,
                response.headers.toMultimap()
            )
            // Example: a 200 JSON response decoded into an object leaves the text empty and
            // produces Success carrying that object; a 200 text/plain response leaves the object
            // null, reads the text and produces SuccessString instead.
            response.isSuccessful -> if (responseBody.isNullOrEmpty()) {
                    Success(
                        responseObject,
                        response.code,
                        response.headers.toMultimap()
                    )
                } else {
                    SuccessString(
                        responseBody,
                        response.code,
                        response.headers.toMultimap()
                    )
                }
            // The error body text read above is carried into ClientError and from there into the
            // exception message.
            response.isClientError -> ClientError(
                responseBody,
                response.code,
                response.headers.toMultimap()
            )
            else -> ServerError(null,
                responseBody,
                response.code,
                response.headers.toMultimap()
            )
        }
        // Only a Success classification returns data; client and server errors are thrown with the
        // same message rules as in the delete call.
        when (infrastructureResponse.responseType) {
            // The decoded object is unwrapped from the Success wrapper and cast to the non-null
            // PushDeviceResponse; the cast throws when the wrapped data is null, for example when
            // the body was the JSON literal null.
            ResponseType.Success -> return (infrastructureResponse as Success<*>).data as PushDeviceResponse
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            // The error text stored for a 4xx becomes the ClientException message; only a null or
            // non-String body falls back to "Client error".
            ResponseType.ClientError -> throw ClientException((infrastructureResponse as ClientError<*>).body as? String ?: "Client error")
            // The message falls back to "Server error" when the ServerError carries no message of
            // its own.
            ResponseType.ServerError -> throw ServerException((infrastructureResponse as ServerError<*>).message ?: "Server error")
            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }

    /**
     * Registers a device with the given device information at the given institute.
     *
     * @param instId the institute the device is registered at
     * @param body the device information
     * @param header request headers; the Accept header is added to this map
     */
    @Throws(IOException::class)
    fun registerDevice(instId: String, body: PushDeviceInformation, header: MutableMap<String, String>) {

        // The device information is the POST body; the @Throws declaration on this method lets
        // Java callers catch the IOException that execute can raise, which the other methods in
        // this class can raise as well without declaring it.
        val localVariableBody: kotlin.Any? = body
        val localVariableQuery: Map<kotlin.String, kotlin.collections.List<kotlin.String>> = mapOf()
        val localVariableHeaders: Map<String, String> = mapOf()
        // The empty local header map adds nothing; the Accept entry then written replaces any
        // Accept the caller already placed in the map.
        header.putAll(localVariableHeaders)
        header.putAll(mapOf(
            "Accept" to "application/json"
        ))

        // This path sits outside the /notification/channels/push tree and substitutes instId
        // instead of bank; example: instId "i7" gives /msggw/devices/i7, sent as POST.
        val localVariableConfig = RequestConfig(
            method = RequestMethod.POST,
            path = "/msggw/devices/{instId}".replace("{"+"instId"+"}", "$instId"),
            headers = header,
            query = localVariableQuery
        )

        // The builder field is overwritten again on this call, so concurrent calls on one instance
        // all write the same inherited field.
        builder = modifiedOkHttpClient(ctx).newBuilder()

        // The same base URL check applies; a malformed baseUrl ends this call with
        // IllegalStateException before the device data is serialized.
        val httpUrl = baseUrl.toHttpUrlOrNull() ?: throw IllegalStateException("baseUrl is invalid.")

        val url = httpUrl.newBuilder()
            .addPathSegments(localVariableConfig.path.trimStart('/'))
            .apply {
                localVariableConfig.query.forEach { query ->
                    query.value.forEach { queryValue ->
                        addQueryParameter(query.key, queryValue)
                    }
                }
            }.build()

        // The merged map is used both for the required-header checks and for the headers actually
        // sent.
        val headers = defaultHeaders + sessionCookie + localVariableConfig.headers

        // For this POST the Content-Type also decides how the body is encoded, so besides being
        // present it must match jsonMediaType for the model to be sent as JSON.
        val contentType = (headers[ApiClient.ContentType] ?: "")
        if (contentType == "") {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }
        val accept = (headers[ApiClient.Accept] ?: "")
        if (accept == "") {
            throw IllegalStateException("Missing Accept header. This is required.")
        }

        // Normalizing matters here because the POST branch compares this string to the media-type
        // constants; example: "application/json; charset=UTF-8" reduces to "application/json".
        val type = (headers[ApiClient.ContentType] as String).substringBefore(";").toLowerCase()
        val accepts = (headers[ApiClient.Accept] as String).substringBefore(";").toLowerCase()


        // The config fixed the method to POST, so only the POST branch below produces the request.
        var localVariableRequest : Request.Builder = when (localVariableConfig.method) {
            RequestMethod.DELETE -> Request.Builder().url(url).delete()
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            RequestMethod.PATCH -> Request.Builder().url(url).patch(when {
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.PUT -> Request.Builder().url(url).put(when {
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // The body here is a PushDeviceInformation and never a File, so the first test is
            // false and the choice falls to the normalized Content-Type.
            RequestMethod.POST -> Request.Builder().url(url).post(when {
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                // When the normalized type equals jsonMediaType, the model is serialized by the
                // shared Moshi instance and sent with that type; example: a Content-Type of
                // "Application/JSON; charset=utf-8" still matches after normalization.
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }
        // Session-cookie entries travel as ordinary request headers added by this loop.
        for ((key, value) in headers) {
            localVariableRequest = localVariableRequest.addHeader(key, value)
        }
        val localVariableRequest2 : Request = localVariableRequest.build()

        // The registration call is synchronous; an IOException from the network propagates to the
        // caller unchanged.
        val response = client.newCall(localVariableRequest2).execute()

        // As in the other Unit calls, a 2xx response with a body always yields Unit here, so no
        // JSON decoding of the reply takes place.
        val responseBody : String?
        val responseObject : Unit? =
            if (response.isSuccessful && response.body != null) (
                when (Unit::class) {
                    File::class -> downloadFileFromResponse(response) as Unit
                    Unit::class -> Unit
                    else -> {
                        val contentType = response.headers["Content-Type"] ?: jsonMediaType
                        if (isJsonMime(contentType)) {
                            Serializer.moshi.adapter(Unit::class.java).fromJson(response.body?.source())
                        } else if (contentType.equals(String.javaClass)) {
                            response.body.toString() as Unit
                        } else {
                            null
                        }
                    }
                }
            ) else  null

        // Only an error status leaves the object null, so only error responses have their body
        // text read.
        if (responseObject == null && response.body != null) {
            responseBody = response.body!!.string()
        } else {
            responseBody = ""
        }

        val infrastructureResponse : ApiInfrastructureResponse<Unit?> = when {
            response.isRedirect -> Redirection(
                response.code,
                response.headers.toMultimap()
            )
            response.isInformational -> Informational(
                response.message,
                response.code,
                response.headers.toMultimap()
            )
            // A successful registration always lands in Success because the stored text stays
            // empty, and the method then returns without a value.
            response.isSuccessful -> if (responseBody.isNullOrEmpty()) {
                    Success(
                        responseObject,
                        response.code,
                        response.headers.toMultimap()
                    )
                } else {
                    SuccessString(
                        responseBody,
                        response.code,
                        response.headers.toMultimap()
                    )
                }
            response.isClientError -> ClientError(
                responseBody,
                response.code,
                response.headers.toMultimap()
            )
            else -> ServerError(null,
                responseBody,
                response.code,
                response.headers.toMultimap()
            )
        }
        // Success returns nothing; a 4xx or 5xx reaches the caller as ClientException or
        // ServerException.
        when (infrastructureResponse.responseType) {
            ResponseType.Success -> return
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            // An empty 4xx body still yields a ClientException, with an empty message rather than
            // "Client error".
            ResponseType.ClientError -> throw ClientException((infrastructureResponse as ClientError<*>).body as? String ?: "Client error")
            ResponseType.ServerError -> throw ServerException((infrastructureResponse as ServerError<*>).message ?: "Server error")
            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }

    /**
     * Sends a push notification through the given bank.
     *
     * @param bank the bank the notification is sent from
     * @param body the notification to send
     * @param header request headers; the Accept header is added to this map
     */
    fun send(bank: String, body: PushNotification, header: MutableMap<String, String>) {

        // The notification object is the body serialized for this POST.
        val localVariableBody: kotlin.Any? = body
        val localVariableQuery: Map<kotlin.String, kotlin.collections.List<kotlin.String>> = mapOf()
        val localVariableHeaders: Map<String, String> = mapOf()
        header.putAll(localVariableHeaders)
        // The caller's map keeps the application/json Accept entry after the call, as with the
        // other methods here.
        header.putAll(mapOf(
            "Accept" to "application/json"
        ))

        // Example: bank "b1" gives /notification/channels/push/b1/send, sent as POST.
        val localVariableConfig = RequestConfig(
            method = RequestMethod.POST,
            path = "/notification/channels/push/{bank}/send".replace("{"+"bank"+"}", "$bank"),
            headers = header,
            query = localVariableQuery
        )

        // As in every other call, builder is reassigned from the ctx-specific client before the
        // URL is built.
        builder = modifiedOkHttpClient(ctx).newBuilder()

        val httpUrl = baseUrl.toHttpUrlOrNull() ?: throw IllegalStateException("baseUrl is invalid.")

        val url = httpUrl.newBuilder()
            .addPathSegments(localVariableConfig.path.trimStart('/'))
            .apply {
                localVariableConfig.query.forEach { query ->
                    query.value.forEach { queryValue ->
                        addQueryParameter(query.key, queryValue)
                    }
                }
            }.build()

        // Cookie entries override defaults and caller entries override both, key by key.
        val headers = defaultHeaders + sessionCookie + localVariableConfig.headers

        // Without a Content-Type from one of the merged maps, sending stops here before the
        // notification is serialized.
        val contentType = (headers[ApiClient.ContentType] ?: "")
        if (contentType == "") {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }
        val accept = (headers[ApiClient.Accept] ?: "")
        if (accept == "") {
            throw IllegalStateException("Missing Accept header. This is required.")
        }

        // The lowercased, parameter-free type is what the POST branch compares against
        // jsonMediaType.
        val type = (headers[ApiClient.ContentType] as String).substringBefore(";").toLowerCase()
        val accepts = (headers[ApiClient.Accept] as String).substringBefore(";").toLowerCase()


        // The method is fixed to POST, so only the POST branch produces the request, and the body
        // is encoded according to the normalized type.
        var localVariableRequest : Request.Builder = when (localVariableConfig.method) {
            RequestMethod.DELETE -> Request.Builder().url(url).delete()
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            RequestMethod.PATCH -> Request.Builder().url(url).patch(when {
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.PUT -> Request.Builder().url(url).put(when {
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.POST -> Request.Builder().url(url).post(when {
                // The notification is never a File, so this test fails and the media-type tests
                // that follow decide the encoding.
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                // With a JSON Content-Type the notification becomes its Moshi JSON form, UTF-8
                // encoded unless the type names another charset.
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }
        // Each merged header is added once, since the map's keys are unique.
        for ((key, value) in headers) {
            localVariableRequest = localVariableRequest.addHeader(key, value)
        }
        val localVariableRequest2 : Request = localVariableRequest.build()

        // Blocks until the push request completes or fails; a failed connection throws IOException
        // instead of producing a ServerError.
        val response = client.newCall(localVariableRequest2).execute()

        // A 2xx response with a body always yields Unit here, so the reply payload is never
        // decoded.
        val responseBody : String?
        val responseObject : Unit? =
            if (response.isSuccessful && response.body != null) (
                when (Unit::class) {
                    File::class -> downloadFileFromResponse(response) as Unit
                    Unit::class -> Unit
                    else -> {
                        val contentType = response.headers["Content-Type"] ?: jsonMediaType
                        if (isJsonMime(contentType)) {
                            Serializer.moshi.adapter(Unit::class.java).fromJson(response.body?.source())
                        } else if (contentType.equals(String.javaClass)) {
                            response.body.toString() as Unit
                        } else {
                            null
                        }
                    }
                }
            ) else  null

        // Example: a 500 with body "down" stores "down" as text; a 202 stores "".
        if (responseObject == null && response.body != null) {
            responseBody = response.body!!.string()
        } else {
            responseBody = ""
        }

        // Redirects and informational statuses are tested first; anything not accepted by the four
        // tests ends as ServerError.
        val infrastructureResponse : ApiInfrastructureResponse<Unit?> = when {
            response.isRedirect -> Redirection(
                response.code,
                response.headers.toMultimap()
            )
            response.isInformational -> Informational(
                response.message,
                response.code,
                response.headers.toMultimap()
            )
            // With the text empty on every success here, the classification is always Success and
            // the method returns normally.
            response.isSuccessful -> if (responseBody.isNullOrEmpty()) {
                    Success(
                        responseObject,
                        response.code,
                        response.headers.toMultimap()
                    )
                } else {
                    SuccessString(
                        responseBody,
                        response.code,
                        response.headers.toMultimap()
                    )
                }
            response.isClientError -> ClientError(
                responseBody,
                response.code,
                response.headers.toMultimap()
            )
            else -> ServerError(null,
                responseBody,
                response.code,
                response.headers.toMultimap()
            )
        }
        // Client and server errors are raised as exceptions, and a successful send returns
        // nothing.
        when (infrastructureResponse.responseType) {
            ResponseType.Success -> return
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            // The 4xx body text, even an empty one, is the ClientException message.
            ResponseType.ClientError -> throw ClientException((infrastructureResponse as ClientError<*>).body as? String ?: "Client error")
            ResponseType.ServerError -> throw ServerException((infrastructureResponse as ServerError<*>).message ?: "Server error")
            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }

    /**
     * Updates a device registered at the given bank with the given device information.
     *
     * @param bank the bank the device is registered at
     * @param body the new device information
     * @param header request headers; the Accept header is added to this map
     */
    fun updateDevice(bank: String, body: PushDeviceInformation, header: MutableMap<String, String>) {

        // The new device information is the POST body; it has the same type as the registration
        // body but goes to a different path.
        val localVariableBody: kotlin.Any? = body
        val localVariableQuery: Map<kotlin.String, kotlin.collections.List<kotlin.String>> = mapOf()
        val localVariableHeaders: Map<String, String> = mapOf()
        header.putAll(localVariableHeaders)
        // The Accept entry written here replaces any Accept the caller already put into the map.
        header.putAll(mapOf(
            "Accept" to "application/json"
        ))

        // The update is sent with POST, not PUT or PATCH, to the updatedevice path; example: bank
        // "b1" gives /notification/channels/push/b1/updatedevice.
        val localVariableConfig = RequestConfig(
            method = RequestMethod.POST,
            path = "/notification/channels/push/{bank}/updatedevice".replace("{"+"bank"+"}", "$bank"),
            headers = header,
            query = localVariableQuery
        )

        // The builder field is reassigned from the ctx-specific client, as in every call of this
        // class.
        builder = modifiedOkHttpClient(ctx).newBuilder()

        // A malformed baseUrl stops the update here with IllegalStateException.
        val httpUrl = baseUrl.toHttpUrlOrNull() ?: throw IllegalStateException("baseUrl is invalid.")

        val url = httpUrl.newBuilder()
            .addPathSegments(localVariableConfig.path.trimStart('/'))
            .apply {
                localVariableConfig.query.forEach { query ->
                    query.value.forEach { queryValue ->
                        addQueryParameter(query.key, queryValue)
                    }
                }
            }.build()

        // Caller entries take precedence over the cookie and default maps, so a caller-supplied
        // Content-Type is the one checked and sent.
        val headers = defaultHeaders + sessionCookie + localVariableConfig.headers

        // A missing or empty Content-Type aborts the update before the body is built.
        val contentType = (headers[ApiClient.ContentType] ?: "")
        if (contentType == "") {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }
        val accept = (headers[ApiClient.Accept] ?: "")
        if (accept == "") {
            throw IllegalStateException("Missing Accept header. This is required.")
        }

        // The normalized type decides the body encoding in the POST branch below.
        val type = (headers[ApiClient.ContentType] as String).substringBefore(";").toLowerCase()
        val accepts = (headers[ApiClient.Accept] as String).substringBefore(";").toLowerCase()


        // Only the POST branch runs, because the config fixed the method to POST.
        var localVariableRequest : Request.Builder = when (localVariableConfig.method) {
            RequestMethod.DELETE -> Request.Builder().url(url).delete()
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            RequestMethod.PATCH -> Request.Builder().url(url).patch(when {
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.PUT -> Request.Builder().url(url).put(when {
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.POST -> Request.Builder().url(url).post(when {
                // The body is a PushDeviceInformation, never a File, so the encoding is chosen by
                // the media-type tests that follow.
                localVariableBody is File -> RequestBody.create(type.toMediaTypeOrNull(), localVariableBody)
                type == formDataMediaType -> {
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        // content's type *must* be Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        (localVariableBody as Map<String, Any>).forEach { (name, value) ->
                            if (value::class == File::class) {
                                val file = value as File
                                addFormDataPart(name, file.name, RequestBody.create(
                                    "application/octet-stream".toMediaTypeOrNull(), file))
                            } else {
                                addFormDataPart(name, value as String)
                            }
                            TODO("Handle other types inside FormDataMediaType")
                        }
                    }.build()
                }
                // With a type equal to jsonMediaType, the device information is sent as its Moshi
                // JSON form.
                type == jsonMediaType -> RequestBody.create((type.toMediaTypeOrNull()), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                type == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }
        // Header order follows the merged map's iteration order, and each key is added once.
        for ((key, value) in headers) {
            localVariableRequest = localVariableRequest.addHeader(key, value)
        }
        val localVariableRequest2 : Request = localVariableRequest.build()

        // Synchronous like the other calls; network failures propagate as IOException.
        val response = client.newCall(localVariableRequest2).execute()

        // A 2xx response with a body always yields Unit, so no response payload is decoded for the
        // update.
        val responseBody : String?
        val responseObject : Unit? =
            if (response.isSuccessful && response.body != null) (
                when (Unit::class) {
                    File::class -> downloadFileFromResponse(response) as Unit
                    Unit::class -> Unit
                    else -> {
                        val contentType = response.headers["Content-Type"] ?: jsonMediaType
                        if (isJsonMime(contentType)) {
                            Serializer.moshi.adapter(Unit::class.java).fromJson(response.body?.source())
                        } else if (contentType.equals(String.javaClass)) {
                            response.body.toString() as Unit
                        } else {
                            null
                        }
                    }
                }
            ) else  null

        // Only error responses have their body text read; a successful update leaves it "".
        if (responseObject == null && response.body != null) {
            responseBody = response.body!!.string()
        } else {
            responseBody = ""
        }

        // The status is classified in the same order as the other calls: redirect, informational,
        // success, client error, then ServerError for the rest.
        val infrastructureResponse : ApiInfrastructureResponse<Unit?> = when {
            response.isRedirect -> Redirection(
                response.code,
                response.headers.toMultimap()
            )
            response.isInformational -> Informational(
                response.message,
                response.code,
                response.headers.toMultimap()
            )
            // Example: a 200 for the update gives Success(Unit, 200, headers), and the method
            // returns without a value.
            response.isSuccessful -> if (responseBody.isNullOrEmpty()) {
                    Success(
                        responseObject,
                        response.code,
                        response.headers.toMultimap()
                    )
                } else {
                    SuccessString(
                        responseBody,
                        response.code,
                        response.headers.toMultimap()
                    )
                }
            response.isClientError -> ClientError(
                responseBody,
                response.code,
                response.headers.toMultimap()
            )
            else -> ServerError(null,
                responseBody,
                response.code,
                response.headers.toMultimap()
            )
        }
        // Success returns normally, and client or server errors reach the caller as exceptions.
        when (infrastructureResponse.responseType) {
            ResponseType.Success -> return
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            // The stored 4xx text, empty or not, becomes the ClientException message; only a null
            // or non-String body falls back to "Client error".
            ResponseType.ClientError -> throw ClientException((infrastructureResponse as ClientError<*>).body as? String ?: "Client error")
            // The message falls back to "Server error" when the ServerError holds none.
            ResponseType.ServerError -> throw ServerException((infrastructureResponse as ServerError<*>).message ?: "Server error")
            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }


}
