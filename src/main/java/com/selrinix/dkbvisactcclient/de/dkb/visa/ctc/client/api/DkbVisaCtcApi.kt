/*
 * Turns six HTTP endpoints under the visactc path into blocking calls that return a parsed model
 * or Unit, using the inherited ApiClient for the base URL, the OkHttp client and the default
 * headers. Every method runs the same pipeline. It adds an Accept header to the caller's map and
 * describes the call in a RequestConfig. It resolves the URL against baseUrl and merges
 * defaultHeaders, the session cookie map and the call headers. It then builds an OkHttp request
 * for the configured verb, executes it synchronously, sorts the response into an
 * ApiInfrastructureResponse, and either returns its data or throws. The methods share only
 * inherited state: ctx, baseUrl, builder, client, defaultHeaders and sessionCookie. None calls
 * another, so on the client side they can run in any order.
 */
package com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.api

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
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.CardList
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.VisaCtcRulesResponse
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.VisaCtcTermsContentResponse
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.VisaCtcTermsResponse

import java.io.File
import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Extends ApiClient with the context, base URL and session cookie map used by every request.
 * basePath defaults to a local address unless the caller passes another. sessionCookie is declared
 * nullable but is forced with !!, so passing null throws NullPointerException during construction,
 * before any request can be made.
 */
