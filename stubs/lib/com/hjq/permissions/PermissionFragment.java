/*
 * Stand-in for the XXPermissions library's headless fragment (no registry here serves the
 * library): it asks Android for the missing permissions through the app's
 * kotlin.streams.jdk8.ExternalSyntheticApiModelOutline0 and reports what was granted and denied.
 * See README, "Stand-ins".
 */
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import kotlin.streams.jdk8.ExternalSyntheticApiModelOutline0;

public final class PermissionFragment extends Fragment {
    private static final int REQUEST_CODE = 1025;
    private List<String> mMissing;
    private List<String> mAsked;
    private OnPermissionCallback mCallback;

    static void request(Activity activity, List<String> missing, List<String> asked,
                        OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.mMissing = missing;
        fragment.mAsked = asked;
        fragment.mCallback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCallback == null) {
            // Recreated by the system without a caller: nothing to ask for.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return;
        }
        ExternalSyntheticApiModelOutline0.requestPermissions(this, mMissing.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || mCallback == null) {
            return;
        }
        List<String> granted = new ArrayList<>(mAsked);
        granted.removeAll(mMissing);
        List<String> denied = new ArrayList<>();
        boolean never = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
                // Denied with no rationale to show: the system will not ask the user again.
                never |= !getActivity().shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        OnPermissionCallback callback = mCallback;
        mCallback = null;
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.onDenied(denied, never);
        }
    }
}
