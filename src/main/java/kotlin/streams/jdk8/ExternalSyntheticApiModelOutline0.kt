/*
 * Forwards a permission request to the fragment's own requestPermissions, passing the permissions
 * and request code unchanged.
 */
package kotlin.streams.jdk8

import com.hjq.permissions.PermissionFragment

object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun requestPermissions(fragment: PermissionFragment, permissions: Array<String>, requestCode: Int) {
        fragment.requestPermissions(permissions, requestCode)
    }
}
