package ashy.earl.common.app;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DebugFlagFactory extends Lambda implements Function0 {

    public static final DebugFlagFactory INSTANCE = new DebugFlagFactory();

    DebugFlagFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        return isDebuggable();
    }

    /**
     * Bit value 2 is ApplicationInfo.FLAG_DEBUGGABLE; App's context must be set first.
     */
    public final boolean isDebuggable() {
        return (App.getContext(App.INSTANCE).getApplicationInfo().flags & 2) != 0;
    }
}
