/*
 * Reads the package name from App's context for App's lazy package-name value; calling it before
 * App.setContext throws.
 */
package ashy.earl.common.app;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PackageNameFactory extends Lambda<String> implements Function0<String> {

    public static final PackageNameFactory INSTANCE = new PackageNameFactory();

    PackageNameFactory() {
        super(0);
    }

    @Override
    public final String invoke() {
        return App.getContext(App.INSTANCE).getPackageName();
    }
}
