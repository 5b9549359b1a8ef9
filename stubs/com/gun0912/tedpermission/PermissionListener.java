// Stand-in for the TedPermission library's PermissionListener (2.x is not served): the two
// callbacks that TedPermission.check() calls.
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
