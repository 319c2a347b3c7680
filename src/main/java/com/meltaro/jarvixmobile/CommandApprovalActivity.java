/*
 * A short-lived activity that queues an approve or reject decision for a command. It then brings
 * MainActivity to the front, and MainActivity drains the queue when it resumes.
 */
package com.meltaro.jarvixmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Pair;
import kotlin.text.StringsKt;

public final class CommandApprovalActivity extends Activity {
    /**
     * Static and concurrent, so the entries (commandId, approve flag) outlive this activity until
     * MainActivity polls them.
     */
    public static final ConcurrentLinkedQueue<Pair> pendingApprovals = new ConcurrentLinkedQueue<>();

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String commandId = this.getIntent().getStringExtra("commandId");
        if (commandId == null) {
            commandId = "";
        }
        final boolean approve = this.getIntent().getBooleanExtra("approve", false);
        // A blank ID queues nothing and does not relaunch MainActivity.
        if (!StringsKt.isBlank(commandId)) {
            CommandApprovalActivity.pendingApprovals.add(new Pair(commandId, approve));
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new
            // one.
            this.startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        this.finish();
        // Zero animations make the close invisible.
        this.overridePendingTransition(0, 0);
    }
}
