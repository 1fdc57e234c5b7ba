/*
 * Keeps a session cookie map, a host URL and a context passed in at construction, and defines
 * PendingAuthWrapper, a Serializable holder for a pending authorisation's authId, encOtp and
 * keyAlias.
 */
package com.selrinix.dkbsca

import android.content.Context

import com.selrinix.dkbscaclient.model.PendingAuth

import java.io.Serializable
import java.util.HashMap

class DkbScaManager constructor(private var sessionCookie: HashMap<String, String>?, private var hostUrl: String?, private var context: Context?) {

    fun isMalwareInfected(): Boolean {
        return false
    }

    fun isRooted(): Boolean {
        return false
    }

    data class PendingAuthWrapper(
        var authId: String?,
        var encOtp: String?,
        var keyAlias: String?
    ) : Serializable {
        /**
         * Copies the three fields of a PendingAuth one for one, so the value can go where a
         * Serializable is required.
         */
        constructor(pendingAuth: PendingAuth) : this(pendingAuth.authId, pendingAuth.encOtp, pendingAuth.keyAlias)
    }
}
