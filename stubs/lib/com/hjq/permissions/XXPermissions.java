/*
 * Stand-in for the XXPermissions library's entry point (no registry here serves the library):
 * written from MainActivity's calls. It asks Android for the permissions that are not granted yet
 * through PermissionFragment and reports the answer. See README, "Stand-ins".
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {
    private final Activity mActivity;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        mPermissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted(new ArrayList<>(mPermissions), true);
        } else {
            PermissionFragment.request(mActivity, missing, mPermissions, callback);
        }
    }

    /** Opens this app's page in the system settings, where the user can grant the permissions. */
    public static void startPermissionActivity(Context context, List<String> permissions) {
        // The permissions argument is ignored, so this always opens the app's details page,
        // whereas XXPermissions picks the settings page that suits the permissions asked.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
