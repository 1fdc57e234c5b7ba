/*
 * Runs each start request as a timed job on one background HandlerThread. onStartCommand posts a
 * message carrying the startId, and the handler sleeps up to ten one-second steps, sends a local
 * broadcast with BROADCAST_ACTION partway through, then calls stopSelfResult with that startId.
 * Requests are handled one after another on that single thread. isRunning is volatile because
 * onDestroy clears it on the main thread while the handler loop reads it.
 */
package com.selrinix.mapdkbgooglepay.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class GooglePayService : Service() {
    private var cardServiceHandler: CardServiceHandler? = null
    private var looper: Looper? = null
    @Volatile
    private var isRunning = false
    val BROADCAST_ACTION = "com.selrinix.mapdkbgooglepay.googlepayservice.BROADCAST"

    companion object {
        private var TAG = "GooglePayService"
    }

    override fun onCreate() {
        val thread = HandlerThread("GooglePayServiceThread", Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()
        looper = thread.looper
        // Binding the handler to the background looper keeps Thread.sleep off the main thread.
        cardServiceHandler = CardServiceHandler(looper!!)
        isRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val msg: Message = cardServiceHandler!!.obtainMessage()
        // The startId makes stopSelfResult stop the service only if no newer start request has
        // arrived.
        msg.arg1 = startId
        cardServiceHandler!!.sendMessage(msg)
        Toast.makeText(this, "GooglePayService Started.", Toast.LENGTH_SHORT).show()
        return Service.START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        // quitSafely lets messages already due finish before the thread's loop ends.
        looper?.quitSafely()
        Toast.makeText(this, "GooglePayService Completed or Stopped.", Toast.LENGTH_SHORT).show()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private inner class CardServiceHandler(looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            synchronized(this) {
                var i: Int = 0
                while (i < 10) {
                    try {
                        Thread.sleep(1000)

                        // i is 5 after the sixth sleep, so the broadcast goes out about six
                        // seconds after the job starts.
                        if (i == 5) {
                            val intent = Intent(BROADCAST_ACTION)
                            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                        }
                    } catch (e: Exception) {
                    }
                    // Checked after each step, so a destroyed service ends the loop within about
                    // one second.
                    if (!isRunning) break
                    ++i
                }
            }
            stopSelfResult(msg.arg1)
        }
    }
}
