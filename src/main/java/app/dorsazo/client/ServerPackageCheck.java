/*
 * Lazily evaluated test of whether the current process belongs to the server itself. Both the app
 * package name and the process name must equal SERVICE_PKG, and ServerClient caches the boxed
 * result.
 */
package app.dorsazo.client;

import ashy.earl.common.app.App;
import ashy.earl.common.packages.CommonUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ServerPackageCheck extends Lambda implements Function0 {

    public static final ServerPackageCheck INSTANCE;

    ServerPackageCheck() {
        super(0);
    }

    @Override
    public Object invoke() {
        return this.isServerPackage();
    }

    public final boolean isServerPackage() {
        return Intrinsics.areEqual(App.getPackageName(), ServerClient.SERVICE_PKG) && Intrinsics.areEqual(CommonUtils.getProcessName(), ServerClient.SERVICE_PKG);
    }

    static {
        INSTANCE = new ServerPackageCheck();
    }
}
