/*
 * Reports whether the app's ApplicationInfo has FLAG_DEBUGGABLE set; App wraps INSTANCE in a lazy
 * value, and invoke returns the result boxed as a Boolean.
 */
package ashy.earl.common.app;

import android.content.pm.ApplicationInfo;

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
     * App's context must be set first.
     */
    public final boolean isDebuggable() {
        // A nonzero result of the AND means the flag bit is set; this throws if App's context is
        // not yet set.
        return (App.getContext(App.INSTANCE).getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
