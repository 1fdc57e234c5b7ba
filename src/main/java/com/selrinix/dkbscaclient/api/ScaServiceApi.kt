package com.selrinix.dkbscaclient.api

import android.content.Context
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ApiClient
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.RequestConfig
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.RequestMethod
import com.selrinix.dkbscaclient.model.ConfirmAuthRequest
import com.selrinix.dkbscaclient.model.DeviceBindingRequest
import com.selrinix.dkbscaclient.model.PendingAuthResponse
import com.selrinix.dkbscaclient.model.RestStatusResponse
import com.selrinix.dkbscaclient.model.ScaLoginRequest
import com.selrinix.dkbscaclient.model.TransactionStartRequest
import com.selrinix.dkbscaclient.model.TransactionStartResponse

/**
 * SCA service: device binding, pending login authorisations, SCA login.
 * The session headers come with sessionCookie; 4xx throws ClientException, 5xx ServerException.
 */
class ScaServiceApi(ctx: Context, basePath: String = "https://localhost:8080/dkb-api", sessionCookie: Map<String, String>) : ApiClient(ctx, basePath, sessionCookie) {

    private val accept = mapOf("Accept" to "application/json")

    /** Binds the device: its installation id, key alias and public key (X.509, Base64). */
    fun bindDevice(body: DeviceBindingRequest): RestStatusResponse =
        execute(RequestConfig(RequestMethod.POST, "/sca/devicebindings", accept), body)

    /** The login authorisations pending for the installation, each with its OTP encrypted to the bound key. */
    fun listPendingAuthRequests(instId: String): PendingAuthResponse =
        execute(RequestConfig(RequestMethod.GET, "/sca/pendingauths/$instId", accept))

    /** Confirms or declines a pending authorisation with the OTP signed by the bound key. */
    fun confirmAuthentication(authId: String, body: ConfirmAuthRequest): RestStatusResponse =
        execute(RequestConfig(RequestMethod.PUT, "/sca/pendingauths/$authId", accept), body)

    /** Starts an SCA transaction (login) with a TAN challenge for the given TAN alias. */
    fun startTransaction(body: TransactionStartRequest): TransactionStartResponse =
        execute(RequestConfig(RequestMethod.POST, "/sca/transactions", accept), body)

    /** Completes the SCA login with the TAN of the transaction, binding the device if asked. */
    fun scaLogin(body: ScaLoginRequest): RestStatusResponse =
        execute(RequestConfig(RequestMethod.POST, "/sca/login", accept), body)
}
