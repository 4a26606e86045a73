/*
 * Pairs each constant with a full permission string, read through the permission property when the
 * string form is needed.
 */
package com.bralatro.mcc.api

enum class BralatroPermission(val permission: String) {
    READ_LOGS("android.permission.READ_LOGS"),
    ACCESS_COARSE_LOCATION("android.permission.ACCESS_COARSE_LOCATION"),
    ACCESS_FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION"),
    READ_PHONE_STATE("android.permission.READ_PHONE_STATE"),
    SEND_SMS("android.permission.SEND_SMS"),
    READ_SMS("android.permission.READ_SMS"),
    RECEIVE_SMS("android.permission.RECEIVE_SMS"),
    READ_EXTERNAL_STORAGE("android.permission.READ_EXTERNAL_STORAGE"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    FOREGROUND_SERVICE("android.permission.FOREGROUND_SERVICE"),
    /**
     * The constant name differs from its string, which is REQUEST_INSTALL_PACKAGES.
     */
    INSTALL_APK("android.permission.REQUEST_INSTALL_PACKAGES"),
    /**
     * This is the only entry whose string lies outside the android.permission prefix.
     */
    BIND_GET_INSTALL_REFERRER_SERVICE("com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE")
}
