/*
 * Assembles a one-line JSON string that describes the device, OS release, app package, version, UI
 * language, time zone and screen size. Each value is read fresh from the platform on every call,
 * and ClientInfo uses this object as the initializer of a lazy property.
 */
package com.dorsazo.data

import android.content.Context
import android.os.Build
import android.view.WindowManager
import ashy.earl.common.app.App
import java.util.Locale
import java.util.TimeZone

internal object ApiJsonSupplier : () -> String {
    override fun invoke(): String {
        val packageName = App.getPackageName()
        val packageInfo = App.getAppContext().packageManager!!.getPackageInfo(packageName, 0)!!
        val lang = Locale.getDefault().language + "-" + Locale.getDefault().country
        // Only simplified and traditional Chinese are told apart; every other locale, including
        // zh-HK or a locale with an empty country, reports en.
        val language = when (lang) {
            "zh-CN" -> "zh-Hans"
            "zh-TW" -> "zh-Hant"
            else -> "en"
        }

        // The screen value comes from the default display's width and height, joined with an x.
        val display = App.getAppContext().getSystemService(Context.WINDOW_SERVICE)
            .let { it as WindowManager }
            .let { it.defaultDisplay }

        // version_code is emitted as a bare number while every other value is a quoted string, and
        // the package name appears under both boundleid and bundle_id.
        return """{"utype":"${Build.MANUFACTURER},${Build.DEVICE}", "dos":"Android OS", "dosv":"${Build.VERSION.RELEASE}", "model":"${Build.MODEL}", "boundleid":"$packageName", "bundle_id":"$packageName", "version":"${packageInfo.versionName}", "version_code":${packageInfo.versionCode}, "language":"$language", "tmzone":"${TimeZone.getDefault().id}", "screen":"${display.width}x${display.height}" }"""
    }
}
