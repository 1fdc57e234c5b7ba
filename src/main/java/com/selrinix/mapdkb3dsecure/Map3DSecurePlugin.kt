/*
 * Connects the app to a 3-D Secure authentication SDK. A single plugin instance owns a lazily
 * built SDK wrapper and registers its listeners on it. The plugin turns incoming authentication
 * requests into stored transaction JSON and local broadcasts. An incoming Auth goes through the
 * auth listener to onAuthReceived, which keeps it as the pending request, and authenticate later
 * answers it by selecting a button and sending the answer, clearing the pending Auth whether the
 * answer succeeds or fails. userStatus decides the notification text, and switching it to Active
 * replays a pending Auth or a persisted transaction.
 */
package com.selrinix.mapdkb3dsecure

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrinix.mapcorepersistence.MapCorePersistenceManager
import com.fensatia.sdk.AppMultifactor
import com.fensatia.sdk.Auth
import com.fensatia.sdk.ConnectionContext
import com.fensatia.sdk.Info
import com.fensatia.sdk.Notify
import com.fensatia.sdk.Otp
import com.fensatia.sdk.Service
import com.fensatia.sdk.TData
import com.fensatia.sdk.TransaktSDK
import com.fensatia.sdk.callback.AppMultifactorCallback
import com.fensatia.sdk.callback.AuthAnswerCallback
import com.fensatia.sdk.callback.ConnectCallback
import com.fensatia.sdk.callback.FingerprintCallback
import com.fensatia.sdk.listener.AppMultifactorListener
import com.fensatia.sdk.listener.AuthListener
import com.fensatia.sdk.listener.ConnectionListener
import com.fensatia.sdk.listener.FingerprintListener
import com.fensatia.sdk.listener.NotifyListener
import com.fensatia.sdk.listener.OtpListener
import com.fensatia.sdk.listener.RegisterListener
import com.fensatia.sdk.listener.TDataListener
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * Holds process-wide state: the pending Auth, the user status and the SDK wrapper. The constructor
 * is private, so instances come only from getInstance, and the context, application and intent
 * given on the first call are the ones kept for the process.
 */
