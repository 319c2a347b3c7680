package app.platform.compat;

import M.Q_2;

import android.app.Activity;
import android.content.Context;

import h.o_2;

import java.util.HashSet;

import r0.f_2;
import r0.i_2;

public final class PermissionPlugin implements n0.a_2, o0.a_2 {
    public i_2 methodChannel;
    public PermissionHandler permissionHandler;
    public o_2 activityBinding;

    @Override
    public final void b(o_2 activityPluginBinding) {
        d(activityPluginBinding);
    }

    @Override
    public final void c() {
        final PermissionHandler nullableHandler = this.permissionHandler;
        if (nullableHandler != null) {
            nullableHandler.activity = null;
        }
        if (this.activityBinding != null) {
            final o_2 nullablebinding = this.activityBinding;
            ((HashSet) nullablebinding.c).remove(this.permissionHandler);
            final o_2 nullablebinding2 = this.activityBinding;
            ((HashSet) nullablebinding2.b).remove(this.permissionHandler);
        }
        this.activityBinding = null;
    }

    @Override
    public final void d(o_2 binding) {
        Activity activity = (Activity) binding.a_3;
        PermissionHandler nullableHandler = this.permissionHandler;
        if (nullableHandler != null) {
            nullableHandler.activity = activity;
        }
        this.activityBinding = binding;
        final o_2 nullablebinding = this.activityBinding;
        ((HashSet) nullablebinding.c).add(this.permissionHandler);
        final o_2 nullablebinding2 = this.activityBinding;
        ((HashSet) nullablebinding2.b).add(this.permissionHandler);
    }

    @Override
    public final void e() {
        c();
    }

    @Override
    public final void f(final Q_2 flutterPluginBinding) {
        final Context applicationContext = (Context) flutterPluginBinding.f;
        this.permissionHandler = new PermissionHandler(applicationContext);
        final f_2 messenger = (f_2) flutterPluginBinding.g;
        this.methodChannel = new i_2(messenger, "flutter.baseflow.com/permissions/methods");
        this.methodChannel.b(new Q_2(applicationContext, new F.a_2(13), this.permissionHandler, new F.a_2(14)));
    }

    @Override
    public final void m(final Q_2 binding) {
        this.methodChannel.b(null);
        this.methodChannel = null;
    }
}
