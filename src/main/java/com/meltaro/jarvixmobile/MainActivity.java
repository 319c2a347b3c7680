package com.meltaro.jarvixmobile;

import E.a_2;

import android.content.Intent;
import android.os.Build;

import app.channel.PairingProtocol;

import g0.d_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import y0.b_2;

public final class MainActivity extends d_2 {
    public static final int DEFAULT_CODE = 0;
    public final ExecutorService executor;

    public MainActivity() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    public final void startListenerService() {
        final Intent serviceIntent = new Intent(this, (Class) CommandListenerService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            a_2.q(this, serviceIntent);
        } else {
            this.startService(serviceIntent);
        }
    }

    @Override
    public final void onDestroy() {
        this.executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        while (true) {
            final b_2 keyValuePair = (b_2) CommandApprovalActivity.pendingApprovals.poll();
            if (keyValuePair == null) {
                break;
            }
            // Reading the field makes sure the receiver class is initialised.
            int flagsNone = CommandApprovalReceiver.FLAGS_NONE;
            PairingProtocol.resolveApproval(this, (String) keyValuePair.e, (boolean) keyValuePair.f);
        }
    }
}
