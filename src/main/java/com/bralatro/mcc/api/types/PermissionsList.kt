/*
 * A string HashSet whose overrides defer to the parent, and which can export its elements as a
 * JSONArray.
 */
package com.bralatro.mcc.api.types

import java.util.HashSet

import org.json.JSONArray

class PermissionsList : HashSet<String>() {

    override fun contains(element: String): Boolean {
        return super.contains(element)
    }

    override val size: Int
        get() = super.size

    override fun remove(element: String): Boolean {
        return super.remove(element)
    }

    @Synchronized
    fun toJsonArray(): JSONArray {
        val permissions = JSONArray()
        // Array order follows HashSet iteration order, not insertion order.
        for (p in this) {
            permissions.put(p)
        }
        return permissions
    }
}
