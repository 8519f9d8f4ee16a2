/*
 * Reads the app's own integer version code from the package manager each time it is invoked;
 * ClientInfo uses it as a lazy initializer.
 */
package com.dorsazo.data

import ashy.earl.common.app.App

internal object VersionCodeSupplier : () -> Int {
    override fun invoke(): Int = getVersionCode()

    private fun getVersionCode(): Int {
        val packageName = App.getPackageName()
        val packageInfo = App.getAppContext().packageManager!!.getPackageInfo(packageName, 0)!!
        return packageInfo.versionCode
    }
}
