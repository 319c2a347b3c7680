/*
 * Runnable that hands a stored result map to a Flutter MethodChannel.Result by calling success on
 * it, so that SyncTask can post it through runOnUiThread.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class ResultDelivery implements Runnable {
    public final int kind;

    public final MethodChannel.Result callback;
    public final Object result;
    public ResultDelivery(MethodChannel.Result callback, Map result, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.result = result;
    }

    @Override public final void run() {
        int kind = this.kind;
        Object result = this.result;
        MethodChannel.Result callback = this.callback;
        // Both kind values reach the same success call, so kind does not change what the caller
        // receives.
        switch (kind) {
            case 0: {
                callback.success(result);
                return;
            }
            default: {
                callback.success(result);
                return;
            }
        }
    }
}
