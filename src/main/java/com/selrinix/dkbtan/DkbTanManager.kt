package com.selrinix.dkbtan

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.provider.Settings
import android.util.Base64

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkb_utils.InstallationID
import com.selrinix.dkbscaclient.api.ScaServiceApi
import com.selrinix.dkbscaclient.model.DeviceBindingRequest
import com.selrinix.dkbscaclient.model.RestStatusResponse
import com.selrinix.dkbscaclient.model.ScaLoginRequest
import com.selrinix.dkbscaclient.model.TransactionConfirmation
import com.selrinix.dkbscaclient.model.TransactionStartRequest
import com.selrinix.dkbsessionmanager.api.SessionServiceApi
import com.selrinix.dkbtan.objects.Tan
import com.selrinix.dkbtan.objects.TanMethod
import com.selrinix.dkbtan.objects.TransactionMethod
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ClientException
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ServerException
import com.selrinix.map.networkmanager.NetworkManager
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.api.TanServiceApi
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.ChangeChipTanMethodRequest
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.ChangeChipTanMethodResponse
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.GetDefaultSignMethodResponse
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.ListTanAliasesResponse
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.RetrieveTanRequest
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.RetrieveTanResponse
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.SubmitTanRequest
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.SubmitTanResponse
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.ToggleChipTanMethodResponse
import com.selrinix.mapcorecryptography.MapCoreCryptoManager

import org.json.JSONArray

import java.net.SocketTimeoutException

/**
 * Talks to the bank for TanActivity: each call runs off the main thread and answers with one local
 * broadcast (the BROADCAST_* actions below, or BROADCAST_ERROR_HANDLING with a "type").
 * SCA logins and bindings (transaction methods 400/401) start and confirm their transaction
 * through ScaServiceApi; everything else uses the banking service's TAN API.
 */
