/*
 * Builds the single Moshi instance used for JSON. The LocalDateTime adapter is added before the
 * reflective Kotlin adapter factory, so date-times are written and read as ISO local strings.
 */
package com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

object Serializer {
    @JvmStatic
    val moshi: Moshi = Moshi.Builder()
        .add(LocalDateTimeAdapter())
        .add(KotlinJsonAdapterFactory())
        .build()
}

/**
 * ISO-8601 local date-time, e.g. "2027-12-31T00:00"
 */
class LocalDateTimeAdapter {
    @ToJson
    fun toJson(value: LocalDateTime): String = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(value)

    /**
     * Text that does not match the ISO local format, such as one with a zone offset, makes parse
     * throw DateTimeParseException.
     */
    @FromJson
    fun fromJson(value: String): LocalDateTime = LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
}
