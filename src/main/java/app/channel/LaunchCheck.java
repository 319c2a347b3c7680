/*
 * Zero-argument Kotlin function that, each time it is invoked, asks CommandStore whether the
 * desktop id is paired at the host and whether approval is required, and returns a Boolean. The
 * state is read fresh on every call, not at construction.
 */
package app.channel;

import kotlin.jvm.functions.Function0;

import com.meltaro.jarvixmobile.CommandListenerService;

/**
 * Launch predicate: true only when the desktop is paired at this host and approval is not
 * required.
 */
public final class LaunchCheck implements Function0 {
    public final CommandListenerService service;
    public final String desktopId;
    public final String host;
    public final int mode;

    public LaunchCheck(CommandListenerService service, String desktopId, String host, int mode) {
        this.mode = mode;
        this.service = service;
        this.desktopId = desktopId;
        this.host = host;
    }

    /**
     * The approval check runs only when the pairing check passes, because && short-circuits.
     */
    @Override
    public final Object invoke() {
        int mode = this.mode;
        boolean allowed = false;
        String host = this.host;
        String desktopId = this.desktopId;
        CommandListenerService service = this.service;
        // Both branches run the same test, so the value of mode does not change the result.
        switch (mode) {
            case 0:
                if (CommandStore.isDevicePaired(service, desktopId, host) && !CommandStore.isApprovalRequired(service)) {
                    allowed = true;
                }
                return allowed;
            default:
                if (CommandStore.isDevicePaired(service, desktopId, host) && !CommandStore.isApprovalRequired(service)) {
                    allowed = true;
                }
                return allowed;
        }
    }
}
