// Stand-in for the Flutter engine (not served): no Dart runs. Its Dart executor is a plain
// messenger that method channels loop back through, and its plugins are attached at once.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public final class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger() {};
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        this.plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor));
    }

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public static final class Plugins {
        public final List<FlutterPlugin> added = new ArrayList<>();
        private final FlutterPlugin.FlutterPluginBinding binding;

        Plugins(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        /**
         * Unlike Flutter, which skips a plugin whose class is already added, this stub adds and
         * attaches duplicates too.
         */
        public void add(FlutterPlugin plugin) {
            added.add(plugin);
            plugin.onAttachedToEngine(binding);
        }

        void removeAll() {
            for (FlutterPlugin plugin : added) {
                plugin.onDetachedFromEngine(binding);
            }
            added.clear();
        }
    }

    public void destroy() {
        plugins.removeAll();
    }
}
