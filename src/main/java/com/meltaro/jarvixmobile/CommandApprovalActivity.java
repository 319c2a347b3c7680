package com.meltaro.jarvixmobile;

import M0.c_2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ConcurrentLinkedQueue;

import y0.b_2;

public final class CommandApprovalActivity extends Activity {
    public static final ConcurrentLinkedQueue<b_2> pendingApprovals = new ConcurrentLinkedQueue<>();

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String commandId = this.getIntent().getStringExtra("commandId");
        if (commandId == null) {
            commandId = "";
        }
        final boolean approve = this.getIntent().getBooleanExtra("approve", false);
        if (!c_2.Y(commandId)) {
            CommandApprovalActivity.pendingApprovals.add(new b_2(commandId, approve));
            // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
            this.startActivity(new Intent(this, (Class) MainActivity.class).addFlags(603979776));
        }
        this.finish();
        this.overridePendingTransition(0, 0);
    }
}
