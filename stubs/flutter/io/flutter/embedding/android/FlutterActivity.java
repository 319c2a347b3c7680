// Stand-in for Flutter's FlutterActivity (the engine is not served): onCreate makes an engine,
// calls configureFlutterEngine, attaches ActivityAware plugins and forwards permission and
// activity results to their binding.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private ActivityPluginBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        binding = new ActivityPluginBinding(this);
        for (FlutterPlugin plugin : flutterEngine.getPlugins().added) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(binding);
            }
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /**
     * Empty in this stub, whereas Flutter's FlutterActivity registers the generated plugins on the
     * engine in this method.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        binding.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        binding.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        for (FlutterPlugin plugin : flutterEngine.getPlugins().added) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        flutterEngine.destroy();
        super.onDestroy();
    }
}
