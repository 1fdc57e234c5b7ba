package com.selrinix.dkbvisactc

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ApiClient
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ClientException
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ServerException
import com.selrinix.dkbsessionmanager.api.SessionServiceApi
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.api.DkbVisaCtcApi
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.Card
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.CardList
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.TransactionControl
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.VisaCtcRulesResponse
import com.selrinix.map.networkmanager.NetworkManager
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.api.PerviewPermissionServiceApi
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.PreviewPermissionRequest
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.PreviewPermissionResponse

import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException

import org.json.JSONArray

/**
 * Manager class for managing communication with the VisaCtc service.
 */
class DkbVisaCtcManager {

    /** Log Tag for Logs  */
    private val LOG_TAG = DkbVisaCtcManager::class.java.simpleName

    /**Session Cookie*/
    private var sessionCookie: HashMap<String, String>? = null

    /**hostUrl for server requests*/
    private var hostUrl: String? = null

    /** context of the caller */
    private var context: Context? = null

    /** local broadcast information for error handling*/
    private val errorIntent = Intent(BROADCAST_ERROR_HANDLING)

    val googlePayPackageName = "com.google.android.apps.walletnfcrel"

    val PREFS_FILENAME = "com.selrinix.dkbvisactc.prefs"

    var prefs: SharedPreferences? = null

    val IS_UPDATING = "ISUPDATING"

    /**
     * Constructor with context only.
     * @param context The context
     */
    constructor(context: Context?) {
        this.context = context
        // context must not be null, or !! throws. The preferences come from the application
        // context.
        this.prefs = this.context!!.applicationContext.getSharedPreferences(
            PREFS_FILENAME,
            Context.MODE_PRIVATE
        )
    }

    /**
     * Constructor with context, session cookie and host URL.
     * @param sessionCookie Session cookie map
     * @param hostUrl The host URL of the service
     * @param context The context
     */
    constructor(sessionCookie: HashMap<String, String>?, hostUrl: String?, context: Context?) {
        this.sessionCookie = sessionCookie
        this.hostUrl = hostUrl
        this.context = context
        this.prefs = this.context!!.applicationContext.getSharedPreferences(
            PREFS_FILENAME,
            Context.MODE_PRIVATE
        )
    }

    /**
     * Retrieves the VisaCtc rules.
     */
    fun getRules() {
        //check network connection
        if (!NetworkManager(context).isInternetAvailable) {

            // When offline, only NETWORK_ERROR is reported, and neither the session check nor the
            // request starts. Otherwise hostUrl must be set, which only the three-argument
            // constructor does. A manager built with context alone throws on hostUrl!! below.
            handleNetworkError(errorIntent)
            //else if a valid session exists
        } else if (checkSessionAvailability(this, hostUrl!!)) {
            // The session check above has already finished by now, because it blocks. Only the
            // fetch itself runs asynchronously.
            GetCards().execute()
        } else {
            //send session timeout broadcast naming VisaCtcActivity as the according activity
            val lbm = LocalBroadcastManager.getInstance(context!!)
            val sessionTimeoutException = Intent("handleSessionTimeOut")
            // KClass.toString() yields "class " plus the qualified name, so receivers must compare
            // against that exact form.
            sessionTimeoutException.putExtra("accordingActivity", VisaCtcActivity::class.toString())
            lbm.sendBroadcast(sessionTimeoutException)
        }
    }

    /**
     * Updates the VisaCtc rules.
     * @param cardList The CardList to update
     */
    fun putRules(cardList: CardList) {

        //check network connection
        if (!NetworkManager(context).isInternetAvailable) {

            handleNetworkError(errorIntent)
            //else if a valid session exists
        } else if (checkSessionAvailability(this, hostUrl!!)) {
            // Same order as getRules: network first, then the blocking session check, then the
            // asynchronous update.
            UpdateCards().execute(cardList)
        } else {
            //send session timeout broadcast naming VisaCtcActivity as the according activity
            val lbm = LocalBroadcastManager.getInstance(context!!)
            val sessionTimeoutException = Intent("handleSessionTimeOut")
            sessionTimeoutException.putExtra("accordingActivity", VisaCtcActivity::class.toString())
            lbm.sendBroadcast(sessionTimeoutException)
        }
    }