class DkbVisaCtcApi(ctx: Context, basePath: String = "https://localhost:8080/dkb-api", sessionCookie: Map<String, String>?) : ApiClient(ctx, basePath, sessionCookie!!) {
    /**
    * get the rules to the signed in client
    * used to get the rules
    * @return VisaCtcRulesResponse
    */
    
    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class)
    fun getRules(header: MutableMap<String, String>) : VisaCtcRulesResponse {
        // getRules sends no body, so this stays null. Only the PATCH, PUT and POST branches
        // further down read it, and this GET call takes none of them.
        val localVariableBody: Any? = null

        // Empty for this endpoint, so the putAll below adds nothing. It is the slot through which
        // per-call content headers would reach the caller's map.
        val contentHeaders = mapOf<String, String>()

        // This endpoint takes no query parameters, so the URL loop further down appends nothing.
        val localVariableQuery = mapOf<String, List<String>>()
        // Both putAll calls write into the caller's map in place. After the call, that map holds
        // Accept set to application/json, replacing any Accept the caller had put there, and a map
        // reused across calls keeps the entry.
        header.putAll(contentHeaders)
        header.putAll(mapOf("Accept" to "application/json"))

        // Gathers verb, path, headers and query in one object that the URL, header and request
        // steps below read from. The GET method chosen here decides which branch of the later when
        // runs.
        val localVariableConfig = RequestConfig(
            method = RequestMethod.GET,
            path = "/visactc/rules",
            headers = header,
            query = localVariableQuery
        )

        // Reassigns the inherited builder from modifiedOkHttpClient(ctx) on each call, before the
        // URL and request are built. The request itself goes out through client further down.
        builder = modifiedOkHttpClient(ctx).newBuilder()
        // toHttpUrlOrNull gives null for a string OkHttp cannot parse as an http or https URL,
        // such as one without a scheme. The call then stops here with IllegalStateException,
        // before any network traffic.
        val baseUrlHttp = baseUrl.toHttpUrlOrNull()?: throw IllegalStateException("baseUrl is invalid.")
        val urlBuilder = baseUrlHttp.newBuilder().addPathSegments(localVariableConfig.path.trimStart('/'))
        // Each list value becomes its own parameter, so a key mapped to two values, such as a to
        // [1, 2], is sent as ?a=1&a=2. The map here is empty.
        localVariableConfig.query.forEach { query ->
            query.value.forEach { queryValue ->
                urlBuilder.addQueryParameter(query.key, queryValue)
            }
        }

        val url = urlBuilder.build()
        // Map plus keeps the right-hand value on a duplicate key. Call headers therefore override
        // the session cookie map, which overrides defaultHeaders. For example, an Accept in
        // defaultHeaders is replaced by the application/json set above.
        val headers = defaultHeaders + sessionCookie + localVariableConfig.headers

        // Content-Type is demanded even though this GET sends no body. The method adds none
        // itself, so it must come from defaultHeaders, the session cookie map or the caller's map;
        // otherwise the call throws here.
        if (headers[ContentType].isNullOrEmpty()) {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }

        // For this method the check always passes, because the putAll above placed Accept in the
        // call headers, which win the merge.
        if (headers[Accept].isNullOrEmpty()) {
            throw IllegalStateException("Missing Accept header. This is required.")
        }

        // Parameters and letter case are dropped before comparing against the media type
        // constants, so "Application/JSON; charset=UTF-8" becomes "application/json". The cast
        // cannot fail after the emptiness check above.
        var contentTypeHeader = (headers[ContentType] as String).substringBefore(";").toLowerCase()
        var accept = (headers[Accept] as String).substringBefore(";").toLowerCase()
        // Picks the OkHttp builder for the configured verb. For this endpoint only the GET branch
        // runs, and it attaches no body. The body-building branches apply only to PATCH, PUT and
        // POST.
        val request = when (localVariableConfig.method) {
            RequestMethod.DELETE -> Request.Builder().url(url).delete()
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            // The PATCH body is chosen in order: a File is sent as it is, typed with the
            // normalised Content-Type; then multipart form data; then JSON written by Moshi.
            RequestMethod.PATCH -> Request.Builder().url(url).patch(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                // The form-data branch casts the body to a Map of part names to values. A File
                // value becomes a part named after the file and typed application/octet-stream,
                // and other values are cast to String.
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                // Moshi's adapter for Any writes the body according to its runtime type, so any
                // model object can pass through this one adapter.
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // PUT uses the same ordered choice of File, form data and JSON as PATCH above.
            RequestMethod.PUT -> Request.Builder().url(url).put(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // POST uses the same ordered body choice. OkHttp's post needs a RequestBody, so one is
            // always built here.
            RequestMethod.POST -> Request.Builder().url(url).post(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // OPTIONS is sent with a null body through the generic method call.
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }.apply {
            // Adds every merged entry, including the session cookie map's entries, as a request
            // header. Map keys are unique, so this loop adds each name once.
            headers.forEach { header -> addHeader(header.key, header.value) }
        }.build()

        // execute blocks the calling thread until the response headers arrive and throws
        // IOException if the connection fails. Callers therefore run this off Android's main
        // thread.
        val response = client.newCall(request).execute()

        // A model is produced only for a 2xx response that has a body. Every other status leaves
        // this null, so the body is read as text below.
        val returnValue : VisaCtcRulesResponse? =
                if (response.isSuccessful && response.body != null) {
                    when {
                        // Neither the File test nor the Unit test holds for this model class, so
                        // control always reaches the media type check in the else branch.
                        VisaCtcRulesResponse::class.java == java.io.File::class.java -> downloadFileFromResponse(response) as VisaCtcRulesResponse
                        VisaCtcRulesResponse::class == Unit::class -> Unit as VisaCtcRulesResponse
                        else -> {
                            // When the response has no Content-Type header, jsonMediaType is used,
                            // so an unlabelled body is still handed to the JSON parser.
                            val mediaType = response.headers["Content-Type"] ?: jsonMediaType
                            when {
                                // Moshi reads the model straight from the body's byte stream,
                                // without first copying it into a String.
                                isJsonMime(mediaType) -> Serializer.moshi.adapter(VisaCtcRulesResponse::class.java).fromJson(response.body?.source())
                                mediaType.equals(String.javaClass) -> response.body.toString() as VisaCtcRulesResponse
                                else -> null
                            }
                        }
                    }
                } else {
                    null
                }

        // Starts empty and stays empty whenever a model was parsed, which is what routes a parsed
        // 2xx to Success below.
        var stringBody = ""
        // The body is read as text only when no model came out. Error bodies and unparsed success
        // bodies thus reach the exception message or SuccessString, and a parsed body is not read
        // a second time.
        if (returnValue == null && response.body != null) {
            stringBody = response.body!!.string()
        }


        // Classification is ordered: redirect first, then informational, then 2xx, then client
        // error. Anything left becomes ServerError. For example, a 200 with a JSON body becomes
        // Success, and a 200 whose non-empty body isJsonMime rejects becomes SuccessString.
        val apiInfrastructureResponse: ApiInfrastructureResponse<VisaCtcRulesResponse?> = when {
            response.isRedirect -> Redirection(
                response.code,
                response.headers.toMultimap()
            )
            response.isInformational -> Informational(
                response.message,
                response.code,
                response.headers.toMultimap()
            )
            // An empty stringBody means the body was parsed or there was no text, so Success wraps
            // returnValue. Otherwise the raw text is kept in SuccessString.
            response.isSuccessful -> if (stringBody.isNullOrEmpty()) Success(
                returnValue,
                response.code,
                response.headers.toMultimap()
            ) else SuccessString(
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
            // A client error keeps the raw body text, which becomes the exception message further
            // down.
            response.isClientError -> ClientError(
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
            else -> ServerError(
                null,
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
        }


        // Turns the classified response into the method's outcome: Success returns the model, and
        // ClientError and ServerError throw.
        when (apiInfrastructureResponse.responseType) {
            // The data is cast to non-null VisaCtcRulesResponse, so a Success that holds null
            // fails this cast and throws instead of returning null.
            ResponseType.Success -> return (apiInfrastructureResponse as Success<*>).data as VisaCtcRulesResponse
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            // ClientException carries the body text read above, or "Client error" when the stored
            // body is not a String.
            ResponseType.ClientError -> {
                val localVarError = apiInfrastructureResponse as ClientError<*>
                throw ClientException(localVarError.body as? String ?: "Client error")
            }
            // ServerException carries the stored message, or "Server error" when that message is
            // null.
            ResponseType.ServerError -> {
                val localVarError = apiInfrastructureResponse as ServerError<*>
                throw ServerException(localVarError.message ?: "Server error")
            }
            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }

    /**
    * used to get the current terms content
    * @return VisaCtcTermsContentResponse
    */
    
    @Suppress("UNCHECKED_CAST")
    fun getTermsContent(header: MutableMap<String, String>) : VisaCtcTermsContentResponse {
        // The terms content is fetched with GET and no body, so only the body-free GET branch
        // further down builds the request.
        val localVariableBody: Any? = null

        // No content headers are set for this endpoint; the merge below then adds nothing from
        // here.
        val contentHeaders = mapOf<String, String>()

        // getTermsContent takes no query parameters.
        val localVariableQuery = mapOf<String, List<String>>()
        // Writes into the caller's map: after return, it holds Accept equal to application/json
        // even if the call fails later.
        header.putAll(contentHeaders)
        header.putAll(mapOf("Accept" to "application/json"))

        // Targets /visactc/termsContent with GET. Only the path and the model type distinguish
        // this method from getRules.
        val localVariableConfig = RequestConfig(
            method = RequestMethod.GET,
            path = "/visactc/termsContent",
            headers = header,
            query = localVariableQuery
        )

        // As in the other methods, builder is replaced on every call before the request is
        // assembled.
        builder = modifiedOkHttpClient(ctx).newBuilder()
        // An unparseable baseUrl ends this call with IllegalStateException before the request is
        // built.
        val baseUrlHttp = baseUrl.toHttpUrlOrNull()?: throw IllegalStateException("baseUrl is invalid.")
        val urlBuilder = baseUrlHttp.newBuilder().addPathSegments(localVariableConfig.path.trimStart('/'))
        // The query map is empty, so the URL keeps no query string.
        localVariableConfig.query.forEach { query ->
            query.value.forEach { queryValue ->
                urlBuilder.addQueryParameter(query.key, queryValue)
            }
        }

        // Builds the final HttpUrl, which the request builder below takes as its target.
        val url = urlBuilder.build()
        // Later maps win on duplicate keys: a Content-Type in the caller's map overrides one from
        // defaultHeaders or the session cookie map.
        val headers = defaultHeaders + sessionCookie + localVariableConfig.headers

        // A GET with no body still needs a Content-Type from one of the merged maps, or the call
        // throws here.
        if (headers[ContentType].isNullOrEmpty()) {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }

        // Accept was forced into the call headers above, so this check never throws for this
        // method.
        if (headers[Accept].isNullOrEmpty()) {
            throw IllegalStateException("Missing Accept header. This is required.")
        }

        // Normalises Content-Type to its lowercase type without parameters, e.g. "Text/Plain;
        // charset=ascii" becomes "text/plain".
        var contentTypeHeader = (headers[ContentType] as String).substringBefore(";").toLowerCase()
        var accept = (headers[Accept] as String).substringBefore(";").toLowerCase()
        // For GET, the builder carries only the URL. OkHttp treats a builder without a method as
        // GET.
        val request = when (localVariableConfig.method) {
            RequestMethod.DELETE -> Request.Builder().url(url).delete()
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            // A PATCH body is chosen from File, form data or JSON, in that order.
            RequestMethod.PATCH -> Request.Builder().url(url).patch(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                // Form data needs the body to be a Map whose values are File or String.
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                // A JSON body is written from its runtime type through Moshi's Any adapter.
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // PUT builds its body with the same ordered choice as PATCH.
            RequestMethod.PUT -> Request.Builder().url(url).put(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // POST builds its body with the same ordered choice; this endpoint never reaches it.
            RequestMethod.POST -> Request.Builder().url(url).post(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // OPTIONS carries no body.
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }.apply {
            // Each merged header is added once, because map keys are unique.
            headers.forEach { header -> addHeader(header.key, header.value) }
        }.build()

        // This blocks until the server answers and throws IOException on network failure, so
        // callers keep it off the main thread.
        val response = client.newCall(request).execute()

        // The terms content model is parsed only from a 2xx response with a body; other statuses
        // give null here.
        val returnValue : VisaCtcTermsContentResponse? =
                if (response.isSuccessful && response.body != null) {
                    when {
                        // VisaCtcTermsContentResponse is neither File nor Unit, so parsing always
                        // goes through the media type check.
                        VisaCtcTermsContentResponse::class.java == java.io.File::class.java -> downloadFileFromResponse(response) as VisaCtcTermsContentResponse
                        VisaCtcTermsContentResponse::class == Unit::class -> Unit as VisaCtcTermsContentResponse
                        else -> {
                            // A response without a Content-Type header is parsed as JSON.
                            val mediaType = response.headers["Content-Type"] ?: jsonMediaType
                            when {
                                // Moshi builds VisaCtcTermsContentResponse directly from the body
                                // stream.
                                isJsonMime(mediaType) -> Serializer.moshi.adapter(VisaCtcTermsContentResponse::class.java).fromJson(response.body?.source())
                                mediaType.equals(String.javaClass) -> response.body.toString() as VisaCtcTermsContentResponse
                                else -> null
                            }
                        }
                    }
                } else {
                    null
                }

        // Remains empty when the content was parsed, which selects Success below.
        var stringBody = ""
        // Reads the body as text only when nothing was parsed, giving error responses a message
        // and unparsed successes their raw text.
        if (returnValue == null && response.body != null) {
            stringBody = response.body!!.string()
        }


        // The order of tests decides the class: redirect, informational, 2xx, client error, then
        // ServerError for everything else.
        val apiInfrastructureResponse: ApiInfrastructureResponse<VisaCtcTermsContentResponse?> = when {
            response.isRedirect -> Redirection(
                response.code,
                response.headers.toMultimap()
            )
            response.isInformational -> Informational(
                response.message,
                response.code,
                response.headers.toMultimap()
            )
            // A 2xx with text left over becomes SuccessString; with no text, it becomes Success
            // holding the parsed content.
            response.isSuccessful -> if (stringBody.isNullOrEmpty()) Success(
                returnValue,
                response.code,
                response.headers.toMultimap()
            ) else SuccessString(
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
            // Holds the body text that becomes the ClientException message.
            response.isClientError -> ClientError(
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
            else -> ServerError(
                null,
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
        }


        // Returns the terms content on Success and throws on ClientError or ServerError.
        when (apiInfrastructureResponse.responseType) {
            // The non-null cast means a Success carrying null throws instead of returning.
            ResponseType.Success -> return (apiInfrastructureResponse as Success<*>).data as VisaCtcTermsContentResponse
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            // Throws with the response body text, or "Client error" when the stored body is not a
            // String.
            ResponseType.ClientError -> {
                val localVarError = apiInfrastructureResponse as ClientError<*>
                throw ClientException(localVarError.body as? String ?: "Client error")
            }
            // Throws with the stored message, or "Server error" when none is stored.
            ResponseType.ServerError -> {
                val localVarError = apiInfrastructureResponse as ServerError<*>
                throw ServerException(localVarError.message ?: "Server error")
            }
            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }

    /**
    * used to determine if terms have been accepted by a client
    * @return VisaCtcTermsResponse
    */
    
    @Suppress("UNCHECKED_CAST")
    fun isTermsAccepted(header: MutableMap<String, String>) : VisaCtcTermsResponse {
        // This read of the terms status uses GET without a body.
        val localVariableBody: Any? = null

        // No content headers are added for this endpoint.
        val contentHeaders = mapOf<String, String>()

        // No query parameters are sent.
        val localVariableQuery = mapOf<String, List<String>>()
        // The caller's map gains Accept application/json here and keeps it after the call.
        header.putAll(contentHeaders)
        header.putAll(mapOf("Accept" to "application/json"))

        // Uses the same /visactc/terms path as setTermsAccepted. Only the verb differs: GET here,
        // POST there.
        val localVariableConfig = RequestConfig(
            method = RequestMethod.GET,
            path = "/visactc/terms",
            headers = header,
            query = localVariableQuery
        )

        // builder is reset on every call, before any URL work.
        builder = modifiedOkHttpClient(ctx).newBuilder()
        // A baseUrl that OkHttp cannot parse throws IllegalStateException here.
        val baseUrlHttp = baseUrl.toHttpUrlOrNull()?: throw IllegalStateException("baseUrl is invalid.")
        val urlBuilder = baseUrlHttp.newBuilder().addPathSegments(localVariableConfig.path.trimStart('/'))
        // The empty query map adds no parameters.
        localVariableConfig.query.forEach { query ->
            query.value.forEach { queryValue ->
                urlBuilder.addQueryParameter(query.key, queryValue)
            }
        }

        // The finished URL is what the GET builder below receives.
        val url = urlBuilder.build()
        // The session cookie map sits between defaults and call headers, so its entries override
        // defaults but not the caller's headers.
        val headers = defaultHeaders + sessionCookie + localVariableConfig.headers

        // Without a Content-Type from one of the merged maps, this status check throws before
        // sending.
        if (headers[ContentType].isNullOrEmpty()) {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }

        // Accept is always present here, because the call headers supply it.
        if (headers[Accept].isNullOrEmpty()) {
            throw IllegalStateException("Missing Accept header. This is required.")
        }

        // The normalised type would decide the body for PATCH, PUT and POST; this GET ignores it.
        var contentTypeHeader = (headers[ContentType] as String).substringBefore(";").toLowerCase()
        var accept = (headers[Accept] as String).substringBefore(";").toLowerCase()
        // Only the GET branch runs for this endpoint, building a request without a body.
        val request = when (localVariableConfig.method) {
            RequestMethod.DELETE -> Request.Builder().url(url).delete()
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            // PATCH bodies follow the File, form data, JSON order.
            RequestMethod.PATCH -> Request.Builder().url(url).patch(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // PUT bodies follow the same order.
            RequestMethod.PUT -> Request.Builder().url(url).put(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // POST bodies follow the same order; setTermsAccepted is the method that reaches this
            // branch for this path.
            RequestMethod.POST -> Request.Builder().url(url).post(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // OPTIONS sends no body.
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }.apply {
            // Copies the merged headers onto the request, one addHeader per key.
            headers.forEach { header -> addHeader(header.key, header.value) }
        }.build()

        // Sends the request synchronously; any IOException propagates to the caller.
        val response = client.newCall(request).execute()

        // The terms status model exists only for a 2xx response with a body.
        val returnValue : VisaCtcTermsResponse? =
                if (response.isSuccessful && response.body != null) {
                    when {
                        // The File and Unit tests are false for VisaCtcTermsResponse, so the media
                        // type check always decides.
                        VisaCtcTermsResponse::class.java == java.io.File::class.java -> downloadFileFromResponse(response) as VisaCtcTermsResponse
                        VisaCtcTermsResponse::class == Unit::class -> Unit as VisaCtcTermsResponse
                        else -> {
                            // With no Content-Type header, the body is assumed to be JSON.
                            val mediaType = response.headers["Content-Type"] ?: jsonMediaType
                            when {
                                // Moshi parses VisaCtcTermsResponse from the body stream.
                                isJsonMime(mediaType) -> Serializer.moshi.adapter(VisaCtcTermsResponse::class.java).fromJson(response.body?.source())
                                mediaType.equals(String.javaClass) -> response.body.toString() as VisaCtcTermsResponse
                                else -> null
                            }
                        }
                    }
                } else {
                    null
                }

        // Stays empty when the status model was parsed.
        var stringBody = ""
        // Only an unparsed or failed response has its body read as text here.
        if (returnValue == null && response.body != null) {
            stringBody = response.body!!.string()
        }


        // The same ordered classification applies: redirect, informational, 2xx, client error,
        // then everything else as ServerError.
        val apiInfrastructureResponse: ApiInfrastructureResponse<VisaCtcTermsResponse?> = when {
            response.isRedirect -> Redirection(
                response.code,
                response.headers.toMultimap()
            )
            response.isInformational -> Informational(
                response.message,
                response.code,
                response.headers.toMultimap()
            )
            // A parsed 2xx gives Success; a 2xx with leftover text gives SuccessString.
            response.isSuccessful -> if (stringBody.isNullOrEmpty()) Success(
                returnValue,
                response.code,
                response.headers.toMultimap()
            ) else SuccessString(
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
            // The error text kept here becomes the exception message.
            response.isClientError -> ClientError(
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
            else -> ServerError(
                null,
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
        }


        // Returns the terms status on Success and throws on ClientError or ServerError.
        when (apiInfrastructureResponse.responseType) {
            // A Success holding null fails the cast to non-null VisaCtcTermsResponse.
            ResponseType.Success -> return (apiInfrastructureResponse as Success<*>).data as VisaCtcTermsResponse
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            // The ClientException message is the body text, or "Client error" when the stored body
            // is not a String.
            ResponseType.ClientError -> {
                val localVarError = apiInfrastructureResponse as ClientError<*>
                throw ClientException(localVarError.body as? String ?: "Client error")
            }
            // The ServerException message is the stored message, or "Server error" when that is
            // null.
            ResponseType.ServerError -> {
                val localVarError = apiInfrastructureResponse as ServerError<*>
                throw ServerException(localVarError.message ?: "Server error")
            }
            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }

    /**
    * Update the Rules for the signed in client
    * used to submit the rules
    * @param body  
    * @return Unit
    */
    
    @Suppress("UNCHECKED_CAST")
    fun postRules(header: MutableMap<String, String>, body: CardList) : Unit {
        // Unlike the GET methods, the CardList passed in becomes the request body. It is not a
        // File, so the File test in the POST branch fails and Content-Type decides how it is
        // written.
        val localVariableBody: Any? = body

        // No extra content headers are added, so the body's type comes only from a Content-Type
        // already in the merged maps.
        val contentHeaders = mapOf<String, String>()

        // postRules sends no query parameters.
        val localVariableQuery = mapOf<String, List<String>>()
        // Adds Accept application/json to the caller's map, where it remains after the call.
        header.putAll(contentHeaders)
        header.putAll(mapOf("Accept" to "application/json"))

        // POSTs to /visactc/rules, the same path that getRules reads with GET and putRules writes
        // with PUT.
        val localVariableConfig = RequestConfig(
            method = RequestMethod.POST,
            path = "/visactc/rules",
            headers = header,
            query = localVariableQuery
        )

        // Replaces builder before the request is assembled, as each method here does.
        builder = modifiedOkHttpClient(ctx).newBuilder()
        // An unparseable baseUrl throws before the CardList is serialised.
        val baseUrlHttp = baseUrl.toHttpUrlOrNull()?: throw IllegalStateException("baseUrl is invalid.")
        val urlBuilder = baseUrlHttp.newBuilder().addPathSegments(localVariableConfig.path.trimStart('/'))
        // The query map is empty, so the URL has no query string.
        localVariableConfig.query.forEach { query ->
            query.value.forEach { queryValue ->
                urlBuilder.addQueryParameter(query.key, queryValue)
            }
        }

        val url = urlBuilder.build()
        // A Content-Type from the caller's map wins over the session cookie map and defaults, so
        // the caller controls how CardList is encoded.
        val headers = defaultHeaders + sessionCookie + localVariableConfig.headers

        // Here Content-Type matters: it picks the encoding of CardList below, and its absence
        // throws before sending.
        if (headers[ContentType].isNullOrEmpty()) {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }

        // Accept is guaranteed by the call headers, so this check passes.
        if (headers[Accept].isNullOrEmpty()) {
            throw IllegalStateException("Missing Accept header. This is required.")
        }

        // The encoding choice compares this normalised form, so "application/json; charset=UTF-8"
        // takes the JSON path only if jsonMediaType holds "application/json".
        var contentTypeHeader = (headers[ContentType] as String).substringBefore(";").toLowerCase()
        var accept = (headers[Accept] as String).substringBefore(";").toLowerCase()
        // postRules configured POST, so the POST branch below builds the request. The other verb
        // branches are not reached.
        val request = when (localVariableConfig.method) {
            RequestMethod.DELETE -> Request.Builder().url(url).delete()
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            // PATCH would pick among File, form data and JSON for the body.
            RequestMethod.PATCH -> Request.Builder().url(url).patch(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // PUT would use the same ordered choice.
            RequestMethod.PUT -> Request.Builder().url(url).put(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // This branch runs for postRules. CardList is not a File, so the first test fails and
            // the normalised Content-Type selects form data or JSON.
            RequestMethod.POST -> Request.Builder().url(url).post(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                // The form-data path casts the body to a Map, so it applies only when the body is
                // one.
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                // With a JSON Content-Type, Moshi writes the CardList from its runtime type, and
                // OkHttp labels the body with the same type.
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // OPTIONS sends no body.
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }.apply {
            // Adds each merged header once to the outgoing POST.
            headers.forEach { header -> addHeader(header.key, header.value) }
        }.build()

        // Blocks until the server responds; a failed connection raises IOException.
        val response = client.newCall(request).execute()

        // For a Unit method, nothing is parsed: any 2xx with a body yields Unit directly.
        val returnValue : Unit? =
                if (response.isSuccessful && response.body != null) {
                    when {
                        // Unit is not File, so this test is false.
                        Unit::class.java == java.io.File::class.java -> downloadFileFromResponse(response) as Unit
                        // This test is always true, so a successful body is never read or parsed,
                        // and the else branch is not reached.
                        Unit::class == Unit::class -> Unit
                        else -> {
                            val mediaType = response.headers["Content-Type"] ?: jsonMediaType
                            when {
                                isJsonMime(mediaType) -> Serializer.moshi.adapter(Unit::class.java).fromJson(response.body?.source())
                                mediaType.equals(String.javaClass) -> response.body.toString() as Unit
                                else -> null
                            }
                        }
                    }
                } else {
                    null
                }

        // Stays empty for every 2xx with a body, because returnValue is then Unit.
        var stringBody = ""
        // Only a non-2xx response, or a 2xx without a body, gets its body read as text here.
        if (returnValue == null && response.body != null) {
            stringBody = response.body!!.string()
        }


        // Same ordering as the other methods. A 201 or 204 counts as 2xx and becomes Success
        // holding Unit or null.
        val apiInfrastructureResponse: ApiInfrastructureResponse<Unit?> = when {
            response.isRedirect -> Redirection(
                response.code,
                response.headers.toMultimap()
            )
            response.isInformational -> Informational(
                response.message,
                response.code,
                response.headers.toMultimap()
            )
            // For a 2xx, stringBody is empty in each branch of returnValue, so this always builds
            // Success.
            response.isSuccessful -> if (stringBody.isNullOrEmpty()) Success(
                returnValue,
                response.code,
                response.headers.toMultimap()
            ) else SuccessString(
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
            // Keeps the error body text for the exception message.
            response.isClientError -> ClientError(
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
            else -> ServerError(
                null,
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
        }


        // Success simply returns. Errors throw, so callers learn of a rejected update only through
        // an exception.
        when (apiInfrastructureResponse.responseType) {
            ResponseType.Success -> return
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            // The ClientException message is the body text, or "Client error" when the stored body
            // is not a String.
            ResponseType.ClientError -> {
                val localVarError = apiInfrastructureResponse as ClientError<*>
                throw ClientException(localVarError.body as? String ?: "Client error")
            }
            // The ServerException message is the stored message, or "Server error" when that is
            // null.
            ResponseType.ServerError -> {
                val localVarError = apiInfrastructureResponse as ServerError<*>
                throw ServerException(localVarError.message ?: "Server error")
            }
            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }

    /**
    * Update the Rules for the signed in client
    * used to update the rules
    * @param body  
    * @return Unit
    */
    
    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class)
    fun putRules(header: MutableMap<String, String>, body: CardList) : Unit {
        // The CardList becomes the PUT body. Content-Type decides whether it is sent as JSON or
        // form data.
        val localVariableBody: Any? = body

        // No content headers are added, so Content-Type must come from the merged maps.
        val contentHeaders = mapOf<String, String>()

        // putRules sends no query parameters.
        val localVariableQuery = mapOf<String, List<String>>()
        // The caller's map is changed to carry Accept application/json.
        header.putAll(contentHeaders)
        header.putAll(mapOf("Accept" to "application/json"))

        // PUTs to /visactc/rules, the path shared with getRules and postRules.
        val localVariableConfig = RequestConfig(
            method = RequestMethod.PUT,
            path = "/visactc/rules",
            headers = header,
            query = localVariableQuery
        )

        // builder is reset before the URL and request are built.
        builder = modifiedOkHttpClient(ctx).newBuilder()
        // A bad baseUrl throws IllegalStateException before any serialisation.
        val baseUrlHttp = baseUrl.toHttpUrlOrNull()?: throw IllegalStateException("baseUrl is invalid.")
        val urlBuilder = baseUrlHttp.newBuilder().addPathSegments(localVariableConfig.path.trimStart('/'))
        // No parameters are added, because the query map is empty.
        localVariableConfig.query.forEach { query ->
            query.value.forEach { queryValue ->
                urlBuilder.addQueryParameter(query.key, queryValue)
            }
        }

        // Builds the HttpUrl that the PUT builder below receives.
        val url = urlBuilder.build()
        // The caller's headers override the session cookie map and defaults on duplicate keys.
        val headers = defaultHeaders + sessionCookie + localVariableConfig.headers

        // Without a Content-Type, CardList has no encoding, and the call throws here.
        if (headers[ContentType].isNullOrEmpty()) {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }

        // Accept is present from the call headers, so this never throws here.
        if (headers[Accept].isNullOrEmpty()) {
            throw IllegalStateException("Missing Accept header. This is required.")
        }

        // The lowercase type without parameters is what the body branches below compare against.
        var contentTypeHeader = (headers[ContentType] as String).substringBefore(";").toLowerCase()
        var accept = (headers[Accept] as String).substringBefore(";").toLowerCase()
        // putRules configured PUT, so only the PUT branch builds the request.
        val request = when (localVariableConfig.method) {
            RequestMethod.DELETE -> Request.Builder().url(url).delete()
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            // PATCH would choose its body from File, form data or JSON.
            RequestMethod.PATCH -> Request.Builder().url(url).patch(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // This branch runs for putRules. CardList fails the File test, so the normalised
            // Content-Type picks form data or JSON.
            RequestMethod.PUT -> Request.Builder().url(url).put(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                // The form-data path needs the body to be a Map, so it applies only when it is
                // one.
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                // With a JSON Content-Type, the CardList is written by Moshi and labelled with
                // that type.
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // POST would use the same ordered choice.
            RequestMethod.POST -> Request.Builder().url(url).post(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // OPTIONS sends no body.
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }.apply {
            // Each merged header is added to the PUT once.
            headers.forEach { header -> addHeader(header.key, header.value) }
        }.build()

        // Synchronous send; an IOException propagates, as @Throws declares for Java callers.
        val response = client.newCall(request).execute()

        // As in postRules, any 2xx with a body yields Unit without reading the body.
        val returnValue : Unit? =
                if (response.isSuccessful && response.body != null) {
                    when {
                        // Unit is never File, so this is false.
                        Unit::class.java == java.io.File::class.java -> downloadFileFromResponse(response) as Unit
                        // Always true for Unit, so the media type code in the else branch does not
                        // run.
                        Unit::class == Unit::class -> Unit
                        else -> {
                            val mediaType = response.headers["Content-Type"] ?: jsonMediaType
                            when {
                                isJsonMime(mediaType) -> Serializer.moshi.adapter(Unit::class.java).fromJson(response.body?.source())
                                mediaType.equals(String.javaClass) -> response.body.toString() as Unit
                                else -> null
                            }
                        }
                    }
                } else {
                    null
                }

        // Stays empty for a 2xx with a body.
        var stringBody = ""
        // Only failed responses, or a 2xx without a body, are read as text here.
        if (returnValue == null && response.body != null) {
            stringBody = response.body!!.string()
        }


        // Classification order decides the outcome: redirect, informational, 2xx, client error,
        // then ServerError.
        val apiInfrastructureResponse: ApiInfrastructureResponse<Unit?> = when {
            response.isRedirect -> Redirection(
                response.code,
                response.headers.toMultimap()
            )
            response.isInformational -> Informational(
                response.message,
                response.code,
                response.headers.toMultimap()
            )
            // Every 2xx reaches Success here, because stringBody is empty for each 2xx case.
            response.isSuccessful -> if (stringBody.isNullOrEmpty()) Success(
                returnValue,
                response.code,
                response.headers.toMultimap()
            ) else SuccessString(
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
            // The body text stored here becomes the ClientException message.
            response.isClientError -> ClientError(
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
            else -> ServerError(
                null,
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
        }


        // Success returns nothing. ClientError and ServerError throw.
        when (apiInfrastructureResponse.responseType) {
            ResponseType.Success -> return
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            // Throws with the error body text, or "Client error" when the stored body is not a
            // String.
            ResponseType.ClientError -> {
                val localVarError = apiInfrastructureResponse as ClientError<*>
                throw ClientException(localVarError.body as? String ?: "Client error")
            }
            // Throws with the stored message, or "Server error" when none is stored.
            ResponseType.ServerError -> {
                val localVarError = apiInfrastructureResponse as ServerError<*>
                throw ServerException(localVarError.message ?: "Server error")
            }
            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }

    /**
    * used to store the accepted status to terms
    * @return Unit
    */
    
    @Suppress("UNCHECKED_CAST")
    fun setTermsAccepted(header: MutableMap<String, String>) : Unit {
        // Records acceptance with a POST that carries no body. OkHttp's post still needs a
        // RequestBody, so the POST branch below builds one from this null according to
        // Content-Type.
        val localVariableBody: Any? = null

        // No content headers are added for this endpoint.
        val contentHeaders = mapOf<String, String>()

        // setTermsAccepted sends no query parameters.
        val localVariableQuery = mapOf<String, List<String>>()
        // Leaves Accept application/json in the caller's map after the call.
        header.putAll(contentHeaders)
        header.putAll(mapOf("Accept" to "application/json"))

        // POSTs to /visactc/terms, the path isTermsAccepted reads with GET.
        val localVariableConfig = RequestConfig(
            method = RequestMethod.POST,
            path = "/visactc/terms",
            headers = header,
            query = localVariableQuery
        )

        // builder is reassigned on every call, before the request is built.
        builder = modifiedOkHttpClient(ctx).newBuilder()
        // An unparseable baseUrl stops the call with IllegalStateException.
        val baseUrlHttp = baseUrl.toHttpUrlOrNull()?: throw IllegalStateException("baseUrl is invalid.")
        val urlBuilder = baseUrlHttp.newBuilder().addPathSegments(localVariableConfig.path.trimStart('/'))
        // The query map is empty, so no parameters are added.
        localVariableConfig.query.forEach { query ->
            query.value.forEach { queryValue ->
                urlBuilder.addQueryParameter(query.key, queryValue)
            }
        }

        // The built HttpUrl is used by the POST builder below.
        val url = urlBuilder.build()
        // The caller's headers take precedence over the session cookie map and defaults.
        val headers = defaultHeaders + sessionCookie + localVariableConfig.headers

        // Even with a null body, Content-Type must be present, because it selects which body the
        // POST branch builds.
        if (headers[ContentType].isNullOrEmpty()) {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }

        // Accept comes from the call headers, so this check passes.
        if (headers[Accept].isNullOrEmpty()) {
            throw IllegalStateException("Missing Accept header. This is required.")
        }

        // The normalised Content-Type picks the POST body branch for the null body.
        var contentTypeHeader = (headers[ContentType] as String).substringBefore(";").toLowerCase()
        var accept = (headers[Accept] as String).substringBefore(";").toLowerCase()
        // setTermsAccepted configured POST, so the POST branch builds the request.
        val request = when (localVariableConfig.method) {
            RequestMethod.DELETE -> Request.Builder().url(url).delete()
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            // PATCH would choose File, form data or JSON for its body.
            RequestMethod.PATCH -> Request.Builder().url(url).patch(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // PUT would make the same ordered choice.
            RequestMethod.PUT -> Request.Builder().url(url).put(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // Runs for this method. A null body is not a File, so the normalised Content-Type
            // decides the branch.
            RequestMethod.POST -> Request.Builder().url(url).post(when {
                localVariableBody is File -> RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), localVariableBody)
                // The form-data branch casts the body to a Map, which a null body is not.
                contentTypeHeader == formDataMediaType -> {
                    val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    for ((key, value) in localVariableBody as Map<String, Any>) {
                        if (value::class == File::class) {
                            val file = value as File
                            formBuilder.addFormDataPart(key, file.name, RequestBody.create("application/octet-stream".toMediaTypeOrNull(), file))
                        } else {
                            formBuilder.addFormDataPart(key, value as String)
                        }
                        TODO("Handle other types inside FormDataMediaType")
                    }
                    formBuilder.build()
                }
                // With a JSON Content-Type, Moshi's Any adapter is given the null body.
                contentTypeHeader == jsonMediaType -> {
                    RequestBody.create(contentTypeHeader.toMediaTypeOrNull(), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody))
                }
                contentTypeHeader == xmlMediaType -> TODO("xml not currently supported.")
                else -> TODO("requestBody currently only supports JSON body and File body.")
            })
            // OPTIONS sends no body.
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }.apply {
            // Copies the merged headers onto the POST, one per key.
            headers.forEach { header -> addHeader(header.key, header.value) }
        }.build()

        // Blocks until the server answers; IOException propagates on connection failure.
        val response = client.newCall(request).execute()

        // Any 2xx with a body yields Unit without parsing.
        val returnValue : Unit? =
                if (response.isSuccessful && response.body != null) {
                    when {
                        // Unit is not File, so this test is false.
                        Unit::class.java == java.io.File::class.java -> downloadFileFromResponse(response) as Unit
                        // Always true for Unit, which makes the else branch unreachable here.
                        Unit::class == Unit::class -> Unit
                        else -> {
                            val mediaType = response.headers["Content-Type"] ?: jsonMediaType
                            when {
                                isJsonMime(mediaType) -> Serializer.moshi.adapter(Unit::class.java).fromJson(response.body?.source())
                                mediaType.equals(String.javaClass) -> response.body.toString() as Unit
                                else -> null
                            }
                        }
                    }
                } else {
                    null
                }

        // Stays empty for each 2xx with a body.
        var stringBody = ""
        // A failed response, or a 2xx without a body, is read as text here.
        if (returnValue == null && response.body != null) {
            stringBody = response.body!!.string()
        }


        // Uses the same ordered classification as the other methods.
        val apiInfrastructureResponse: ApiInfrastructureResponse<Unit?> = when {
            response.isRedirect -> Redirection(
                response.code,
                response.headers.toMultimap()
            )
            response.isInformational -> Informational(
                response.message,
                response.code,
                response.headers.toMultimap()
            )
            // A 2xx always ends here as Success, because stringBody is then empty.
            response.isSuccessful -> if (stringBody.isNullOrEmpty()) Success(
                returnValue,
                response.code,
                response.headers.toMultimap()
            ) else SuccessString(
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
            // Keeps the error body text for the ClientException message.
            response.isClientError -> ClientError(
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
            else -> ServerError(
                null,
                stringBody,
                response.code,
                response.headers.toMultimap()
            )
        }


        // Returns on Success. ClientError and ServerError throw, so a refused acceptance surfaces
        // only as an exception.
        when (apiInfrastructureResponse.responseType) {
            ResponseType.Success -> return
            ResponseType.Informational -> TODO()
            ResponseType.Redirection -> TODO()
            // Throws with the error body text, or "Client error" when the stored body is not a
            // String.
            ResponseType.ClientError -> {
                val localVarError = apiInfrastructureResponse as ClientError<*>
                throw ClientException(localVarError.body as? String ?: "Client error")
            }
            // Throws with the stored message, or "Server error" when that message is null.
            ResponseType.ServerError -> {
                val localVarError = apiInfrastructureResponse as ServerError<*>
                throw ServerException(localVarError.message ?: "Server error")
            }
            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }

}
