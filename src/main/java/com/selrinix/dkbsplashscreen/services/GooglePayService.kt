/*
 * Runs a start-only background service. Each start request becomes a message on a dedicated
 * background thread. That thread's handler waits five seconds, sends a local broadcast with
 * BROADCAST_ACTION, and then asks to stop the service for that start id. onCreate must build the
 * thread and handler before onStartCommand uses them, and onDestroy quits the thread's looper.
 */
package com.selrinix.dkbsplashscreen.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.widget.Toast

class GooglePayService : Service() {

    private var looper: Looper? = null
    private var cardServiceHandler: CardServiceHandler? = null
    val BROADCAST_ACTION = "com.selrinix.mapdkbsplashscreen.googlepayservice.BROADCAST"

    override fun onCreate() {

        var thread = HandlerThread("GooglePayServiceThread",
                Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()

        looper = thread.looper
        cardServiceHandler = CardServiceHandler(looper as Looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        val msg = cardServiceHandler!!.obtainMessage()
        // The start id travels in arg1 so the handler can pass it to stopSelfResult, which stops
        // the service only if no later start request has arrived.
        msg.arg1 = startId
        cardServiceHandler!!.sendMessage(msg)

        Toast.makeText(this, "GooglePayService Started.", Toast.LENGTH_SHORT).show()

        return Service.START_STICKY
    }

    override fun onDestroy() {
        Toast.makeText(this, "GooglePayService Completed or Stopped.", Toast.LENGTH_SHORT).show()
        // Quitting the looper ends the background thread, and any messages still queued are
        // dropped.
        looper?.quit()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    private inner class CardServiceHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {

            try {
                // The sleep blocks only the background thread, so the Toast and return in
                // onStartCommand are not delayed.
                Thread.sleep(5000)

                val intent = Intent(BROADCAST_ACTION)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            } catch (e: Exception) {
                Log.i(TAG, e.message)
            }

            stopSelfResult(msg.arg1)
        }
    }

    companion object {
        private val TAG = "GooglePayService"
    }
}
