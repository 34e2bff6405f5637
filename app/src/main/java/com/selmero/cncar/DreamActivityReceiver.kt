/*
 * Receives the activity-recognition results and the motion-expiry alarm that
 * DreamActivityRecognition asks for, and hands each intent to it.
 */
package com.selmero.cncar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DreamActivityReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) = DreamActivityRecognition.receive(context, intent)
}
