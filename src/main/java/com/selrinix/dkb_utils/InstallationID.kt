/*
 * Returns this installation's identifier, read from the persistence manager under "instId". If
 * that value is null or empty, a random UUID is generated and stored under the same key, so later
 * lookups can find it.
 */
package com.selrinix.dkb_utils

import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import com.selrinix.mapcorepersistence.MapCorePersistenceManager
import java.util.UUID

class InstallationID(private val ctx: Context) {

    private val resources: Resources = ctx.resources
    fun getInstallationID(): String {
        val mpm = MapCorePersistenceManager.instance(ctx.applicationContext)
        var installID = mpm.lookupString("instId")
        if (TextUtils.isEmpty(installID)) {
            installID = UUID.randomUUID().toString()
            mpm.store("instId", installID)
        }
        return installID
    }

}
