/*
 * Resolves a command approval from a broadcast. The APPROVE_CALL action approves, any other action
 * rejects, and an intent without a commandId is ignored.
 */
package com.meltaro.jarvixmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.channel.PairingProtocol;

public final class CommandApprovalReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String commandId = intent.getStringExtra("commandId");
        if (commandId == null) {
            return;
        }
        PairingProtocol.resolveApproval(context, commandId, "com.meltaro.jarvixmobile.APPROVE_CALL".equals(intent.getAction()));
    }
}
