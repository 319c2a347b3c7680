/*
 * Handles the STOP_RING broadcast by asking CommandStore to stop ringing; any other action is
 * ignored.
 */
package com.meltaro.jarvixmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.channel.CommandStore;

public final class PhoneToolReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if ("com.meltaro.jarvixmobile.STOP_RING".equals(intent.getAction())) {
            CommandStore.INSTANCE.stopRinging(context);
        }
    }
}
