/*
 * An accessibility service that ignores all events. It publishes itself in a static field while
 * connected and records a history entry when it connects.
 */
package com.meltaro.jarvixmobile;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import app.channel.CommandStore;

public final class JarvixAutomationService extends AccessibilityService {
    /**
     * Volatile, so the write made on connect is visible to other threads that read it.
     */
    public static volatile JarvixAutomationService instance;

    @Override
    public final void onDestroy() {
        // Clears the field only if it still refers to this instance, so a newer connected instance
        // is not erased.
        if (JarvixAutomationService.instance == this) {
            JarvixAutomationService.instance = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onAccessibilityEvent(final AccessibilityEvent event) {
    }

    @Override
    public final void onInterrupt() {
    }

    @Override
    public final void onServiceConnected() {
        JarvixAutomationService.instance = this;
        CommandStore.appendCommandHistory(this, "automation_service", "success", "Automatic app launching enabled", "", "");
    }
}
