/*
 * Stand-in for the XXPermissions library's callback (no registry here serves the library): written
 * from MainActivity's use of it. See README, "Stand-ins".
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** Some or all of the asked permissions are granted; all is true when none was denied. */
    void onGranted(List<String> permissions, boolean all);

    /** Some permissions were denied; never is true when one of them was denied for good. */
    void onDenied(List<String> permissions, boolean never);
}
