/*
 * Lets a subclass add or replace a fragment at any time without committing after the state is
 * saved. A request made while the activity is below STARTED is stored in pendingFragment and
 * replayed from onPostResume. Only one request is kept, so a newer deferred request overwrites an
 * older one.
 */
package com.selrinix.dkbsca

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle

import java.io.Serializable

open class SingleFragmentActivity : AppCompatActivity() {
    var pendingFragment: FragmentEntity? = null

    /**
     * Transactions are committed only while the activity is started (onPostResume runs before the
     * lifecycle reaches RESUMED on API 29+). A commit after state is saved throws
     * IllegalStateException.
     */
    fun handleFragmentAction(fragment: Fragment?, frameId: Int?, fragmentAction: FragmentAction) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            when (fragmentAction) {
                // fragment and frameId are nullable only so they can be stored. A null in either
                // one throws here, and a stored null request throws when it is replayed.
                FragmentAction.ADD -> addFragment(fragment!!, frameId!!)
                FragmentAction.REPLACE -> replaceFragment(fragment!!, frameId!!)
            }
            pendingFragment = null
        } else {
            pendingFragment = FragmentEntity(fragment, frameId, fragmentAction)
        }
    }

    private fun addFragment(fragment: Fragment, frameId: Int) = supportFragmentManager.inTransaction {

        add(frameId, fragment)
    }

    private fun replaceFragment(fragment: Fragment, frameId: Int) = supportFragmentManager.inTransaction {
        replace(frameId, fragment)
    }

    override fun onPostResume() {
        super.onPostResume()
        // The activity is started by now, so the replay commits the request and
        // handleFragmentAction clears pendingFragment. This keeps the same request from being
        // committed twice.
        pendingFragment?.let {
            handleFragmentAction(it.fragment, it.frameId, it.fragmentAction)
        }
    }


    /**
     * Opens a fresh transaction, applies the caller's add or replace to it, and commits it, so
     * each request becomes exactly one commit.
     */
    private inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
        val transaction = beginTransaction()
        transaction.func()
        transaction.commit()
    }

    data class FragmentEntity(var fragment: Fragment?, var frameId: Int?, var fragmentAction: FragmentAction) :
        Serializable


    enum class FragmentAction {
        ADD,
        REPLACE
    }

}
