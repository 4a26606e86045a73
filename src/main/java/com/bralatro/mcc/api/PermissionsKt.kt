/*
 * Top-level permission helpers that Java reaches as static methods of PermissionsKt. The removal
 * functions filter arrays of manifest permission strings. The check functions query grant state
 * through BralatroTools.checkSelfPermission with AppContext.context rather than a passed Context.
 */
@file:JvmName("PermissionsKt")

package com.bralatro.mcc.api

import android.content.pm.PackageManager
import com.bralatro.mcc.api.tools.BralatroTools

/**
 * Works on a copy, so the receiver is unchanged; each given permission removes only its first
 * matching string, and a permission not in the array is ignored.
 */
fun Array<String>.removePermissions(vararg permissions: BralatroPermission): Array<String> {
    val currentPermissions = this.toMutableList()
    permissions.forEach { permissionToRemove ->
        currentPermissions.remove(permissionToRemove.permission)
    }
    return currentPermissions.toTypedArray()
}

/**
 * Returns the same array instance when the read-storage string is absent, and otherwise a new
 * array without its first occurrence.
 */
fun Array<String>.removeReadStoragePermission(): Array<String> {
    val readStoragePermission = BralatroPermission.READ_EXTERNAL_STORAGE.permission
    return if (this.contains(readStoragePermission)) {
        return this.removePermissions(BralatroPermission.READ_EXTERNAL_STORAGE)
    } else {
        this
    }
}

/**
 * Java sees these top-level functions as PermissionsKt static methods. Unlike the companion
 * versions, they check through BralatroTools.checkSelfPermission and do not log.
 */
fun BralatroPermission.hasPermission(): Boolean {
    return BralatroTools.checkSelfPermission(AppContext.context, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Returns false at the first denied entry without logging; an empty array returns true.
 */
fun Array<BralatroPermission>.hasPermissions(): Boolean {
    for (permission in this) {
        if (BralatroTools.checkSelfPermission(AppContext.context, permission.permission) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}

val IntArray.hasPermissions: Boolean
    get() {
        for (result in this) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                BralatroTools.log("Permissions", "Permission denied: $result")
                return false
            }
        }
        BralatroTools.log("Permissions", "All checked permissions granted")
        return true
    }

/**
 * Unlike the companion property, this maps each entry's permission string rather than its name.
 */
val Array<BralatroPermission>.asStringArray: Array<String>
    get() {
        val permissionsArray = arrayListOf<String>()
        this.forEach { permissionsArray.add(it.permission) }
        return permissionsArray.toTypedArray()
    }
