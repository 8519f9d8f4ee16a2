package ashy.earl.common.app;

import d.u.c.a_2;
import d.u.d.q;

final class DebugFlagFactory extends q implements a_2 {

    public static final DebugFlagFactory INSTANCE = new DebugFlagFactory();

    DebugFlagFactory() {
        super(0);
    }

    @Override
    public Object a() {
        return isDebuggable();
    }

    /**
     * Bit value 2 is ApplicationInfo.FLAG_DEBUGGABLE; App's context must be set first.
     */
    public final boolean isDebuggable() {
        return (App.getContext(App.INSTANCE).getApplicationInfo().flags & 2) != 0;
    }
}
