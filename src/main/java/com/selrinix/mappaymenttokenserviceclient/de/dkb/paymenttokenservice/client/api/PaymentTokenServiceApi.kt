package com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.api

import android.content.Context
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ApiClient
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.RequestConfig
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.RequestMethod
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.ListCardsResponse
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.Opc
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.TokenDetails

/**
 * Payment token service: the user's cards with their wallet tokens, push provisioning and token
 * activation. Each call adds the Accept header to header and sends it.
 */
class PaymentTokenServiceApi(context: Context,
                             basePath: String = "https://localhost:8080/dkb-api",
                             sessionCookies: Map<String, String>) : ApiClient(context, basePath, sessionCookies) {

    private fun config(method: RequestMethod, path: String, header: MutableMap<String, String>,
                       query: Map<String, List<String>> = mapOf()): RequestConfig {
        header["Accept"] = "application/json"
        return RequestConfig(method, path, header, query)
    }

    /** The cards of the user with their tokens. */
    fun listCardsForCurrentUser(header: MutableMap<String, String>): ListCardsResponse =
        execute(config(RequestMethod.GET, "/paymenttokenservice/cards", header))

    /** The wallet tokens of a card. */
    fun getTokenDetails(ephemeralCardId: String, header: MutableMap<String, String>): Array<TokenDetails> =
        execute(config(RequestMethod.GET, "/paymenttokenservice/cards/$ephemeralCardId/tokens", header))

    /** The opaque payment card for push provisioning of a card into the wallet of the device (needs a TAN first). */
    fun getOpc(ephemeralCardId: String, walletId: String, deviceId: String, header: MutableMap<String, String>): Opc =
        execute(config(RequestMethod.POST, "/paymenttokenservice/cards/$ephemeralCardId/opc", header,
            mapOf("walletId" to listOf(walletId), "deviceId" to listOf(deviceId))))

    /** Whether the token belongs to a card of the user. */
    fun isTokenOfCurrentUser(tokenReferenceId: String, header: MutableMap<String, String>): Boolean =
        execute(config(RequestMethod.GET, "/paymenttokenservice/tokens/$tokenReferenceId/owner", header))

    /** Activates the token (app-to-app verification; needs a TAN first). */
    fun activateToken(tokenReferenceId: String, header: MutableMap<String, String>) =
        execute<Unit>(config(RequestMethod.PUT, "/paymenttokenservice/tokens/$tokenReferenceId/activate", header))
}
