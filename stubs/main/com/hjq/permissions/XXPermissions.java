/*
 * Stand-in for the XXPermissions library (com.github.getActivity:XXPermissions), which is not served:
 * checks and requests runtime permissions with the platform's own calls.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class XXPermissions {
    private final Context _context;
    private final LinkedHashSet<String> _permissions = new LinkedHashSet<>();

    private XXPermissions(Context context) {
        _context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... permissions) {
        _permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public XXPermissions permission(String[]... groups) {
        for (String[] group : groups) {
            permission(group);
        }
        return this;
    }

    public void request(OnPermissionCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> request(callback));
            return;
        }
        List<String> denied = Refused(_permissions);
        if (denied.isEmpty()) {
            callback.onGranted(new ArrayList<>(_permissions), true);
            return;
        }
        if (!(_context instanceof ComponentActivity)) {
            Report(callback, denied, false);
            return;
        }
        ComponentActivity activity = (ComponentActivity) _context;
        ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register("XXPermissions#" + UUID.randomUUID(),
                new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    List<String> refused = Refused(denied);
                    if (refused.isEmpty()) {
                        callback.onGranted(new ArrayList<>(_permissions), true);
                        return;
                    }
                    boolean never = false;
                    for (String permission : refused) {
                        never |= !activity.shouldShowRequestPermissionRationale(permission);
                    }
                    Report(callback, refused, never);
                });
        launcher[0].launch(denied.toArray(new String[0]));
    }

    private List<String> Refused(Iterable<String> permissions) {
        List<String> refused = new ArrayList<>();
        for (String permission : permissions) {
            if (_context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                refused.add(permission);
            }
        }
        return refused;
    }

    private void Report(OnPermissionCallback callback, List<String> refused, boolean never) {
        List<String> granted = new ArrayList<>(_permissions);
        granted.removeAll(refused);
        if (!granted.isEmpty()) {
            callback.onGranted(granted, false);
        }
        callback.onDenied(refused, never);
    }

    /**
     * The permissions argument is ignored here, so this always opens the app's details settings
     * page, while the library may pick a settings page suited to the given permissions.
     */
    public static void startPermissionActivity(Context context, List<String> permissions) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
