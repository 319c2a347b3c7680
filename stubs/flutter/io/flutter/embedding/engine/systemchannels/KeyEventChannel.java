// Stand-in for Flutter's KeyEventChannel (the engine is not served): only its response handler.
package io.flutter.embedding.engine.systemchannels;

public final class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
