/*
 * Queries the server for the current session's status with one synchronous GET to
 * UserLoginInfo.xhtml. The request uses a fixed query and the merged default, cookie and caller
 * headers. checkSessionAvailability reuses members inherited from ApiClient, namely builder,
 * client, baseUrl, defaultHeaders and sessionCookie, and reassigns builder on each call. The
 * response body is parsed as JSON when possible, otherwise kept as raw text. It is then sorted
 * into a redirection, informational, success, client-error or server-error object, and that object
 * either yields a return value or becomes a thrown exception. The constructor's !! means a null
 * sessionCookie throws before any request can be made.
 */
package com.selrinix.dkbsessionmanager.api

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

import java.io.File
import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * @param basePath The base URL to the target host.
 */
class SessionServiceApi(
        ctx: Context,
        basePath: String =
                "https://localhost:8080/dkb-api",
        sessionCookie: Map<String, String>?
) : ApiClient(ctx, basePath, sessionCookie!!) {

    /**
     * check current session availability
     * valid session check request
     * @return the string data of a successful response
     */
    @Throws(IOException::class)
    fun checkSessionAvailability(
            header: MutableMap<String, String>
    ): Any? {

        // Relative path; the leading slash is trimmed later so it appends to baseUrl's own path
        // segments rather than replacing them.
        val path = "/DkbTransactionBanking/infobar/UserLoginInfo.xhtml"

        // create a map of query parameters
        val query: MutableMap<String, ArrayList<String>> = HashMap()
        // The dollar sign is escaped so Kotlin reads it as a literal key name, not a string
        // template.
        query["\$event"] = arrayListOf("currentSessionInfo")
        query["ignore.request"] = arrayListOf("true")
        // This map is empty, so Content-Type is not set here and must come from defaultHeaders,
        // the cookie map or the caller's header map.
        val contentTypes: Map<String, String> = mapOf()
        val accepts = mapOf("Accept" to "application/json")

        // These putAll calls change the caller's own map, so after the call it also holds Accept:
        // application/json.
        header.putAll(contentTypes)
        header.putAll(accepts)

        val requestConfig = RequestConfig(
                method = RequestMethod.GET,
                path = path,
                query = query,
                headers = header
        )

        // Reassigns the inherited builder field from the modified client on every call.
        builder = modifiedOkHttpClient(ctx).newBuilder()

        // A baseUrl OkHttp cannot parse fails here with IllegalStateException, before any network
        // call.
        val url = baseUrl.toHttpUrlOrNull()
                ?: throw IllegalStateException("baseUrl is invalid.")

        // take url and construct a query around it
        val urlBuilder = url.newBuilder()
                .addPathSegments(requestConfig.path.trimStart('/'))
        // Every value in a list becomes its own key=value pair; the query is a HashMap, so the
        // order of parameters in the URL is not fixed.
        for ((key, values) in requestConfig.query) {
            for (value in values) {
                urlBuilder.addQueryParameter(key, value)
            }
        }

        // pass the query to request
        val url2 = urlBuilder.build()

        // Map plus keeps the right-hand value on duplicate keys, so caller headers override cookie
        // entries, which override defaults. Content-Type and Accept must then be non-empty,
        // otherwise IllegalStateException is thrown; the elvis binds tighter than ==, so absent
        // and empty values both count as missing.
        val headers2 = defaultHeaders + sessionCookie + requestConfig.headers

        // Content-Type and Accept headers must be present
        if (headers2[ApiClient.contentType] ?: "" == "")
            throw IllegalStateException("Missing Content-Type header. This is required.")
        if (headers2[ApiClient.accept] ?: "" == "")
            throw IllegalStateException("Missing Accept header. This is required.")

        // content type without parameters
        val contentType = (headers2[ApiClient.contentType] as String).substringBefore(";")
                .toLowerCase()

        // accept without parameters
        val accept = (headers2[ApiClient.accept] as String).substringBefore(";")
                .toLowerCase()

        // create a new builder for the request
        val request = when (requestConfig.method) {
            RequestMethod.DELETE -> Request.Builder().url(url2).delete()
            // This method always builds a GET, so only this branch runs here; the GET carries no
            // body.
            RequestMethod.GET -> Request.Builder().url(url2)
            RequestMethod.HEAD -> Request.Builder().url(url2).head()

            // PATCH, PUT, POST: the body depends on the content type
            RequestMethod.PATCH -> Request.Builder().url(url2).apply {
                when (contentType) {

                    // FORM DATA body
                    ApiClient.formDataMediaType -> {
                        MultipartBody.Builder().setType(MultipartBody.FORM)
                        // there is no form data content, so this cast fails
                        null as Map<String, Any>
                    }

                    // JSON body
                    ApiClient.jsonMediaType -> {
                        val type = contentType.toMediaTypeOrNull()
                        patch(RequestBody.create(type, Serializer.moshi.adapter(Any::class.java).toJson(null)))
                    }

                    // XML body
                    ApiClient.xmlMediaType -> TODO("xml not currently supported.")

                    else -> {
                        TODO("requestBody currently only supports JSON body and File body.")
                    }
                }
            }
            RequestMethod.PUT -> Request.Builder().url(url2).apply {
                when (contentType) {

                    // FORM DATA body
                    ApiClient.formDataMediaType -> {
                        MultipartBody.Builder().setType(MultipartBody.FORM)
                        // there is no form data content, so this cast fails
                        null as Map<String, Any>
                    }
                    // JSON body
                    ApiClient.jsonMediaType -> {
                        val type = contentType.toMediaTypeOrNull()
                        put(RequestBody.create(type, Serializer.moshi.adapter(Any::class.java).toJson(null)))
                    }

                    // XML body
                    ApiClient.xmlMediaType -> TODO("xml not currently supported.")

                    else -> {
                        TODO("requestBody currently only supports JSON body and File body.")
                    }
                }
            }
            RequestMethod.POST -> Request.Builder().url(url2).apply {
                when (contentType) {

                    // FORM DATA body
                    ApiClient.formDataMediaType -> {
                        MultipartBody.Builder().setType(MultipartBody.FORM)
                        // there is no form data content, so this cast fails
                        null as Map<String, Any>
                    }
                    // JSON body
                    ApiClient.jsonMediaType -> {
                        val type = contentType.toMediaTypeOrNull()
                        post(RequestBody.create(type, Serializer.moshi.adapter(Any::class.java).toJson(null)))
                    }

                    // XML body
                    ApiClient.xmlMediaType -> TODO("xml not currently supported.")

                    else -> {
                        TODO("requestBody currently only supports JSON body and File body.")
                    }
                }
            }
            // OPTIONS is sent through the generic method call with a null body.
            RequestMethod.OPTIONS -> Request.Builder().url(url2).method("OPTIONS", null)
        }.apply {
            // Every merged header is added, including Content-Type, even on this bodyless GET.
            headers2.forEach { header -> addHeader(header.key, header.value) }
        }.build()

        // execute() runs the call synchronously and blocks the calling thread until a response or
        // an IOException arrives.
        val response: Response = client.newCall(request).execute()

        // Body parsing is tried only for 2xx responses that carry a body; every other response
        // leaves data as null.
        val doInitialize = response.isSuccessful && response.body != null

        // try to set data to null if response data undefined
        val data: Any? = if (doInitialize) {
            // The compared class is Any, so neither the File check nor the Unit check matches and
            // parsing always continues to the content-type branch.
            if ( /*__ returntype is bytearray*/ Any::class.java == File::class.java) {
                // returns File object
                downloadFileFromResponse(response)
            } else if ( /*__ returntype is void*/Any::class == Unit::class) {
                Unit
            }

            // returntype is List/Map/Data class
            else {
                var contentType = response.headers.get("Content-Type")

                if (contentType == null) {
                    // A response without a Content-Type header is treated as JSON.
                    contentType = ApiClient.jsonMediaType // default response content type
                }

                if (isJsonMime(contentType)) {
                    val jsonAdapter = Serializer.moshi.adapter(Any::class.java)
                    try {
                        // The adapter reads straight from the body stream, so the body is consumed
                        // here; on a parse error the response is closed before the exception is
                        // rethrown.
                        jsonAdapter.fromJson(response.body?.source())
                    } catch (e: Exception) {
                        response.close()
                        throw e
                    }
                } else if (contentType.equals(String.javaClass)) {
                    response.body.toString()
                } else {
                    // Leaving data null makes the raw-text read below take the body instead.
                    null // can't parse contentType.
                }
            }
        } else {
            null
        }

        // raw body text if no data could be parsed
        var stringData = ""
        // The body is read as text only when nothing was parsed, because a response body can be
        // consumed once; e.g. a 200 text/html reply yields null data and its markup here.
        if (data == null && response.body != null) {
            stringData = response.body!!.string()
        }
        // Closing here releases the connection; only status, message and headers are read after
        // this point.
        response.close()

        // Checks run in order redirect, informational, success, client error, and anything left,
        // including 5xx, becomes ServerError.
        val responseObject: ApiInfrastructureResponse<Any?> = when {
            response.isRedirect -> Redirection(
                    response.code,
                    response.headers.toMultimap()
            )
            response.isInformational -> Informational(
                    response.message,
                    response.code,
                    response.headers.toMultimap()
            )
            // A non-empty raw string wins over parsed data: a 200 JSON body gives Success with the
            // parsed object, a 200 text body gives SuccessString, and an empty unparsed body gives
            // Success(null).
            response.isSuccessful -> if (stringData.isNullOrEmpty()) {
                Success(
                        data,
                        response.code,
                        response.headers.toMultimap()
                )
            } else {
                SuccessString(
                        stringData,
                        response.code,
                        response.headers.toMultimap()
                )
            }
            response.isClientError -> ClientError(
                    stringData,
                    response.code,
                    response.headers.toMultimap()
            )
            else -> ServerError(
                    null,
                    stringData,
                    response.code,
                    response.headers.toMultimap()
            )
        }

        // Only success returns normally, as the parsed object, the raw string or null. Redirection
        // and informational throw NotImplementedError, 4xx throws ClientException carrying the
        // body text or "Client error", and other statuses throw ServerException.
        return when (responseObject.responseType) {

            // success - successString
            ResponseType.Success -> if (responseObject is SuccessString<*>) responseObject.data else (responseObject as Success<*>).data

            // informational - unused
            ResponseType.Informational -> throw NotImplementedError()

            // redirection - unused
            ResponseType.Redirection -> throw NotImplementedError()

            // client error
            ResponseType.ClientError -> throw ClientException(
                    (responseObject as ClientError<*>).body as? String
                            ?: "Client error"
            )

            // server error
            ResponseType.ServerError -> throw ServerException(
                    (responseObject as ServerError<*>).message
                            ?: "Server error"
            )

            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }
}
