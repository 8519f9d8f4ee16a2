package ashy.earl.common.app;

import d.u.c.a_2;
import d.u.d.q;

final class PackageNameFactory extends q<String> implements a_2<String> {

    public static final PackageNameFactory INSTANCE = new PackageNameFactory();

    PackageNameFactory() {
        super(0);
    }

    /**
     * Reads the package name from App's context, so setContext must run first.
     */
    @Override
    public final String a() {
        return App.getContext(App.INSTANCE).getPackageName();
    }
}
