/*
 * One instance holds the wallet client state (walletID, the card waiting to be pushed, and a
 * token-to-card map) and registers a data-changed listener when it is created. Wallet answers
 * arrive through setResultCallback, so most methods report back with local broadcasts rather than
 * return values: filteredCardsReceiver for the splash screen, a caller-named action for a card's
 * wallet state, and startPushProvisioning once a wallet id is known. Push provisioning needs
 * getActiveWalletId to succeed first, and getHardwareID ideally as well. The companion's bank
 * calls make the caller's thread wait on an AsyncTask and turn failures into false.
 */
package com.selrinix.mapdkbgooglepay

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.util.Base64
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest
import com.google.android.gms.tapandpay.issuer.UserAddress
import com.selrinix.dkbvisactc.DkbVisaCtcManager
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ApiClient
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.api.PaymentTokenServiceApi
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.ListCardsResponse
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.TokenCard

import kotlin.jvm.internal.Ref

/**
 * Google Pay (TapAndPay) side of the app: wallet state of a card, push provisioning of a card into
 * the wallet, app-to-app token activation, and the cards still addable for the splash screen. Bank
 * calls go to the payment token service under host + "/dkb-api" with the session headers.
 */
class GooglePayManager(val googleApiClient: GoogleApiClient, var sessionCookie: HashMap<String, String>, val host: String, act: Activity) {

    val TAG = "GooglePayManager"
    /**
     * Broadcasts and bank calls use context!!, so it must stay non-null while they run.
     */
    var context: Context? = act
    private val activity = act
    lateinit var tapAndPay: TapAndPay
    /**
     * Set only by a successful getActiveWalletId and cleared by initalizationFailed;
     * triggerPushProvisioningService returns false without it.
     */
    var walletID: String? = null
    /**
     * The card waiting to be pushed; it is kept across wallet creation so the next
     * getActiveWalletId can resume it.
     */
    var ephemeralCardID: String? = null
    var displayCardName: String? = null
    var lastFourDigits: String? = null
    /**
     * Stays null until getHardwareID succeeds; until then the OPC request sends an empty string
     * instead.
     */
    private var stableHardwareId: String? = null
    /**
     * Filled by the wallet-state lookup: each token reference id maps to the ephemeral card id it
     * was found under, and a later lookup overwrites an earlier entry.
     */
    val tokenReferenceID_EphemeralCardId_Map = HashMap<String, String>()
    /**
     * Set only when filterCardsAccordingWalletState finishes; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var filteredCardsSplashscreen: ArrayList<Any>

    init {
        tapAndPay = TapAndPay.TapAndPay_2
        // Registered in init, so every new manager adds its own listener to the client.
        tapAndPay.registerDataChangedListener(googleApiClient, WalletDataChangedListener(this))
    }

    /** Asks the wallet for the stable hardware id of the device, which the OPC request carries. */
    fun getHardwareID() {
        // A failed result leaves stableHardwareId as it was rather than clearing it.
        tapAndPay.getStableHardwareId(googleApiClient).setResultCallback { r ->
            if (r.status.isSuccess) stableHardwareId = r.stableHardwareId
        }
    }

    fun getActiveWalletId(act: Activity) = getActiveWalletId(act, null, null, null)

    /**
     * Reads the active wallet id. With a card waiting (ephemeralCardId), push provisioning is
     * started again once the id is known; without a wallet, one is created first.
     */
    fun getActiveWalletId(act: Activity, ephemeralCardId: String?, displayCardName: String?, panLast4: String?) {
        // A null card id keeps the card stored by an earlier call; this is how the call after
        // wallet creation resumes that card.
        if (ephemeralCardId != null) {
            this.ephemeralCardID = ephemeralCardId
            this.displayCardName = displayCardName
            this.lastFourDigits = panLast4
        }
        tapAndPay.getActiveWalletId(googleApiClient).setResultCallback { r ->
            if (r.status.isSuccess) {
                walletID = r.activeWalletId
                // Checks the stored field, not the argument, so a card stored by an earlier call
                // also triggers the push.
                if (!ephemeralCardID.isNullOrEmpty()) sendStartPushProvisioning()
            } else if (!ephemeralCardID.isNullOrEmpty()) {
                // Happens only with a card waiting; the result is handled in onActivityResult
                // under REQUEST_CODE_CREATE_WALLET, which reads the id again.
                tapAndPay.createWallet(googleApiClient, act, REQUEST_CODE_CREATE_WALLET)
            }
        }
    }

