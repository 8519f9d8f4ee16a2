package com.dorsazo.net;

import d.q;
import d.u.c.l;
import d.u.d.n;
import d.u.d.w;

/**
 * Same shape as the other change callbacks; its int argument reaches the listener through
 * dispatchChange.
 */
final class TokenChanged extends n implements l {
    TokenChanged(LegacyNetCore netCore) {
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
        notifyChanged(((Number) obj).intValue());
        return q.a;
    }

    public final void notifyChanged(int what) {
        LegacyNetCore.dispatchChange((LegacyNetCore) this.b, what);
    }
}
