package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.api

import android.content.Context
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ApiClient
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.RequestConfig
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.RequestMethod
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.ChangeChipTanMethodRequest
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.ChangeChipTanMethodResponse
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.GetDefaultSignMethodResponse
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.ListTanAliasesResponse
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.RetrieveTanRequest
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.RetrieveTanResponse
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.SubmitTanRequest
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.SubmitTanResponse
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.ToggleChipTanMethodResponse

/**
 * TAN calls of the banking service. Each call adds the Accept header to header and sends it.
 */
class TanServiceApi(ctx: Context,
                    basePath: String = "https://localhost:8080/dkb-api",
                    sessionCookie: Map<String, String>?) : ApiClient(ctx, basePath, sessionCookie!!) {

    private fun config(method: RequestMethod, path: String, header: MutableMap<String, String>): RequestConfig {
        header["Accept"] = "application/json"
        return RequestConfig(method, path, header)
    }

    /** The user's default sign method ("900", "910", "911", "913", "921"). */
    fun getDefaultSignMethod(header: MutableMap<String, String>): GetDefaultSignMethodResponse =
        execute(config(RequestMethod.GET, "/banking/tan/signmethod", header))

    /** The aliases of the user's pushTAN devices. */
    fun listTanAliases(header: MutableMap<String, String>): ListTanAliasesResponse =
        execute(config(RequestMethod.GET, "/banking/tan/aliases", header))

    /** Switches chipTAN away from flicker (911); the entity is the sign method now in force. */
    fun toggleChipTanMethod(header: MutableMap<String, String>): ToggleChipTanMethodResponse =
        execute(config(RequestMethod.POST, "/banking/tan/signmethod/toggle", header))

    /** Sets the chipTAN method to newSignatureMethod ("910" manual, "913" QR). */
    fun changeChipTanMethod(body: ChangeChipTanMethodRequest, header: MutableMap<String, String>): ChangeChipTanMethodResponse =
        execute(config(RequestMethod.PUT, "/banking/tan/signmethod", header), body)

    /** A TAN challenge for the alias (pushTAN device or sign method code; null for the default). */
    fun retrieveTan(body: RetrieveTanRequest, header: MutableMap<String, String>): RetrieveTanResponse =
        execute(config(RequestMethod.POST, "/banking/tan/challenges", header), body)

    /** Answers a challenge; errors in the entity mean the TAN was wrong. */
    fun submitTan(body: SubmitTanRequest, header: MutableMap<String, String>): SubmitTanResponse =
        execute(config(RequestMethod.PUT, "/banking/tan/challenges", header), body)
}
