/*
 * Returns the app's own version name from the package manager and throws if the package has no
 * version name.
 */
package com.dorsazo.data

import ashy.earl.common.app.App

internal object VersionNameSupplier : () -> String {
    override fun invoke(): String {
        val packageName = App.getPackageName()
        val packageInfo = App.getAppContext().packageManager!!.getPackageInfo(packageName, 0)!!
        return packageInfo.versionName!!
    }
}
