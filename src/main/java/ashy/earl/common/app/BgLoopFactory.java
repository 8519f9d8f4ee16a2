/*
 * Supplies App's bg MessageLoop: invoke creates a new loop named "bg", and App wraps INSTANCE in a
 * lazy value read by getBgLoop2.
 */
package ashy.earl.common.app;

import ashy.earl.common.task2.MessageLoop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BgLoopFactory extends Lambda<MessageLoop> implements Function0<MessageLoop> {

    public static final BgLoopFactory INSTANCE = new BgLoopFactory();

    BgLoopFactory() {
        super(0);
    }

    @Override
    public final MessageLoop invoke() {
        return MessageLoop.create("bg");
    }
}
