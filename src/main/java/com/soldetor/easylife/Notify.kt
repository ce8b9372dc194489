/*
 * Holds the app's two notification channels: a quiet one for the ongoing guard notice and a loud
 * one for server messages. The guard notice always uses the id FG_ID, so updateGuard swaps its
 * text in place instead of adding a second notice. message() creates the channels itself before
 * posting, while guard() expects channels() to have run already. Tapping either kind of notice
 * opens MainActivity.
 */
package com.soldetor.easylife

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Notifications: the ongoing guard notice and server messages. */
object Notify {
    private const val CH_GUARD = "guard"
    private const val CH_MSG = "msg"
    /**
     * Shared id: posting again under it replaces the guard notice that is already showing.
     */
    const val FG_ID = 11

    /**
     * Repeating the call with the same channel ids creates no duplicate channels.
     */
    fun channels(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_GUARD, "Easy Life guard", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(
            NotificationChannel(CH_MSG, "Messages from school server", NotificationManager.IMPORTANCE_HIGH))
    }

    private fun open(c: Context): PendingIntent {
        val i = Intent(c, MainActivity::class.java)
        // Request code 0 with the same intent means every notice shares one PendingIntent, and
        // FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_IMMUTABLE)
    }

    /** Ongoing guard notice; text depends on whether Easy Life mode is on. */
    fun guard(c: Context, active: Boolean): Notification =
        Notification.Builder(c, CH_GUARD)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle(if (active) "Easy Life mode is ON" else "Easy Life guard is running")
            .setContentText(if (active) "Only calls, messages and allowed apps"
                            else "Waiting for time schedule / saved face")
            .setOngoing(true)
            .setContentIntent(open(c))
            .build()

    fun updateGuard(c: Context, active: Boolean) {
        c.getSystemService(NotificationManager::class.java).notify(FG_ID, guard(c, active))
    }

    /** Posts a message notification with expandable text. */
    fun message(c: Context, title: String, body: String) {
        channels(c)
        val nm = c.getSystemService(NotificationManager::class.java)
        // The id is the last five digits of the millisecond clock, 0..99999; at 1700000123456 it
        // is 23456. Two messages in the same millisecond share an id, so the second replaces the
        // first.
        val id = (System.currentTimeMillis() % 100000).toInt()
        nm.notify(id, Notification.Builder(c, CH_MSG)
            .setSmallIcon(android.R.drawable.sym_action_email)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(open(c))
            .build())
    }
}
