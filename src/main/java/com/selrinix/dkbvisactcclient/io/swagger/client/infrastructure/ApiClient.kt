/*
 * Sends HTTP calls for generated API classes through OkHttp, with certificate pins read from build
 * config values. A subclass calls execute, which calls request: request replaces the shared
 * builder with a pinned client's builder, joins baseUrl with the path and query, merges default,
 * session and per-call headers, and encodes the body with requestBody. It then runs the call on
 * the shared client and maps the status code to a typed result. Successful bodies are parsed with
 * Moshi for JSON, written to a temp file for File, or skipped for Unit. The companion's builder
 * and client are shared by every instance, and client is built once, from builder, on first
 * access.
 */
package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.selrinix.dkb_utils.BuildConfigUtils
import okhttp3.CertificatePinner
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File
import java.util.Locale
import java.util.regex.Pattern

/**
 * ctx is used on each request to read the pinning values, baseUrl is the prefix for every path,
 * and sessionCookie is merged into the headers of every request.
 */
open class ApiClient(val ctx: Context, val baseUrl: String, val sessionCookie: Map<String,String>) {
    companion object {
        const val ContentType = "Content-Type"
        const val Accept = "Accept"
        const val JsonMediaType = "application/json"
        const val FormDataMediaType = "multipart/form-data"
        const val XmlMediaType = "application/xml"
        const val contentType = ContentType
        const val accept = Accept
        const val jsonMediaType = JsonMediaType
        const val formDataMediaType = FormDataMediaType
        const val xmlMediaType = XmlMediaType

        private val LOG_TAG = ApiClient::class.java.simpleName

        /**
         * Must be assigned before client is first read, because the lazy initializer calls
         * builder.build() and an unassigned lateinit property throws.
         */
        @JvmStatic
        lateinit var builder: OkHttpClient.Builder

        /**
         * Built only on the first access, so later assignments to builder do not change the client
         * that already exists.
         */
        @JvmStatic
        val client: OkHttpClient by lazy {
            builder.build()
        }

        /**
         * Starts with JSON for both Content-Type and Accept; request requires both keys to be
         * non-empty after merging.
         */
        @JvmStatic
        var defaultHeaders: Map<String, String> by ApplicationDelegates.setOnce(
                mapOf(ContentType to JsonMediaType, Accept to JsonMediaType))

        @JvmStatic
        val jsonHeaders: Map<String, String> = mapOf(ContentType to JsonMediaType, Accept to JsonMediaType)

        /**
         * Builds a client whose pins come from CERTIFICATESTRING and, when present,
         * OLD_CERTIFICATESTRING, so calls keep working while either certificate is served.
         */
        fun modifiedOkHttpClient(ctx: Context): OkHttpClient {

            val certificatePinnerBuilder = CertificatePinner.Builder()
            // HOST must be present; a null value makes the !! below throw.
            val host = BuildConfigUtils.getBuildConfigValue(ctx, "HOST") as String?
            val oldCerticateString = BuildConfigUtils.getBuildConfigValue(ctx, "OLD_CERTIFICATESTRING") as String?
            val certificateString = BuildConfigUtils.getBuildConfigValue(ctx, "CERTIFICATESTRING") as String?
            val hostUrlCertificatePinner = host!!.substring(host.indexOf("://") + 3, host.length)


            addCertificateString(certificateString, hostUrlCertificatePinner, certificatePinnerBuilder)

            // The old pin is added only when it is set; a missing value here logs nothing, unlike
            // the current pin.
            if (!oldCerticateString.isNullOrEmpty()) {
                addCertificateString(oldCerticateString, hostUrlCertificatePinner, certificatePinnerBuilder)
            }

            val certificatePinner = certificatePinnerBuilder.build()
            return OkHttpClient.Builder().certificatePinner(certificatePinner).build()
        }

        /**
         * A null or empty pin string, or an empty host, logs a warning and adds no pin, so the
         * client built from this builder does no pinning for that value.
         */
        private fun addCertificateString(certificatString: String?, hostUrlCertificatePinner: String, certificatePinnerBuilder: CertificatePinner.Builder) {
            if (certificatString.isNullOrEmpty()) {
                Log.w(LOG_TAG, "CertificatPinningIsDisabled")
            } else {
                if (!TextUtils.isEmpty(hostUrlCertificatePinner)) {
                    // The value is stored Base64-encoded; the decoded text must be a pin string
                    // CertificatePinner accepts, or add throws IllegalArgumentException.
                    Base64.decode(certificatString, Base64.DEFAULT).run {
                        val certificate = String(this)
                        certificatePinnerBuilder.add(hostUrlCertificatePinner, certificate)
                        // also pin the host without its first four characters
                        if (hostUrlCertificatePinner.contains("")) {
                            certificatePinnerBuilder.add(hostUrlCertificatePinner.substring(hostUrlCertificatePinner.indexOf("") + 4, hostUrlCertificatePinner.length), certificate)
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "CertificatPinningIsDisabled")
                }
            }
        }
    }

    /**
     * Picks the encoding from the content and media type, in order: a File is always sent raw,
     * then form-data, then JSON. XML or any other type throws NotImplementedError.
     */
    protected inline fun <reified T> requestBody(content: T, mediaType: String = JsonMediaType): RequestBody =
            when {
                content is File -> content.asRequestBody(mediaType.toMediaTypeOrNull())
                mediaType == FormDataMediaType -> {
                    // Form content must be a Map: each File becomes an octet-stream part carrying
                    // its file name, and each String becomes a plain field.
                    MultipartBody.Builder()
                            .setType(MultipartBody.FORM).apply {
                                // content's type *must* be Map<String, Any>
                                (content as Map<String, Any>).forEach { entry ->
                                    val key = entry.key
                                    val value = entry.value
                                    if (value::class == File::class) {
                                        val fileMediaType = "application/octet-stream".toMediaType()
                                        addFormDataPart(key, (value as File).name, value.asRequestBody(fileMediaType))
                                    } else if (value is String) {
                                        addFormDataPart(key, value)
                                    } else {
                                        TODO("Handle other types inside FormDataMediaType")
                                    }
                                }
                            }.build()
                }
                // Serializes the content with the shared Moshi instance and sends the JSON text
                // with the given media type.
                mediaType == JsonMediaType -> Serializer.moshi.adapter(T::class.java).toJson(content)
                        .toRequestBody(mediaType.toMediaTypeOrNull())
                mediaType == XmlMediaType -> throw kotlin.NotImplementedError("xml not currently supported.")
                else -> throw kotlin.NotImplementedError("requestBody currently only supports JSON body and File body.")
            }

    /**
     * Parses a body by the reified type: null when there is no body, a temp file for File, and
     * Unit for Unit. Otherwise Moshi parses it only when the Content-Type is JSON, and a missing
     * header counts as JSON.
     */
    protected inline fun <reified T: Any?> responseBody(response: Response, mediaType: String = JsonMediaType): T? {
        if (response.body == null) {
            return null } else if (T::class == File::class) {
                return downloadFileFromResponse(response) as T
            } else if (T::class == Unit::class) {
                return Unit as T
            }
        val contentType = response.headers["Content-Type"] ?: JsonMediaType
        return if (isJsonMime(contentType)) {
            val bodyContent = response.body?.source()
            Serializer.moshi.adapter(T::class.java).fromJson(bodyContent)
        } else if (contentType.equals(String.javaClass)) {
            response.body.toString() as T
        } else {
            null
        }
    }

    fun isJsonMime(mime: String?): Boolean {
        val jsonMime = "(?i)^(application/json|[^;/ \t]+/[^;/ \t]+[+]json)[ \t]*(;.*)?$"
        return mime != null && (mime.matches(jsonMime.toRegex()) || mime == "*/*")
    }

    protected inline fun <reified T> request(requestConfig: RequestConfig, body: Any? = null): ApiInfrastructureResponse<T?> {
        // Replaces the shared builder on every call, which makes sure it is assigned before client
        // is first read below.
        builder = modifiedOkHttpClient(ctx).newBuilder()
        val httpUrl = baseUrl.toHttpUrlOrNull() ?: throw IllegalStateException("baseUrl is invalid.")

        // The leading slash is trimmed so "/users/1" adds segments after the base path and does
        // not replace it.
        var urlBuilder = httpUrl.newBuilder().addPathSegments(requestConfig.path.trimStart('/'))

        // Each value of a repeated key becomes its own parameter, so ids=[1,2] gives
        // "?ids=1&ids=2".
        requestConfig.query.forEach { query ->
            query.value.forEach { queryValue ->
                urlBuilder = urlBuilder.addQueryParameter(query.key, queryValue)
            }
        }
        val url = urlBuilder.build()
        // Later maps win on duplicate keys: a per-call Content-Type replaces both the default and
        // any session value.
        val headers = defaultHeaders + sessionCookie + requestConfig.headers

        if(headers[ContentType].isNullOrEmpty()) {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }

        if(headers[Accept].isNullOrEmpty()) {
            throw IllegalStateException("Missing Accept header. This is required.")
        }

        // TODO: support multiple contentType, accept options here.
        val contentTypeHeader = (headers[ContentType] as String).substringBefore(";").lowercase(Locale.getDefault())
        // Only the part before ";" is kept and lowercased, so "Application/JSON; charset=utf-8"
        // becomes "application/json".
        val acceptHeader = (headers[Accept] as String).substringBefore(";").lowercase(Locale.getDefault())

        // Only PATCH, PUT and POST encode the body; for the other methods any body passed in is
        // ignored.
        var request = when (requestConfig.method) {
            RequestMethod.DELETE -> Request.Builder().url(url).delete()
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            RequestMethod.PATCH -> Request.Builder().url(url).patch(requestBody(body, contentTypeHeader))
            RequestMethod.PUT -> Request.Builder().url(url).put(requestBody(body, contentTypeHeader))
            RequestMethod.POST -> Request.Builder().url(url).post(requestBody(body, contentTypeHeader))
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }.apply {
            headers.forEach { header -> addHeader(header.key, header.value) }
        }.build()

        val response = client.newCall(request).execute()

        // A body is parsed only for 2xx responses; for every other status responseContent stays
        // null.
        val responseContent = if (!response.isSuccessful) null else response.body?.let { it ->
            when (T::class) {
                File::class -> downloadFileFromResponse(response) as T
                Unit::class -> Unit as T
                else -> {
                    val contentTypeHeaderResponse = response.headers["Content-Type"] ?: JsonMediaType
                    if (isJsonMime(contentTypeHeaderResponse)) {
                        Serializer.moshi.adapter(T::class.java).fromJson(it.source())
                    } else if (contentTypeHeaderResponse.equals(String.javaClass)) {
                        return@let response.body.toString() as T
                    } else {
                        return@let null
                    }
                }
            }
        }


        // The raw text is read only when nothing was parsed, and it must be read before close
        // below, because a closed body cannot be read.
        var body = ""
        if (responseContent == null && response.body != null) {
            body = response.body!!.string()
        }
        response.close()

        // Checked in this order: 3xx, 1xx, 2xx, 4xx, and everything else is treated as a server
        // error.
        if (response.isRedirect) return Redirection(response.code, response.headers.toMultimap())
        if (response.isInformational) return Informational(response.message, response.code, response.headers.toMultimap())
        if (response.isSuccessful) {
            // A 2xx answer whose body could not be parsed but had text comes back as SuccessString
            // with that text, not as Success.
            return if (body.isNullOrEmpty()) Success(responseContent, response.code, response.headers.toMultimap())
            else SuccessString(body, response.code, response.headers.toMultimap())
        }
        if (response.isClientError) return ClientError(body, response.code, response.headers.toMultimap())
        return ServerError(null, body, response.code, response.headers.toMultimap())
    }

    /**
     * Sends the request and returns the parsed body of a 2xx answer; 4xx throws ClientException
     * with the error body, 5xx ServerException.
     */
    protected inline fun <reified T> execute(requestConfig: RequestConfig, body: Any? = null): T {
        val response = request<T>(requestConfig, body)
        return when (response.responseType) {
            ResponseType.Success -> (response as Success<*>).data as T
            // A non-String error body falls back to the fixed message.
            ResponseType.ClientError -> throw ClientException((response as ClientError<*>).body as? String ?: "Client error")
            ResponseType.ServerError -> throw ServerException((response as ServerError<*>).message ?: "Server error")
            else -> throw IllegalStateException("Undefined ResponseType.")
        }
    }

    /**
     * Streams the body into a new temp file; with no body the copy is skipped and an empty file is
     * returned.
     */
    fun downloadFileFromResponse(response: Response): File {
        val file = prepareDownloadFile(response)
        response.body?.byteStream().use { inputStream ->
            File(file.path).outputStream().use { inputStream?.copyTo(it) }
        }
        return file
    }

    /**
     * Names the temp file after the Content-Disposition filename when there is one, so its
     * extension is kept.
     */
    fun prepareDownloadFile(response: Response): File {
        var filename: String? = null
        val contentDisposition = response.headers["Content-Disposition"]
        if (!contentDisposition.isNullOrEmpty()) {
            // Get filename from the Content-Disposition header.
            val pattern = Pattern.compile("filename=['\"]?([^'\"\\s]+)['\"]?")
            val matcher = pattern.matcher(contentDisposition)
            if (matcher.find()) {
                filename = matcher.group(1)
            }
        }
        var prefix: String
        var suffix: String? = null
        if (filename == null) {
            prefix = "download-"
            suffix = ""
        } else {
            // The split is at the last dot: "report.pdf" gives prefix "report-" and suffix ".pdf",
            // while "data" gives "data-" and a null suffix, for which createTempFile uses ".tmp".
            val pos = filename.lastIndexOf('.')
            if (pos == -1) {
                prefix = "$filename-"
            } else {
                prefix = filename.substring(0, pos) + "-"
                suffix = filename.substring(pos)
            }
            // File.createTempFile requires the prefix to be at least three characters long
            if (prefix.length < 3)
                // For "a.txt" the prefix "a-" is too short, so it becomes "download-" while the
                // ".txt" suffix is kept.
                prefix = "download-"
        }
        return File.createTempFile(prefix, suffix)
    }
}
