package com.dorsazo.net;

import d.q;
import d.u.c.l;
import d.u.d.n;
import d.u.d.w;

/**
 * Bound to a LegacyNetCore. Invoking it with an int forwards that value to the listener through
 * dispatchChange.
 */
final class BasicInfoChanged extends n implements l {
    BasicInfoChanged(LegacyNetCore netCore) {
        super(1, netCore);
    }

    @Override
    public final String m() {
        return "changed(I)V";
    }

    @Override
    public final String j() {
        return "changed";
    }

    @Override
    public final d.x.c_2 k() {
        return w.b(LegacyNetCore.class);
    }

    @Override
    public Object e(Object obj) {
        // The argument must be a Number, and its int value is the update id.
        notifyChanged(((Number) obj).intValue());
        return q.a;
    }

    public final void notifyChanged(int what) {
        LegacyNetCore.dispatchChange((LegacyNetCore) this.b, what);
    }
}
