// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served). There is no Dart
// side: a messenger only keys the method channels registered on it (see MethodChannel).
package io.flutter.plugin.common;

/**
 * Unlike Flutter's, this messenger declares no send or setMessageHandler methods.
 */
public interface BinaryMessenger {
}