class DkbTanManager(
    private val sessionAndServerID: HashMap<String, String>,
    private val host: String,
    private val context: Context,
    private val transactionMethod: String
) {
    private val isSca = transactionMethod == TransactionMethod.SCA_BINDING.value ||
            transactionMethod == TransactionMethod.SCA_BINDING_OPT.value

    private fun tanApi() = TanServiceApi(context, "$host/dkb-api", sessionAndServerID)
    private fun scaApi() = ScaServiceApi(context, "$host/dkb-api", sessionAndServerID)
    private fun headers(): MutableMap<String, String> = HashMap(sessionAndServerID)

    /** Reading it asks for the user's default sign method (answer: BROADCAST_DEFAULT_SIGN_METHOD). */
    val defaultSignMethod: Unit
        get() = call {
            val r = tanApi().getDefaultSignMethod(headers())
            if (r.status != GetDefaultSignMethodResponse.Status.sUCCESS) error(RESPONSE_ERROR)
            else Intent(BROADCAST_DEFAULT_SIGN_METHOD).putExtra("defaultSignMethod", TanMethod.bySignMethod(r.entity))
        }

    /** pushTAN devices; a user without an active one gets NO_ACTIVE_PUSH_TAN_DEVICE. */
    fun listTanAliases() = call {
        val r = tanApi().listTanAliases(headers())
        if (r.status != ListTanAliasesResponse.Status.sUCCESS) error(NO_ACTIVE_PUSH_TAN_DEVICE)
        else Intent(BROADCAST_LIST_TAN_ALIASES).putExtra("tanAliases", r.entity ?: arrayOf())
    }

    /** Moves the user away from chipTAN flicker; the answer names the method now in force. */
    fun toggleChipTanMethod(signMethod: String) = call {
        val r = tanApi().toggleChipTanMethod(headers())
        if (r.status != ToggleChipTanMethodResponse.Status.sUCCESS) technicalError(arrayOf(r.entity ?: signMethod))
        else Intent(BROADCAST_TOGGLE_CHIP_TAN_METHOD).putExtra("defaultSignMethod", r.entity)
    }

    /** Switches between chipTAN manual and QR; the receiver then restarts the TAN screen. */
    fun changeChipTanMethod(signMethod: String) = call {
        val r = tanApi().changeChipTanMethod(ChangeChipTanMethodRequest(signMethod), headers())
        if (r.status != ChangeChipTanMethodResponse.Status.sUCCESS) technicalError(arrayOf(r.entity ?: signMethod))
        else Intent(BROADCAST_CHANGE_CHIP_TAN_METHOD)
    }

    /** Fetches a challenge for the pushTAN alias or sign-method code (null: the default device). */
    fun retrieveTan(alias: String?) = call {
        val tan = if (isSca) {
            val r = scaApi().startTransaction(TransactionStartRequest(alias))
            Tan(TanMethod.bySignMethod(alias), null, r.text, r.orderReference, transactionId = r.transactionId, alias = alias)
        } else {
            val r = tanApi().retrieveTan(RetrieveTanRequest(alias), headers())
            val e = r.entity
            if (r.status != RetrieveTanResponse.Status.sUCCESS || e == null) return@call technicalError(e?.errors ?: arrayOf())
            Tan(TanMethod.bySignMethod(e.signMethod?.value), e.challenge, e.text, e.orderReference, e.errors, alias = alias)
        }
        Intent(BROADCAST_RETRIEVE_TAN).putExtra("tan", tan)
    }

    /**
     * Sends the TAN held in tan.signature. The answer carries the Tan with the server's errors
     * (a wrong TAN) or none. In SCA mode a device name binds this device: a new key pair is made
     * in the key store under the installation id, and its public key goes with the login.
     */
    fun submitTan(tan: Tan?, deviceName: String?) = call {
        var bound = false
        if (isSca) {
            val binding = deviceName?.let {
                val instId = InstallationID(context).getInstallationID()
                val keyPair = MapCoreCryptoManager.rsaCryptoInstance().generateKeyPair(instId, context)
                DeviceBindingRequest(instId, Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP), instId, it,
                    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
            }
            val r = scaApi().scaLogin(ScaLoginRequest(TransactionConfirmation(tan!!.signature, tan.transactionId), binding))
            bound = r.status == RestStatusResponse.Status.sUCCESS && binding != null
            if (r.status != RestStatusResponse.Status.sUCCESS) tan.errors = arrayOf(r.entity ?: context.getString(R.string.common_error))
        } else {
            val r = tanApi().submitTan(SubmitTanRequest(tan!!.signature, tan.tanMethod?.value, tan.challenge, tan.orderReference), headers())
            tan.errors = r.entity?.errors
            if (tan.errors.isNullOrEmpty() && r.status != SubmitTanResponse.Status.sUCCESS) return@call error(RESPONSE_ERROR)
        }
        Intent(BROADCAST_SUBMIT_TAN).putExtra("tan", tan).putExtra("isDeviceBinded", bound)
    }

    private fun error(type: String) = Intent(BROADCAST_ERROR_HANDLING).putExtra("type", type)

    private fun technicalError(errors: Array<String>) = error(TECHNICAL_ERROR).putExtra("errors", errors)

    /** A session counts while time remains and it is not a public one (as DkbVisaCtcManager checks). */
    private fun sessionAvailable(): Boolean {
        val sessions = JSONArray(SessionServiceApi(context, host, sessionAndServerID).checkSessionAvailability(headers()) as String)
        return (0 until sessions.length()).any {
            val s = sessions.getJSONObject(it)
            s.optString("remainingSessionDurationMs", "0") != "0" && s.getString("publicSession") == "false"
        }
    }

    private fun call(work: () -> Intent) {
        Call(work).execute()
    }

    private inner class Call(val work: () -> Intent) : AsyncTask<Void, Void, Intent>() {
        override fun doInBackground(vararg params: Void?): Intent = try {
            when {
                !NetworkManager(context).isInternetAvailable -> error(NETWORK_ERROR)
                // an SCA login is what confirms a waiting session, so only the other modes check it
                !isSca && !sessionAvailable() -> Intent("handleSessionTimeOut").putExtra("accordingActivity", TanActivity::class.toString())
                else -> work()
            }
        } catch (e: SocketTimeoutException) {
            error(SOCKET_TIMEOUT_EXCEPTION)
        } catch (e: ClientException) {
            error(CLIENT_EXCEPTION)
        } catch (e: ServerException) {
            error(SERVER_EXCEPTION)
        } catch (e: Exception) {
            error(EXCEPTION)
        }

        override fun onPostExecute(result: Intent) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(result)
        }
    }

    companion object {
        const val BROADCAST_DEFAULT_SIGN_METHOD = "com.selrinix.dkbtan.BROADCAST.defaultSignMethod"
        const val BROADCAST_LIST_TAN_ALIASES = "com.selrinix.dkbtan.BROADCAST.listTanAliases"
        const val BROADCAST_TOGGLE_CHIP_TAN_METHOD = "com.selrinix.dkbtan.BROADCAST.toggleChipTanMethod"
        const val BROADCAST_CHANGE_CHIP_TAN_METHOD = "com.selrinix.dkbtan.BROADCAST.changeChipTanMethod"
        const val BROADCAST_RETRIEVE_TAN = "com.selrinix.dkbtan.BROADCAST.retrieveTan"
        const val BROADCAST_SUBMIT_TAN = "com.selrinix.dkbtan.BROADCAST.submitTan"
        const val BROADCAST_ERROR_HANDLING = "com.selrinix.dkbtan.BROADCAST.errorHandling"

        const val RESPONSE_ERROR = "ResponseError"
        const val CLIENT_EXCEPTION = "ClientException"
        const val SERVER_EXCEPTION = "ServerException"
        const val SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException"
        const val EXCEPTION = "Exception"
        const val TECHNICAL_ERROR = "TechnicalError"
        const val NO_ACTIVE_PUSH_TAN_DEVICE = "NoActivePushTanDevice"
        const val NETWORK_ERROR = "NetworkError"
        const val Unknown_ERROR = "Unknown"
        const val SESSION_TIMEOUT_EXCEPTION = "SessionTimeOutException"
    }
}
