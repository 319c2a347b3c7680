/*
 * Runnable that starts an activity from the automation service only if the supplied condition
 * returns true at run time. Any failure is recorded in command history through the command
 * listener service.
 */
package app.channel;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.functions.Function0;

import com.meltaro.jarvixmobile.CommandListenerService;
import com.meltaro.jarvixmobile.JarvixAutomationService;

public final class LaunchTask implements Runnable {
    public final Function0 condition;
    public final JarvixAutomationService service;
    public final Intent intent;
    public final CommandListenerService commandService;

    public LaunchTask(Function0 condition, JarvixAutomationService service, Intent intent, CommandListenerService commandService) {
        this.condition = condition;
        this.service = service;
        this.intent = intent;
        this.commandService = commandService;
    }

    @Override
    public final void run() {
        Function0 condition = this.condition;
        Context context = this.service;
        Intent intent = this.intent;
        try {
            // The condition is evaluated when the task runs, so a LaunchCheck reflects pairing and
            // approval state at that moment. A null or non-Boolean result throws here and is
            // logged as a launch failure.
            if ((Boolean) condition.invoke()) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            CommandStore.appendCommandHistory(this.commandService, "automatic_launch", "error", "Automatic launch failed: " + e.getMessage(), "", "");
        }
    }
}