    /**
     * Checks the preview permission for cards.
     * @param keyPreviewPermission The preview permission key
     */
    fun checkPreviewPermissionCards(keyPreviewPermission: String) {
        CheckPreviewPermissionCards().execute(keyPreviewPermission)
    }

    /**
     * Activates credit card payment alerts.
     * @param setAlertOnDecline Whether to alert on declined payments
     * @param setAlertThreshold The alert threshold amount
     * @param cards Array of cards
     * @param position The position in the array
     */
    fun activateCCPayment(setAlertOnDecline: Boolean, setAlertThreshold: Double?, cards: Array<Card>, position: Int) {
        if (cards.size >= position) {
            // A null threshold falls back to the default constant. ATMWITHDRAW controls are left
            // unchanged.
            val thresholdVal: Double = setAlertThreshold ?: DkbVisaCTCConstants.Messages.defaultCCPaymentAmountAsDouble

            cards[position].transactionControls!!.forEach {

                when (it.type) {
                    TransactionControl.Type.BRICK_AND_MORTAR -> {
                        it.alertOnDecline = setAlertOnDecline
                        it.alertThreshold = thresholdVal
                    }
                    TransactionControl.Type.CONTACTLESS -> {
                        it.alertOnDecline = setAlertOnDecline
                        it.alertThreshold = thresholdVal
                    }
                    TransactionControl.Type.E_COMMERCE -> {
                        it.alertOnDecline = setAlertOnDecline
                        it.alertThreshold = thresholdVal
                    }
                    TransactionControl.Type.CROSS_BORDER -> {
                        it.alertOnDecline = setAlertOnDecline
                        it.alertThreshold = thresholdVal
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Deactivates credit card payment alerts.
     * @param cards Array of cards
     * @param position The position in the array
     */
    fun deactivateCCPayment(cards: Array<Card>, position: Int) {
        if (cards.size >= position) {
            cards[position].transactionControls!!.forEach {
                when (it.type) {
                    TransactionControl.Type.BRICK_AND_MORTAR -> {
                        it.alertOnDecline = false
                        // Only the four payment types are reset. The ATM control is handled by
                        // deactivateATMWithdrawalTC.
                        it.alertThreshold = null
                    }
                    TransactionControl.Type.CONTACTLESS -> {
                        it.alertOnDecline = false
                        it.alertThreshold = null
                    }
                    TransactionControl.Type.E_COMMERCE -> {
                        it.alertOnDecline = false
                        it.alertThreshold = null
                    }
                    TransactionControl.Type.CROSS_BORDER -> {
                        it.alertOnDecline = false
                        it.alertThreshold = null
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Updates the credit card payment alert threshold.
     * @param amount The new alert threshold
     * @param cards Array of cards
     * @param position The position in the array
     */
    fun updateCCPaymentAlertThreshold(amount: String, cards: Array<Card>, position: Int) {
        activateCCPayment(true, amount.toDouble(), cards, position)
    }

    /**
     * Activates ATM withdrawal transaction control.
     * @param cards Array of cards
     * @param position The position in the array
     */
    private fun activateATMWithdrawalTC(cards: Array<Card>, position: Int) {
        if (cards.size >= position) {
            cards[position].transactionControls!!.forEach {
                when (it.type) {
                    TransactionControl.Type.ATM_WITHDRAW -> {
                        // An existing threshold is kept. Only a missing one becomes 0.0, the value
                        // isATMWithdrawalActivated looks for.
                        if (it.alertThreshold == null)
                            it.alertThreshold = 0.0
                        it.alertOnDecline = true
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Deactivates ATM withdrawal transaction control.
     * @param cards Array of cards
     * @param position The position in the array
     */
    private fun deactivateATMWithdrawalTC(cards: Array<Card>, position: Int) {

        if (cards.size >= position) {
            cards[position].transactionControls!!.forEach {
                when (it.type) {
                    TransactionControl.Type.ATM_WITHDRAW -> {
                        it.alertThreshold = null
                        it.alertOnDecline = false
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Activates or deactivates cash withdrawal.
     * @param activated Whether to activate cash withdrawal
     * @param cards Array of cards
     * @param position The position in the array
     */
    fun activateCashWithdrawal(activated: Boolean, cards: Array<Card>, position: Int) {
        if (activated) {
            activateATMWithdrawalTC(cards, position)
        } else {
            deactivateATMWithdrawalTC(cards, position)
        }
    }

    /**
     * Checks if ATM withdrawal is activated.
     * @param cards Array of cards
     * @param position The position to check
     * @return `true` if ATM withdrawal is activated, `false` otherwise
     */
    fun isATMWithdrawalActivated(cards: Array<Card>, position: Int): Boolean {

        var isActive = false

        if (cards.size >= position) {
            val tcList = cards[position].transactionControls!!
            tcList.forEach {
                when (it.type) {
                    TransactionControl.Type.ATM_WITHDRAW -> {
                        // Only a threshold of exactly 0.0 together with alertOnDecline counts as
                        // activated. activateATMWithdrawalTC sets 0.0 only when no threshold
                        // exists, so a control that already holds 50.0 reads as not activated
                        // here.
                        isActive = it.alertThreshold == 0.0 && it.alertOnDecline == true
                        // the first ATM withdrawal control decides
                        return isActive
                    }
                    else -> {}
                }
            }
        }
        return isActive
    }

    /**
     * Sets the ATM withdrawal transaction control property.
     * @param position The position
     * @param declineAll Whether to decline all transactions
     */
    fun setATMWithdrawal(position: Int, declineAll: Boolean) {
        setTransactionControlProperty(position, declineAll, TransactionControl.Type.ATM_WITHDRAW)
    }

    /**
     * Sets the brick and mortar transaction control property.
     * @param position The position
     * @param declineAll Whether to decline all transactions
     */
    fun setBrickAndMortar(position: Int, declineAll: Boolean) {
        setTransactionControlProperty(position, declineAll, TransactionControl.Type.BRICK_AND_MORTAR)
    }

    /**
     * Sets the contactless transaction control property.
     * @param position The position
     * @param declineAll Whether to decline all transactions
     */
    fun setContactless(position: Int, declineAll: Boolean) {
        setTransactionControlProperty(position, declineAll, TransactionControl.Type.CONTACTLESS)
    }

    /**
     * Sets the e-commerce transaction control property.
     * @param position The position
     * @param declineAll Whether to decline all transactions
     */
    fun setECommerce(position: Int, declineAll: Boolean) {
        setTransactionControlProperty(position, declineAll, TransactionControl.Type.E_COMMERCE)
    }

    /**
     * Sets the cross-border transaction control property.
     * @param position The position
     * @param declineAll Whether to decline all transactions
     * @param declineCountries Array of country codes to decline
     */
    fun setCrossBorder(position: Int, declineAll: Boolean, declineCountries: Array<String>) {
        setTransactionControlProperty(position, declineAll, TransactionControl.Type.CROSS_BORDER, declineCountries)
    }

    /**
     * Sets a transaction control property.
     * @param position The position
     * @param declineAll Whether to decline all transactions
     * @param type The transaction control type
     * @param declineCountries Array of country codes to decline (optional)
     */
    fun setTransactionControlProperty(position: Int, declineAll: Boolean, type: TransactionControl.Type, declineCountries: Array<String> = arrayOf()) {
        // context must be a VisaCtcActivity, or the cast throws ClassCastException.
        val act = context as VisaCtcActivity
        // The snapshot is taken before the change, so the rollback list holds the state from
        // before this edit.
        updateRollbackCardList(act)

        (context as VisaCtcActivity).viewPageVisaCtcAdapter.cards[(position)].transactionControls!!.forEach {
            if (it.type == type) {
                it.declineAll = declineAll
                // For every type but cross-border the default empty array is written, so any
                // countries set on those controls are cleared.
                it.declineCountries = declineCountries
            }
        }
    }

    /**
     * Starts the card update service.
     */
    fun startUpdateCardService() {

        (context as VisaCtcActivity).mUpdateCardServiceIntent.removeExtra("cards")
        (context as VisaCtcActivity).mUpdateCardServiceIntent.putExtra("cards", (context as VisaCtcActivity).viewPageVisaCtcAdapter.cards)
        (context as VisaCtcActivity).startService((context as VisaCtcActivity).mUpdateCardServiceIntent)
    }

    /**
     * Updates the rollback card list.
     * @param act The VisaCtcActivity
     */
    fun updateRollbackCardList(act: VisaCtcActivity) {
        // Replaces the rollback list with a copy, so later edits to the adapter's cards do not
        // reach it.
        act.viewPageVisaCtcAdapter.rollbackCardList = act.viewPageVisaCtcAdapter.cards.copyCards()
    }

    /**
     * Creates a copy of the card array with copied transaction controls.
     * @return A copy of the card array
     */
    fun Array<Card>.copyCards(): Array<Card> {

        val l = this.map {
            var out = it.copy()
            // The controls are copied as well, so editing a control on a live card does not change
            // the snapshot in the rollback list.
            out.transactionControls = out.transactionControls!!.copyTransactionControls()
            out }

        return l.toTypedArray()
    }

    /**
     * Creates a copy of the transaction control array.
     * @return A copy of the transaction control array
     */
    fun Array<TransactionControl>.copyTransactionControls(): Array<TransactionControl> {

        return this.map { it.copy() }.toTypedArray()
    }

    /**
     * Checks if an update is currently running.
     * @return `true` if update is running, `false` otherwise
     */
    fun isUpdateRunning(): Boolean {
        // Returns false when no update has ever stored the flag.
        return prefs!!.getBoolean(IS_UPDATING, false)
    }

    /**
     * Deletes the update flag.
     */
    fun deleteUpdateFlag() {
        val editPrefs = prefs!!.edit()
        editPrefs.putBoolean(IS_UPDATING, false)
        // Clears a flag left at true, for example after UpdateCards was cancelled before
        // onPostExecute ran.
        editPrefs.apply()
    }

    /**
     *
     *
     * Task to read visa ctc data from the VCTC service
     *
     *
     */
    inner class GetCards : AsyncTask<Void, Void, Void>() {
        /** client exception */
        private var exception: Exception? = null
        /** result of the rules request  */
        lateinit var  result: VisaCtcRulesResponse

        /**
         *
         * make api call for loading visa ctc data from the VCTC service
         */
        override fun doInBackground(vararg params: Void): Void? {
            try {
                // The VCTC API is addressed at hostUrl + "/dkb-api", while the session check uses
                // hostUrl itself.
                val apiClient = DkbVisaCtcApi(context!!, hostUrl!! + "/dkb-api", sessionCookie!!)
                ApiClient.builder = ApiClient.modifiedOkHttpClient(context!!).newBuilder()
                val headerParams = HashMap<String,String>()
                headerParams.put("Content-Type", "application/json; charset=UTF-8")
                ApiClient.defaultHeaders = headerParams

                result = apiClient.getRules(sessionCookie!!)

                // A null or empty card list is reported as NO_CARDS_ERROR instead of a result
                // broadcast.
                if (result.entity!!.cards != null && result.entity!!.cards!!.size > 0) {

                    //send result via local broadcast
                    val intent = Intent("com.selrinix.mapdkbvisactc.cardservice.BROADCAST")
                    intent.putExtra("resultCardService", result.entity!!.cards)
                    val lbm = LocalBroadcastManager.getInstance(context!!)
                    lbm.sendBroadcast(intent)
                } else {
                    val errorIntent = Intent(BROADCAST_ERROR_HANDLING)
                    errorIntent.putExtra("type", NO_CARDS_ERROR)
                    val lbm = LocalBroadcastManager.getInstance(context!!)
                    lbm.sendBroadcast(errorIntent)
                }
            } catch (e: Exception) {
                // This error broadcast carries no "type" extra. A missing entity also ends here,
                // through the NullPointerException thrown by !!.
                exception = e
                val errorIntent = Intent(BROADCAST_ERROR_HANDLING)
                val lbm = LocalBroadcastManager.getInstance(context!!)
                lbm.sendBroadcast(errorIntent)
            }

            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun onCancelled() {
            super.onCancelled()
        }

        override fun onPostExecute(aVoid: Void?) {

            super.onPostExecute(aVoid)
            // Sent after both success and failure.
            val intent = Intent(BROADCAST_UPDATE_ROLLBACK_LIST)
            val lbm = LocalBroadcastManager.getInstance(context!!)
            lbm.sendBroadcast(intent)
        }
    }

    /**
     *
     *
     * Task for updating visa ctc data at the VCTC service
     *
     *
     */
    inner class UpdateCards : AsyncTask<CardList, Void, Void>() {
        private var exception: Exception? = null

        override fun doInBackground(vararg cardList: CardList): Void? {
            try {
                val apiClient =  DkbVisaCtcApi(context!!, hostUrl!! + "/dkb-api", sessionCookie!!)
                ApiClient.builder = ApiClient.modifiedOkHttpClient(context!!).newBuilder()
                val headerParams = HashMap<String,String>()
                headerParams.put("Content-Type", "application/json; charset=UTF-8")
                ApiClient.defaultHeaders = headerParams
                // Only the first CardList passed to execute is sent.
                apiClient.putRules(sessionCookie!!, cardList[0])
            } catch (e: ClientException) {
                exception = e
                val errorIntent = Intent(BROADCAST_ERROR_HANDLING)
                errorIntent.putExtra("type", CLIENT_EXCEPTION)
                val lbm = LocalBroadcastManager.getInstance(context!!)
                lbm.sendBroadcast(errorIntent)
            }
            catch (e: ServerException) {
                exception = e
                val errorIntent = Intent(BROADCAST_ERROR_HANDLING)
                errorIntent.putExtra("type", "ServerException")
                val lbm = LocalBroadcastManager.getInstance(context!!)
                lbm.sendBroadcast(errorIntent)
            } catch (e: TimeoutException) {
                exception = e
                val errorIntent = Intent(BROADCAST_ERROR_HANDLING)
                errorIntent.putExtra("type", "TimeoutException")
                val lbm = LocalBroadcastManager.getInstance(context!!)
                lbm.sendBroadcast(errorIntent)
            } catch (e: SocketTimeoutException){
                // Socket timeouts are reported with the same "TimeoutException" type as
                // TimeoutException.
                exception = e
                val errorIntent = Intent(BROADCAST_ERROR_HANDLING)
                errorIntent.putExtra("type", "TimeoutException")
                val lbm = LocalBroadcastManager.getInstance(context!!)
                lbm.sendBroadcast(errorIntent)
            } catch (e: Exception) {

                // This catch-all must stay after the typed branches, or those would never be
                // reached.
                exception = e
                val errorIntent = Intent(BROADCAST_ERROR_HANDLING)
                errorIntent.putExtra("type", "Exception")
                val lbm = LocalBroadcastManager.getInstance(context!!)
                lbm.sendBroadcast(errorIntent)
            }

            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()

            val editPrefs = prefs!!.edit()
            // Set on the main thread before the request starts and cleared in onPostExecute. It is
            // stored in SharedPreferences, so isUpdateRunning sees it from any manager instance.
            // If the task is cancelled, onPostExecute does not run and the flag stays true until
            // deleteUpdateFlag.
            editPrefs.putBoolean(IS_UPDATING, true)
            editPrefs.apply()
        }

        override fun onCancelled() {
            super.onCancelled()
        }

        override fun onPostExecute(aVoid: Void?) {

            super.onPostExecute(aVoid)
            val intent = Intent(BROADCAST_UPDATE_ROLLBACK_LIST)
            val lbm = LocalBroadcastManager.getInstance(context!!)
            lbm.sendBroadcast(intent)

            // Send finished broadcast
            if (exception == null) {
                // Success is broadcast only when doInBackground caught nothing. The rollback
                // broadcast above is sent either way.
                val statusIntent = Intent("com.selrinix.dkbvisactc.services.UpdateCardService.BROADCAST")
                statusIntent.putExtra("com.selrinix.dkbvisactc.services.UpdateCardService.STATUS", "success")
                LocalBroadcastManager.getInstance(context!!).sendBroadcast(statusIntent)
            }

            val editPrefs = prefs!!.edit()
            editPrefs.putBoolean(IS_UPDATING, false)
            editPrefs.apply()
        }
    }

    /**
     * check the permission for the visa ctc cards
     */
    inner class CheckPreviewPermissionCards : AsyncTask<String, Void, Void>() {
        /** client exception */
        private var exception: Exception? = null
        /** result of the permission check  */
        lateinit var result: PreviewPermissionResponse
        lateinit var keyPreviewPermissionString: String
        /**
         *
         * make api call to check permission
         */
        override fun doInBackground(vararg keyPreviewPermission: String): Void? {
            try {
                val apiClient = PerviewPermissionServiceApi(context!!, hostUrl!! + "/dkb-api",sessionCookie!!)
                ApiClient.builder = ApiClient.modifiedOkHttpClient(context!!).newBuilder()
                val headerParams = HashMap<String,String>()
                headerParams.put("Content-Type", "application/json; charset=UTF-8")
                ApiClient.defaultHeaders = headerParams

                // Kept so onPostExecute can tell receivers which key the result belongs to.
                keyPreviewPermissionString = keyPreviewPermission[0]
                val request = PreviewPermissionRequest(
                    keyPreviewPermission[0]// key for the checkPermission
                )
                result = apiClient.retrieveState( request,sessionCookie!!)
            } catch (e: Exception) {
                exception = e
                val errorIntent = Intent("com.selrinix.dkbvisactc.previewpermissionservice.error.BROADCAST")
                val lbm = LocalBroadcastManager.getInstance(context!!)
                lbm.sendBroadcast(errorIntent)
            }

            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            prefs!!.edit()
        }

        override fun onCancelled() {
            super.onCancelled()
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // the error broadcast was already sent and no result is available
            if (exception != null) return
            val intent = Intent("com.selrinix.dkbvisactc.previewpermissionservice.BROADCAST")
            //send result via local broadcast

            intent.putExtra("keyPreviewPermission", keyPreviewPermissionString)

            val entity = result.entity
            intent.putExtra("resultPreviewPermission", entity)
            val lbm = LocalBroadcastManager.getInstance(context!!)
            lbm.sendBroadcast(intent)
        }
    }


    /**
     * Task to check if a valid session exists -> if true the app can perform updates, otherwise not
     */
    inner class CheckSessionAvailability : AsyncTask<String, Void, Boolean>() {
        /** client exception */
        private var exception: Exception? = null

        // set defaults at invalid values for case that result calls fails
        var publicSession = "true"
        /**
         * With these defaults a response that lacks the keys counts as no session, because "0"
         * remaining time and a public session both fail the check below.
         */
        var remainingSessionDurationMs = "0"
        var result: Any? = null
        /**
         *
         * make api call to check the session state
         */
        override fun doInBackground(vararg hostUrl: String): Boolean {

            val networkAvailable = NetworkManager(context).isInternetAvailable
            if (!networkAvailable) {

                // The network error broadcast is sent from the background thread, and the check
                // then reports no session.
                handleNetworkError(errorIntent)
                return false
            }

            //set default value to false
            var hasSession = false

            try {
                val apiClient = SessionServiceApi(
                    context!!,
                    hostUrl[0],
                    sessionCookie!!
                )
                ApiClient.builder = ApiClient.modifiedOkHttpClient(context!!).newBuilder()
                val headerParams = HashMap<String, String>()
                headerParams["Content-Type"] = "application/json; charset=UTF-8"
                ApiClient.defaultHeaders = headerParams

                // With an empty cookie map no request is sent, result stays null and the check
                // returns false.
                if (sessionCookie!!.isNotEmpty()) result = apiClient.checkSessionAvailability(
                    sessionCookie!!
                )!!

                // Example: [{"remainingSessionDurationMs":"120000","publicSession":"false"}] gives
                // true. The same entry with "0" or with publicSession "true" gives false. Both
                // values are compared as strings, not numbers.
                if (result != null) {

                    // The result is a string containing a json array of session objects
                    val res = result as String

                    // convert result to an array
                    val jsonArray = JSONArray(res)


                    //read the session values of the array entries, later entries overwrite earlier ones
                    for (i in 0 until jsonArray.length()) {

                        // An entry without remainingSessionDurationMs keeps the value from an
                        // earlier entry. An entry without publicSession makes getString throw, so
                        // the whole check returns false.
                        val jsonObject = jsonArray.getJSONObject(i)

                        //if key exists get value of it
                        if (jsonObject.has("remainingSessionDurationMs")) remainingSessionDurationMs =
                            jsonObject.getString("remainingSessionDurationMs")
                        publicSession = jsonObject.getString("publicSession")
                    }

                    //the session is usable if time remains and it is not a public session
                    hasSession = if (remainingSessionDurationMs != "0" && publicSession == "false") {
                        true
                    } else false
                }
            } catch (e: Exception) {
                // Any failure, including a result that is not a String or malformed JSON, leaves
                // hasSession false.
                exception = e
            }

            return hasSession
        }
    }

    /**
     * catch network error
     * @param errorIntent
     */
    fun handleNetworkError(errorIntent: Intent) {
        val lbm = LocalBroadcastManager.getInstance(context!!)
        // errorIntent is one shared instance. "type" is overwritten on every call, so it carries
        // NETWORK_ERROR whenever it is sent from here.
        errorIntent.putExtra("type", NETWORK_ERROR)
        lbm.sendBroadcast(errorIntent)
    }

    /**
     * builds a subtitle string for the specific card based on the transaction controls,
     * "transactionControls" <item "declineAll": true, "type": "BRICKANDMORTAR">
     * @param position the position of the card
     * @return the string for the card detail screen card setting subtitle
     */
    fun getSubtitleStringCardSettings(position: Int): String {
        var subTitle = ""

        var activ = 0
        (context as VisaCtcActivity).viewPageVisaCtcAdapter.cards[(position)].transactionControls!!.forEach{
            if(it.type == TransactionControl.Type.ATM_WITHDRAW){
                // Only ATMWITHDRAW, BRICKANDMORTAR, CONTACTLESS and ECOMMERCE are counted, and
                // CROSSBORDER is ignored. A null declineAll throws. Each declined type overwrites
                // subTitle with its label.
                if (it.declineAll!!) {subTitle = "Bargeldabhebungen"} else activ+=1
            }
            if(it.type == TransactionControl.Type.BRICK_AND_MORTAR){
                if (it.declineAll!!) {subTitle = "In Geschäften bezahlen"} else activ+=1
            }
            if(it.type == TransactionControl.Type.CONTACTLESS){
                if (it.declineAll!!) {subTitle = "Kontaktloses bezahlen"} else activ+=1
            }
            if(it.type == TransactionControl.Type.E_COMMERCE){
                if (it.declineAll!!) {subTitle = "Online Zahlungen"} else activ+=1
            }
        }


        // activ counts the payment types that are not declined
        when(activ) {
            // With four counted types, 0 means all are declined, 1 means three are declined and 2
            // means two are declined. A count of 4, meaning none is declined, or a higher count
            // from duplicate types falls to the individual settings text.
            0 -> subTitle = "Alle Zahlungsarten deaktiviert"
            1 -> subTitle = "Drei Zahlungsarten deaktiviert"
            2 -> subTitle = "Zwei Zahlungsarten deaktiviert"
            // Exactly one type is declined here, and subTitle still holds its label. Example: only
            // ECOMMERCE declined gives "Online Zahlungen deaktiviert".
            3 -> subTitle = subTitle  + " deaktiviert"
            else -> subTitle = "Individuelle Sicherheitseinstellungen"
        }



        return subTitle
    }

    /**
     * builds a subtitle string for the notification settings of the specific card based on the transaction controls,
     * "transactionControls" <item "alertOnDecline": true, "type": "BRICKANDMORTAR">
     * @param position the position of the card
     * @return the string for the card detail screen notification subtitle
     */
    fun getSubtitleStringCardNotifications(position: Int): String {
        var subTitle = ""

        var activ = 0
        (context as VisaCtcActivity).viewPageVisaCtcAdapter.cards[(position)].transactionControls!!.forEach{
            // Five alert types are counted. Together with the country-change notifications below
            // the maximum is 6. A null alertOnDecline throws.
            if(it.type == TransactionControl.Type.BRICK_AND_MORTAR){
                if (it.alertOnDecline!!) {activ+=1}
            }
            if(it.type == TransactionControl.Type.CONTACTLESS){
                if (it.alertOnDecline!!) {activ+=1}
            }
            if(it.type == TransactionControl.Type.E_COMMERCE){
                if (it.alertOnDecline!!) {activ+=1}
            }
            if(it.type == TransactionControl.Type.CROSS_BORDER) {
                if (it.alertOnDecline!!) {
                    activ += 1
                }
            }
            if(it.type == TransactionControl.Type.ATM_WITHDRAW) {
                if (it.alertOnDecline!!) {
                    activ += 1
                }
            }
        }


        val acivCountry = (context as VisaCtcActivity).locationServicesManager.areCountryChangeNotificationsEnabled((context as VisaCtcActivity).getCardNumber(position))
        if (acivCountry) activ+=1

        // Example: all five alerts on but country notifications off gives 5, which shows the
        // partially active text.
        when(activ) {
            0 -> subTitle = "Für diese Karte nicht aktiv"
            6 -> subTitle = "Für diese Karte aktiv"
            else -> subTitle = "Für diese Karte teilweise aktiv"
        }


        return subTitle
    }

    /**
     * builds a subtitle string for the country settings of the specific card based on the country data,
     * @param position the position of the card
     * @return the string for the card detail screen countrysettings subtitle
     */
    fun getSubtitleStringCountrySettings(position: Int): String {
        val act = context as VisaCtcActivity
        val locService = act.locationServicesManager
        val countrySettings = locService.getCountrySettings(act.getCardNumber(position))
        val subTitle = act.getString(
            R.string.cc_country_settings_cell_subtitle,
            countrySettings.activatedCountryCount(),
            countrySettings.countryCount()
        )
        return subTitle
    }


    companion object {
        /**
         * Public error type for socket timeout exception.
         */
        val SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException"
        /**
         * Public error type for network connection error.
         */
        val NETWORK_ERROR = "NetworkError"
        /**
         * Public error type for synchronization exception.
         */
        val SYNC_ERROR = "SyncError"
        /**
         * Public error type for client exceptions.
         */
        val CLIENT_EXCEPTION = "ClientException"
        /**
         * Public error type for session timeout.
         */
        val SESSION_TIMEOUT_EXCEPTION = "SessionTimeOutException"
        /**
         * Public error type for unknown errors.
         */
        val Unknown_ERROR = "Unknown"
        /**
         * Public error type when no cards are available.
         */
        val NO_CARDS_ERROR = "NoCards"

        /**
         * Action filter ID for error handling broadcasts.
         */
        val BROADCAST_ERROR_HANDLING = "com.selrinix.dkbvisactc.visactcservice.BROADCAST.errorHandling"
        /**
         * Action filter ID for local broadcast after loading or updating control settings.
         */
        val BROADCAST_UPDATE_ROLLBACK_LIST = "com.selrinix.dkbvisactc.BROADCAST.updaterollbacklist"

        // check if a valid session exists, waits for the check task to finish
        fun checkSessionAvailability(dkbVisaCtcManager: DkbVisaCtcManager, hostUrl: String): Boolean {
            // Blocks the calling thread until the CheckSessionAvailability task returns. The
            // result is false whenever the device is offline, the request fails or no usable
            // session data comes back.
            val isActive = dkbVisaCtcManager.CheckSessionAvailability().execute(hostUrl).get()
            return isActive
        }
    }
}
