/*
 * Wraps a serialized Card array from the intent in a CardList and passes it, with the host and
 * session/server ID map, to DkbVisaCtcManager.putRules on the worker thread.
 */
package com.selrinix.dkbvisactc.services

import android.app.IntentService
import android.content.Intent

import com.selrinix.dkbvisactc.DkbVisaCtcManager
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.Card
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.CardList

import java.util.HashMap

class UpdateCardService : IntentService(UpdateCardService::class.java.toString()) {

    override fun onHandleIntent(intent: Intent?) {
        val host = intent!!.getStringExtra(keyhost)
        val sessionAndServerIDTest = intent.getSerializableExtra(keysessionAndServerID) as HashMap<String, String>
        // The cards extra must be an Array<Card>: a missing extra throws at the !!, and any other
        // type fails the cast.
        val cards = intent.getSerializableExtra(keycards)!! as Array<Card>
        val cardList = CardList(cards)

        val updateCardService = DkbVisaCtcManager(sessionAndServerIDTest, host, this)
        updateCardService.putRules(cardList)
    }
}
