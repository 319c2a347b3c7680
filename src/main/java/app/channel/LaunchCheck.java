package app.channel;

import kotlin.jvm.functions.Function0;

import com.meltaro.jarvixmobile.CommandListenerService;

/**
 * Launch predicate: true only when the device is paired for this phone and message and approval is
 * not required.
 */
public final class LaunchCheck implements Function0 {
    public final CommandListenerService service;
    public final String phone;
    public final String message;
    public final int mode;

    public LaunchCheck(CommandListenerService service, String phone, String message, int mode) {
        this.mode = mode;
        this.service = service;
        this.phone = phone;
        this.message = message;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        boolean allowed = false;
        String message = this.message;
        String phone = this.phone;
        CommandListenerService service = this.service;
        switch (mode) {
            case 0:
                // Pairing alone is not enough; when approval is required the result is false.
                if (CommandStore.isDevicePaired(service, phone, message) && !CommandStore.isApprovalRequired(service)) {
                    allowed = true;
                }
                return allowed;
            default:
                if (CommandStore.isDevicePaired(service, phone, message) && !CommandStore.isApprovalRequired(service)) {
                    allowed = true;
                }
                return allowed;
        }
    }
}