@Suppress("KotlinConstantConditions")
class Map3DSecurePlugin private constructor(
    private val context: Context,
    private val application: Application,
    private val notificationIntent: Intent) {
    /**
     * Decides whether notifications show the payment details; it stays Unknown until setStatus or
     * fakeStatus changes it.
     */
    enum class MAP3DUserStatus {
        Unknown,
        Active,
        Inactive
    }
    /**
     * Product token appended to the WebView user agent; updateUserAgent also searches the agent
     * for it so the token is not appended twice.
     */
    private val uaid:String = "MAP.3DS"
    /**
     * Service identifier read from resources and passed to the SDK when getService looks up the
     * service.
     */
    private val guid3ds:String = context.resources.getString(R.string.guid3ds)
    private val TAG = this.javaClass.simpleName
    private val CONNECTION_SUCCESS = "connection successful"
    private val CONNECTION_FAILURE = "connection failed"

    // Singleton prevents multiple instances of the plugin from being created
    companion object {
        /**
         * Volatile so the first null check in getInstance, made outside the lock, sees an instance
         * published by another thread.
         */
        @Volatile
        private var INSTANCE: Map3DSecurePlugin? = null

        /**
         * Double-checked locking: once INSTANCE is set the lock is skipped, and the second check
         * inside the lock stops two threads from both constructing. Arguments passed after the
         * first call are ignored.
         */
        fun getInstance(
            context: Context,
            application: Application,
            notificationIntent: Intent) =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: instantiate(context, application, notificationIntent)
                    .also { INSTANCE = it }
            }
        private fun instantiate(
            context: Context,
            application: Application,
            notificationIntent: Intent
        ) = Map3DSecurePlugin(context, application, notificationIntent)
    }

    var userStatus = MAP3DUserStatus.Unknown

    private var sdkWrapper: TransaktSdkWrapper? = null
    /**
     * Builds the wrapper on the first call and registers all eight listeners on it then; later
     * calls return the same wrapper, so no listener is added twice. Callers use !! on the result
     * because this method assigns the field before returning it.
     */
    fun getSDKWrapper() : TransaktSdkWrapper? {
        if (null == sdkWrapper) {
            sdkWrapper = TransaktSdkWrapper(application)
            sdkWrapper!!.addListener(authListener)
                .addListener(connectionListener)
                .addListener(registerListener)
                .addListener(tDataListener)
                .addListener(otpListener)
                .addListener(notifyListener)
                .addListener(fingerprintListener)
                .addListener(appMultifactorListener)
        }
        return sdkWrapper
    }
    private var auth: Auth? = null

    internal val authListener : AuthListener = ActivityAuthListener()
    internal val connectionListener : ConnectionListener = ActivityConnectionListener()
    internal val registerListener : RegisterListener = ActivityRegisterListener()
    internal val tDataListener : TDataListener = ActivityTDataListener()
    internal val otpListener : OtpListener = ActivityOtpListener()
    internal val notifyListener : NotifyListener = ActivityNotifyListener()
    internal val fingerprintListener: FingerprintListener = ActivityFingerprintListener()
    internal val appMultifactorListener: AppMultifactorListener = ActivityAppMultifactorListener()

    fun getAuthObject(): Auth? {
        return auth
    }
    fun deleteAuthObject() {
        auth = null
    }
    /**
     * Returns null when the wrapper has no SDK; otherwise returns the service registered under
     * guid3ds.
     */
    fun getService(): Service? {
        if (null !== getSDKWrapper()!!.sdk) {
            return getSDKWrapper()!!.sdk!!.getService(guid3ds)
        }
        return null
    }

    /**
     * Completion runs at once with true when a connection is already alive, or with false when
     * there is no SDK; otherwise it runs later from the SDK callback.
     */
    fun connect(completion: (isSuccess: Boolean) -> Unit ) {
        if (null !== getSDKWrapper()!!.sdk) {
            if (getSDKWrapper()!!.sdk!!.isConnected) {
                // the connection between the native and remote server is alive, so no need for connection
                completion(true)
                Log.d(TAG, CONNECTION_SUCCESS+ "and the connection was already available")
                return
            }
            getSDKWrapper()!!.sdk!!.connect(
                object : ConnectCallback {
                    // Called on success.
                    override fun onSuccess() {
                        completion(true)
                        Log.d(TAG, CONNECTION_SUCCESS)
                    }
                    // Called on error.
                    override fun onError(error: com.fensatia.sdk.Error) {
                        completion(false)
                        Log.d(TAG, CONNECTION_FAILURE)
                    }
                })
        } else {
            // without an SDK there is no connection: the caller takes its failure path
            completion(false)
        }
    }

    /**
     * Does nothing when there is no SDK or it is already disconnected.
     */
    fun disconnect() {
        if (null !== getSDKWrapper()!!.sdk) {
            if (false == getSDKWrapper()!!.sdk!!.isConnected) {
                // the connection between the native and remote server is off, so no need for disconnection
                return
            }
            getSDKWrapper()!!.sdk!!.disconnect()
        }
    }

    fun getSDKVersion(): String {
        // The info object describes various properties of the SDK's runtime environment.
        val info = TransaktSDK.getInfo()
        return info.version
    }

    /**
     * True only for the ROOT privilege level; any other level reports not rooted.
     */
    fun isRooted ():Boolean {
        // rooted property is described in the info.osPrivilege
        val info = TransaktSDK.getInfo()
        return    info.osPrivilege === Info.OsPrivilege.ROOT
    }

    /**
     * Returns an empty string when no service is available.
     */
    fun getEmCertID(): String{
        if (null !== getService()) {
            val emCert = getService()!!.emCert
            return emCert.emCertId
        }
        return ""
    }

    /**
     * Builds the extended agent and hands it to completion; completion is not called when there is
     * no service or the agent already contains uaid. Example: agent "X" becomes "X, MAP.3DS/0.1
     * (emCertID=<Base64 ciphertext>; rooted=false)". This method only reads the WebView settings
     * and does not set the new agent on the WebView.
     */
    fun updateUserAgent(webView: WebView, completion: (String) -> Unit) {
        val userAgent = webView.settings.userAgentString
        if (null !== getService()) {
            if (false == userAgent.contains(uaid)) {
                val emCert = getService()!!.emCert
                // getPK reads the key asset on every call and rethrows if the asset cannot be
                // read, so a missing asset reaches this caller as an exception.
                val encResult = encrypt(getEmCertID(), getPK(context))
                completion (userAgent+", "+uaid+"/0.1 (emCertID="+encResult+"; rooted="+isRooted()+")")
            }
        }
    }

    /**
     * Answers only the pending Auth with a matching id. When there is no pending Auth or the id
     * differs, it returns without calling completion. It also never calls completion when the
     * wrapper has no SDK.
     */
    fun authenticate(id: String, confirmed: Boolean, completion: (com.fensatia.sdk.Error?) -> Unit) {
        if ( false == auth?.id.equals(id)) {
            return;
        }
        // Selects the first button whose role is positive for a confirmation or negative for a
        // rejection; if no role matches, the answer is sent without any button selected here.
        for (btn in auth!!.buttons) {
            if (confirmed) {
                if (btn.role.equals("positive")) {
                    btn.select()
                    break
                }
            } else {
                if (btn.role.equals("negative")) {
                    btn.select()
                    break
                }
            }
        }
        if (null !== getSDKWrapper()!!.sdk) {
            // Both outcomes clear the pending Auth, so a repeated answer for the same id returns
            // early; every SDK error reaches the caller as OPERATION_REMOTE_ERROR.
            getSDKWrapper()!!.sdk!!.sendAuthAnswer(
                auth!!,
                object : AuthAnswerCallback {
                    // Answer accepted: the pending auth is cleared.
                    override fun onSuccess(service: Service, auth: Auth) {
                        deleteAuthObject()
                        completion(null)
                    }
                    // Answer failed: the pending auth is cleared and a remote error is reported.
                    override fun onError(service: Service, error: com.fensatia.sdk.Error, auth: Auth) {
                        deleteAuthObject()
                        completion(com.fensatia.sdk.Error.OPERATION_REMOTE_ERROR)
                    }
                }
            )

        }
    }

    /**
     * RSA with PKCS#1 v1.5 padding over the UTF-8 bytes, then Base64 without line breaks so the
     * result stays on one line inside the user agent. The plaintext may be at most the key length
     * in bytes minus 11, e.g. 245 bytes for a 2048-bit key; longer input makes doFinal throw.
     */
    fun encrypt(input: String, pk: RSAPublicKey): String
    {
        var result = input
        val cipherE = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipherE.init(Cipher.ENCRYPT_MODE, pk)
        val encryptedBytes: ByteArray = cipherE.doFinal(result.toByteArray(StandardCharsets.UTF_8))
        result = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)

        return result
    }

    /**
     * Sizes the buffer from available(), fills it with a single read, closes the stream and
     * decodes the bytes as UTF-8.
     */
    private fun readFileAsString(inputStream: InputStream): String {
        val size: Int = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()
        // byte buffer into a string
        return String(buffer, Charsets.UTF_8)
    }

    /**
     * Turns the PEM asset into a key: the armour lines are stripped, the rest is Base64-decoded,
     * and the bytes are parsed as an X.509 SubjectPublicKeyInfo RSA key. Read failures are logged
     * and then rethrown.
     */
    private fun getPK(context: Context): RSAPublicKey {
        var publicKeyPEM = ""
        try {
            val inputStream = context.assets.open("clx_map_public_key.pem")
            publicKeyPEM = readFileAsString(inputStream)
        } catch (e: Exception) {
            Log.e(TAG, "public key asset could not be read", e)
            throw e
        }
        publicKeyPEM = publicKeyPEM.replace("-----BEGIN PUBLIC KEY-----", "")
        publicKeyPEM = publicKeyPEM.replace("-----END PUBLIC KEY-----", "")
        val publicBytes: ByteArray = Base64.decode(publicKeyPEM, Base64.NO_WRAP)
        val keySpec = X509EncodedKeySpec(publicBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(keySpec) as RSAPublicKey
    }

    /**
     * Keeps the Auth as pending so authenticate can answer it. The transaction is persisted as
     * JSON under transObj, broadcast with startSecureCardActivity, and then a sendNotification
     * broadcast follows.
     */
    fun  onAuthReceived(auth: Auth) {
        this.auth = auth

        // Name-value pairs become a map keyed by label; when a label appears twice, associate
        // keeps the last value.
        val nameValueMap = auth.nameValues.associate { it.name to it.value }

        val h = nameValueMap["Händler:"]
        val k = nameValueMap["Kartennummer:"]
        val b = nameValueMap["Betrag:"]
        val d = nameValueMap["Datum/Zeit:"]

        // Only the amount entry is required; missing merchant, card and date labels fall back to
        // empty strings below.
        if (null == b) {
            //TODO: handle minimal info error
            throw NullPointerException()
        }

        // The amount entry is split on spaces into number then currency: "12,50 EUR" gives amt
        // "12,50" and cur "EUR".
        val amt = b.split(" ")[0]
        val cur = b.split(" ")[1]

        val transObj = SecureCardTransaction(auth.id ?: "",h ?: "",k ?:"",cur,amt, d ?:"")

        val transObjJson = com.google.gson.Gson().toJson(transObj).toString()
        MapCorePersistenceManager.instance(context).store("transObj", transObjJson)

        val transObjectIntent = Intent("startSecureCardActivity").putExtra("transObj", transObjJson)
        LocalBroadcastManager.getInstance(context).sendBroadcast(transObjectIntent)

        val notifyIntent= Intent("sendNotification")
        val bundle = Bundle()
        bundle.putString("channelId", context!!.getString(R.string.channel_id_3dsecure))
        bundle.putString("title", "Bestätigen Sie Ihren Online-Einkauf")
        // The notification shows payment details only for Active users; every other status gets a
        // generic prompt.
        if (getStatus() == MAP3DUserStatus.Active) {
            bundle.putString("message", "Bitte bestätigen Sie Ihre Zahlung von ${cur} $amt an ${h} in der Banking-App.")
        } else {
            bundle.putString("message", "Bitte geben Sie Ihre Zahlung in der Banking-App frei.")
        }
        notifyIntent.putExtras(bundle)
        LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent)
    }

    /**
     * Sets Active directly, without the replay of pending work that setStatus performs.
     */
    fun fakeStatus() {
        userStatus = MAP3DUserStatus.Active
    }
    /**
     * Switching to Active replays pending work. A held Auth goes through onAuthReceived again,
     * which stores and broadcasts it anew. With no Auth, a persisted transaction is removed from
     * storage and its start broadcast sent again. Other statuses only change the field.
     */
    fun setStatus(statusValue: MAP3DUserStatus) {
        userStatus = statusValue
        if (userStatus == MAP3DUserStatus.Active) {
            if (getAuthObject() != null) {
                onAuthReceived(getAuthObject()!!)
            } else {
                val transObject = MapCorePersistenceManager.instance(context).lookupString("transObj")
                if (transObject != null) {
                    MapCorePersistenceManager.instance(context).remove("transObj")

                    val transObjectIntent = Intent("startSecureCardActivity").putExtra("transObj", transObject)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(transObjectIntent)
                }
            }
        }
    }
    fun getStatus(): MAP3DUserStatus {
        return userStatus
    }

   /**
    * inner callback classes
    */
    private inner class ActivityAuthListener: AuthListener {
        /**
         * The only listener that acts on events: an SDK auth request goes straight to the plugin's
         * onAuthReceived, while every other listener below only logs.
         */
        override fun onAuthReceived(service: Service, auth: Auth) {
            this@Map3DSecurePlugin.onAuthReceived(auth)
        }
    }

    private inner class ActivityConnectionListener: ConnectionListener {
        /**
         * Logs connection changes only; connect reports its result through its own callback.
         */
        override fun onConnected(context: ConnectionContext) {
            Log.d(TAG, "$this -> connected")
        }
        override fun onDisconnected(context: ConnectionContext) {
            Log.d(TAG, "$this -> disconnected")
        }
    }
    private inner class ActivityRegisterListener: RegisterListener {
        override fun onRegister(service: Service) {
            Log.d(TAG, "$this -> registered")
        }
        override fun onUnregister(service: Service) {
            Log.d(TAG, "$this -> unregistered")
        }
    }

    private inner class ActivityTDataListener: TDataListener {
        /**
         * Logs the TData payload and does nothing else with it.
         */
        override fun onTData(service: Service, tData: TData) {
            Log.d(TAG, "$this -> \"TData\\n" + "payload:" + tData.payload)
        }
    }
    private inner class ActivityOtpListener: OtpListener {
        override fun onOtpUpdated(service: Service, otp : Otp) {
            Log.d(TAG, "$this -> otp received -> ${otp.toString()} and service ${service.toString()}")
        }
    }

    private inner class ActivityNotifyListener: NotifyListener {
        override fun onNotify(service: Service, notify: Notify) {
            Log.d(TAG, "$this -> Notify + ${service.name}  + ${notify.type} + ${notify.text}")
        }
    }


    private inner class ActivityFingerprintListener : FingerprintListener {
        /**
         * Only logs; the fingerprint callback is not invoked here.
         */
        override fun authenticate(
            reason: FingerprintListener.Reason,
            signature : Signature,
            fingerprintCallback: FingerprintCallback
        ) {
            Log.d(TAG, "$this -> authenticate + ${reason.toString()}" )
        }
        override fun authenticateWithMessage(
            message: String,
            signature : Signature,
            fingerprintCallback: FingerprintCallback
        ) {
            Log.d(TAG, "$this -> authenticateWithMessage + ${message.toString()} + ${signature.toString()} + ${fingerprintCallback.toString()}" )
        }
    }

    private inner class ActivityAppMultifactorListener : AppMultifactorListener {
        /**
         * Only logs the request; the multifactor callback is not invoked here.
         */
        override fun onAppMultifactor(
            appMultifactor: AppMultifactor,
            callback: AppMultifactorCallback
        ) {
            Log.d(TAG, "$this -> onAppMultifactor + ${appMultifactor.toString()}" )
        }
    }

}