    private fun sendStartPushProvisioning() {
        LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("startPushProvisioning")
            .putExtra("displayCardName", displayCardName)
            .putExtra("lastFourDigits", lastFourDigits)
            .putExtra("ephemeralCardId", ephemeralCardID))
    }

    /**
     * Keeps the cards of which no token is in this device's wallet and answers with
     * "filteredCardsReceiver" {cardList: TokenCard[]}.
     */
    fun filterCardsAccordingWalletState(cardList: Array<TokenCard>) {
        // Starts with every card that has an ephemeralId; cards whose token the wallet knows are
        // removed below.
        val addable = ArrayList<Any>(cardList.filter { it.ephemeralId != null })
        // One (card, token id) pair per token with a reference id, so a card with two tokens gives
        // two pairs and two wallet queries.
        val tokens = cardList.flatMap { card -> card.tokenDetails.orEmpty().mapNotNull { t -> t.tokenReferenceID?.let { card to it } } }
        // Counts the outstanding wallet answers; the callbacks share it and call done when it
        // reaches 0.
        val pending = Ref.IntRef().apply { element = tokens.size }
        // Publishes addable both to the field and as a TokenCard array; the cast holds because
        // addable holds only elements of cardList.
        val done = {
            filteredCardsSplashscreen = addable
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("filteredCardsReceiver")
                .putExtra("cardList", addable.map { it as TokenCard }.toTypedArray()))
        }
        // With no tokens, no callback would ever fire, so done runs directly; e.g. three cards
        // that all have ids and no tokens are all sent.
        if (tokens.isEmpty()) done()
        // A successful token status means the wallet knows the token, so its card is dropped; a
        // failed query keeps the card addable, and removing the same card twice is harmless.
        tokens.forEach { (card, tokenId) ->
            tapAndPay.getTokenStatus(googleApiClient, TapAndPay.TOKEN_PROVIDER_VISA, tokenId).setResultCallback { r ->
                if (r.status.isSuccess) addable.remove(card)
                // Each answer counts down whether it succeeded or not; e.g. with 2 tokens, pending
                // starts at 2 and the second answer sends the list.
                if (--pending.element == 0) done()
            }
        }
    }

    /**
     * Looks up the card's tokens at the bank and asks the wallet for each; the requestor gets the
     * state (1 in the wallet, 0 addable, -9 wallet app missing) as a broadcast.
     */
    fun getCardWalletStateAccordingEphemeralCardID(ephemeralCardID: String, requestorActionReceiverName: String, hostUrl: String) {
        // The parameter order is fixed: index 0 is the card id, 1 the answer action, 2 the host;
        // both task methods index them that way.
        GetCardWalletStateAccordingEphemeralCardID(this).execute(ephemeralCardID, requestorActionReceiverName, hostUrl)
    }

    inner class GetCardWalletStateAccordingEphemeralCardID(val manager: GooglePayManager) : AsyncTask<String, Void, Array<String>>() {
        /**
         * Written on both paths of doInBackground, so onPostExecute can always read it.
         */
        lateinit var result: ListCardsResponse

        override fun doInBackground(vararg params: String): Array<String>? = try {
            // One TokenCard built here carries all token details of the requested card.
            result = ListCardsResponse(paymentTokenServiceApi(params[2]).getTokenDetails(params[0], HashMap(sessionCookie))
                .let { arrayOf(TokenCard(tokenDetails = it, ephemeralId = params[0])) }, ListCardsResponse.Status.sUCCESS)
            // Passes the inputs on unchanged, because onPostExecute receives only what
            // doInBackground returns.
            arrayOf(*params)
        } catch (e: Exception) {
            Log.d(TAG, "token details: $e")
            // Any failure becomes an eRROR response with no cards, which onPostExecute turns into
            // state -2.
            result = ListCardsResponse(arrayOf(), ListCardsResponse.Status.eRROR)
            arrayOf(*params)
        }

        override fun onPostExecute(params: Array<String>) {
            val localIntent = Intent(params[1])
            // Tokens without a reference id cannot be queried in the wallet and are dropped.
            val tokens = result.entity!!.flatMap { it.tokenDetails.orEmpty().toList() }.filter { it.tokenReferenceID != null }
            if (tokens.isEmpty()) {
                // With no token to query: -2 if the bank call failed, otherwise 0 if the wallet
                // app is installed and -9 if not; e.g. a successful call with no tokens and no
                // wallet app gives -9.
                val state = if (result.status == ListCardsResponse.Status.eRROR) -2 else if (isGoogleWalletAppInstalledOrNot(context!!) == true) 0 else -9
                LocalBroadcastManager.getInstance(context!!).sendBroadcast(localIntent.putExtra("cardWalletState", state)
                    .putExtra("ephemeralCardID", params[0]).putExtra("host", params[2])
                    .putExtra("sessionAndServerID", sessionCookie)
                    .putExtra("statusCardWalletStateAccordingEphemeralCardID", result.status))
                return
            }
            // These holders are shared by every TokenStatusCallback of this lookup so they can
            // combine their answers; size is the number of queries.
            val success = Ref.BooleanRef()
            val counter = Ref.IntRef()
            val size = Ref.IntRef().apply { element = tokens.size }
            tokens.forEach { t ->
                tokenReferenceID_EphemeralCardId_Map[t.tokenReferenceID!!] = params[0]
                tapAndPay.getTokenStatus(googleApiClient, TapAndPay.TOKEN_PROVIDER_VISA, t.tokenReferenceID!!)
                    .setResultCallback(TokenStatusCallback<TapAndPay.GetTokenStatusResult>(this, success, counter, localIntent, t, size, arrayOf(*params)))
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so the shown code
     * returns only true or false.
     */
    fun isGoogleWalletAppInstalledOrNot(ctx: Context): Boolean? = try {
        ctx.packageManager.getPackageInfo(GOOGLE_WALLET_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun showSessionTimeoutDialog(act: Activity, message: String) {
        // Wrapped in a holder so the show listener can be handed the dialog before show is called.
        val dialog = Ref.ObjectRef<AlertDialog>()
        // The OK button only broadcasts sessionTimeOutTriggered; AlertDialog dismisses itself on a
        // button press.
        dialog.element = AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle(act.getString(R.string.error_title)).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                LocalBroadcastManager.getInstance(act).sendBroadcast(Intent("sessionTimeOutTriggered"))
            }
            .setIcon(R.drawable.ic_dialog_alert_holo_light).create()
        dialog.element.setOnShowListener(SessionTimeoutShowListener(dialog, act))
        dialog.element.show()
    }

    /** The wallet API could not be reached: no wallet id, so every push asks again. */
    fun initalizationFailed() {
        Log.d(TAG, "Google API client connection failed")
        walletID = null
    }

    /**
     * Wallet results: a created wallet is read again; the app-to-app confirmation is answered to
     * the calling wallet app (approved after activation, otherwise declined).
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // A newly created wallet makes getActiveWalletId run again, which resumes the stored
            // card's push.
            REQUEST_CODE_CREATE_WALLET -> if (resultCode == Activity.RESULT_OK) getActiveWalletId(activity)
            // The push result is only logged here and not broadcast.
            REQUEST_CODE_PUSH_TOKENIZE -> Log.d(TAG, "push tokenize result $resultCode")
            googlePayConfirmationResultCode -> {
                // Any resultCode other than RESULT_OK, cancel included, answers declined; the
                // activity returns RESULT_OK with the answer in its extras and finishes either
                // way.
                activity.setResult(Activity.RESULT_OK, Intent().putExtra("requestCode", googlePayConfirmationResultCode)
                    .putExtra("BANKING_APP_ACTIVATION_RESPONSE", if (resultCode == Activity.RESULT_OK) "approved" else "declined"))
                activity.finish()
            }
        }
    }

    internal fun paymentTokenServiceApi(host: String): PaymentTokenServiceApi {
        val api = PaymentTokenServiceApi(context!!, "$host/dkb-api", sessionCookie)
        // builder and defaultHeaders belong to ApiClient's companion, so setting them here changes
        // them for every client, not only this one.
        ApiClient.builder = ApiClient.modifiedOkHttpClient(context!!).newBuilder()
        ApiClient.defaultHeaders = hashMapOf("Content-Type" to "application/json; charset=UTF-8")
        return api
    }

    companion object {
        val BROADCAST_ERROR_GOOGLE_PAY = "com.selrinix.mapdkbgooglepay.BROADCAST.errorHandling"
        val BROADCAST_PUSH_PROVISIONING_SUCCEEDED = "com.selrinix.mapdkbgooglepay.BROADCAST.pushProvisioningSucceeded"
        val BROADCAST_PUSH_PROVISIONING_FAILED = "com.selrinix.mapdkbgooglepay.BROADCAST.pushProvisioningFailed"
        val BROADCAST_TOKEN_ACTIVATION_SUCCEEDED = "com.selrinix.mapdkbgooglepay.BROADCAST.tokenActivationSucceeded"
        val BROADCAST_TOKEN_ACTIVATION_FAILED = "com.selrinix.mapdkbgooglepay.BROADCAST.tokenActivationFailed"
        val CLIENT_EXCEPTION = "ClientException"
        val EXCEPTION = "Exception"
        val NETWORK_ERROR = "NetworkError"
        val RESPONSE_ERROR = "ResponseError"
        val SERVER_EXCEPTION = "ServerException"
        val SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException"
        val TECHNICAL_ERROR = "TechnicalError"
        val Unknown_ERROR = "Unknown"
        /**
         * Request code of the app-to-app confirmation that onActivityResult matches.
         */
        val googlePayConfirmationResultCode = 7301
        const val REQUEST_CODE_PUSH_TOKENIZE = 7302
        const val REQUEST_CODE_CREATE_WALLET = 7303
        const val GOOGLE_WALLET_PACKAGE = "com.google.android.apps.walletnfcrel"
        /**
         * Overwritten by each checkSessionAvailability call.
         */
        var sessionIsValid = false
        var deeplink = ""
        /**
         * activateToken returns false while this is null.
         */
        var tokenReferenceIdDeeplink: String? = null
        var panLast4: String? = null
        val BANKING_FINANCIALSTATUS_URL_PREFIX_WITH_DEEPLINK =
            "/DkbTransactionBanking/content/banking/financialstatus/FinancialComposite/FinancialStatus.xhtml?\$event=init&deeplink=googlepay"

        /** Blocking session check, as card controls do it. */
        fun checkSessionAvailability(gpm: GooglePayManager?, host: String): Boolean {
            // A null manager counts as no session; otherwise the card controls check decides, and
            // its result is also stored in sessionIsValid.
            sessionIsValid = gpm != null && DkbVisaCtcManager.checkSessionAvailability(DkbVisaCtcManager(gpm.sessionCookie, host, gpm.context), host)
            return sessionIsValid
        }

        /**
         * Runs call on the AsyncTask thread and waits with get(), so the caller's thread blocks
         * until the bank answers; any exception is logged and becomes null.
         */
        private fun <T> blocking(call: () -> T): T? = object : AsyncTask<Void, Void, T?>() {
            override fun doInBackground(vararg p: Void?): T? = try { call() } catch (e: Exception) { Log.d("GooglePayManager", "bank call: $e"); null }
        }.execute().get()

        /** Whether the wallet's token belongs to a card of the logged-in user. */
        fun checkCardAccordingToUser(ctx: Context, gpm: GooglePayManager?, host: String, tokenRefId: String?): Boolean {
            if (gpm == null || tokenRefId == null) return false
            // Only an answer of true counts; null from a failed call gives false.
            return blocking { gpm.paymentTokenServiceApi(host).isTokenOfCurrentUser(tokenRefId, HashMap(gpm.sessionCookie)) } == true
        }

        /** Activates the app-to-app token at the bank (after the TAN). */
        fun activateToken(ctx: Context, gpm: GooglePayManager?, host: String): Boolean {
            val tokenRefId = tokenReferenceIdDeeplink
            if (gpm == null || tokenRefId == null) return false
            // The bank's answer is not inspected: true here only means no exception was thrown.
            return blocking { gpm.paymentTokenServiceApi(host).activateToken(tokenRefId, HashMap(gpm.sessionCookie)); true } == true
        }

        /** Gets the card's OPC from the bank (after the TAN) and pushes it into the wallet. */
        fun triggerPushProvisioningService(act: Activity, gpm: GooglePayManager?, host: String, ephemeralCardID: String,
                                           displayCardName: String?, panLast4: String?): Boolean {
            // Requires an earlier successful getActiveWalletId.
            if (gpm == null || gpm.walletID.isNullOrEmpty()) return false
            // A failed OPC request returns false before anything is sent to the wallet.
            val opc = blocking {
                gpm.paymentTokenServiceApi(host).getOpc(ephemeralCardID, gpm.walletID!!, gpm.stableHardwareId ?: "", HashMap(gpm.sessionCookie))
            } ?: return false
            // The cardholder address for the wallet comes from the OPC answer.
            val address = UserAddress.newBuilder().setName(opc.name).setAddress1(opc.street).setLocality(opc.city)
                .setPostalCode(opc.postalCode).setCountryCode(opc.countryCode).setPhoneNumber(opc.phoneNumber).build()
            // The Base64 payload goes to the wallet as raw bytes; a null payload becomes an empty
            // byte array.
            val request = PushTokenizeRequest.Builder()
                .setOpaquePaymentCard(Base64.decode(opc.encryptedPayload ?: "", Base64.DEFAULT))
                .setNetwork(TapAndPay.CARD_NETWORK_VISA).setTokenServiceProvider(TapAndPay.TOKEN_PROVIDER_VISA)
                .setDisplayName(displayCardName).setLastDigits(panLast4).setUserAddress(address).build()
            // The wallet answers through onActivityResult under REQUEST_CODE_PUSH_TOKENIZE, so
            // true only means the push was started.
            gpm.tapAndPay.pushTokenize(gpm.googleApiClient, act, request, REQUEST_CODE_PUSH_TOKENIZE)
            return true
        }
    }
}
