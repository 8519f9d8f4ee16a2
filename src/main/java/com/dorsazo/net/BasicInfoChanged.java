/*
 * A bound Kotlin function reference that LegacyNetCore posts to the main loop, together with
 * update flags, when the server reports new basic info. Invoking it hands the int to
 * LegacyNetCore.dispatchChange on the bound core.
 */
package com.dorsazo.net;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

final class BasicInfoChanged extends FunctionReference implements Function1 {
    BasicInfoChanged(LegacyNetCore netCore) {
        super(1, netCore);
    }

    @Override
    public final String getSignature() {
        // Reflection metadata only: the name, JVM signature and owner describe a changed(int)
        // method on LegacyNetCore.
        return "changed(I)V";
    }

    @Override
    public final String getName() {
        return "changed";
    }

    @Override
    public final KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(LegacyNetCore.class);
    }

    @Override
    public Object invoke(Object obj) {
        // The argument arrives boxed, so any Number is narrowed to int, and Unit is returned
        // because Function1 must return a value.
        notifyChanged(((Number) obj).intValue());
        return Unit.INSTANCE;
    }

    public final void notifyChanged(int what) {
        LegacyNetCore.dispatchChange((LegacyNetCore) this.receiver, what);
    }
}
