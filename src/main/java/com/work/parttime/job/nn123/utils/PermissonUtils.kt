/*
 * Storage permission gate. Once a listener is attached, initPermisson reports onSuccess when both
 * storage permissions are held and onDialog otherwise; requestPermission then asks the system for
 * them.
 */
package com.work.parttime.job.nn123.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

class PermissonUtils {
    interface PermissionListen {
        fun onSuccess()
        fun onDialog()
    }

    companion object {
        fun with(): PermissonUtils {
            return PermissonUtils()
        }
    }

    private val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private var permissionListen: PermissionListen? = null
    private var activity: Activity? = null

    /**
     * Set this before initPermisson; with no listener, the check reports nothing.
     */
    fun setPermissionsListen(permissionListen: PermissionListen?): PermissonUtils {
        this.permissionListen = permissionListen
        return this
    }

    /**
     * All granted: onSuccess. Otherwise the listener shows its dialog, which calls requestPermission.
     */
    fun initPermisson(activity: Activity): PermissonUtils {
        this.activity = activity
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            permissionListen?.onSuccess()
        } else {
            permissionListen?.onDialog()
        }
        return this
    }

    fun requestPermission() {
        // Requires initPermisson first, since that call supplies the activity. The result comes
        // back to that activity with request code 101.
        ActivityCompat.requestPermissions(activity!!, permissions, 101)
    }
}
