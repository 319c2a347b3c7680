package com.meltaro.jarvixmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.channel.CommandStore;

import kotlin.jvm.internal.Intrinsics;

public final class PhoneToolReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (Intrinsics.areEqual(intent.getAction(), "com.meltaro.jarvixmobile.STOP_RING")) {
            CommandStore.INSTANCE.stopRinging(context);
        }
    }
}
