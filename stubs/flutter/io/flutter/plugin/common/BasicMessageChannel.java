// Stand-in for Flutter's BasicMessageChannel (the engine is not served): only its Reply type.
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    public interface Reply<T> {
        void reply(T reply);
    }
}
