/*
 * Re-arms the alarms stored in preferences on any broadcast it gets, since the platform drops
 * alarms on reboot.
 */
package com.qualevan.sakina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) { Sched.reschedule(ctx); }
}
