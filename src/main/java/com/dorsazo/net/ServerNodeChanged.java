package com.dorsazo.net;

import d.q;
import d.u.c.l;
import d.u.d.n;
import d.u.d.w;

/**
 * Bound to a LegacyNetCore. The int it receives is forwarded as an update id through
 * dispatchChange.
 */
final class ServerNodeChanged extends n implements l {
    ServerNodeChanged(LegacyNetCore netCore) {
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
        // A non-Number argument fails with ClassCastException before any update.
        notifyChanged(((Number) obj).intValue());
        return q.a;
    }

    public final void notifyChanged(int what) {
        LegacyNetCore.dispatchChange((LegacyNetCore) this.b, what);
    }
}
