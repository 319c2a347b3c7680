/*
 * Groups one-line calls into newer Android APIs as stateless static methods. These cover package
 * query flags, ImageReader.Builder setup, fence waiting, SurfaceControl visibility, handwriting
 * and back callbacks.
 */
package app.platform.compat;

import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class SdkCompatHelper {
    public static PackageManager.PackageInfoFlags getPackageInfoFlags() {
        // With GET_PERMISSIONS, the returned package info also lists the package's requested
        // permissions.
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }

    public static PackageManager.ResolveInfoFlags getResolveInfoFlags() {
        // Zero requests no extra resolve flags.
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static ImageReader.Builder createImageReaderBuilder(final int width, final int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void doNothing() {}

    public static void awaitFence(final SyncFence fence) {
        // Blocks the calling thread with no timeout until the fence signals.
        fence.awaitForever();
    }

    public static void limitMaxImages(final ImageReader.Builder builder) {
        // Caps the reader at 7 images acquired at once; acquiring more throws until one is closed.
        builder.setMaxImages(7);
    }

    public static void showSurface(final SurfaceControl.Builder surfaceBuilder) {
        surfaceBuilder.setHidden(false);
    }

    public static void disableAutoHandwriting(final View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(final OnBackInvokedDispatcher dispatcher, final OnBackInvokedCallback callback) {
        // Registered at default priority, so callbacks registered at a higher priority are invoked
        // first.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void setPrivateImageFormat(final ImageReader.Builder builder) {
        // PRIVATE leaves the buffer layout opaque to the app, so the images suit GPU or other
        // platform consumers rather than CPU pixel reads.
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setUsageFlags(final ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
