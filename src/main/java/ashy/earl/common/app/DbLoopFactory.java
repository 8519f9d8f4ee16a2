/*
 * Supplies App's db MessageLoop: invoke creates a new loop named "db", and App wraps INSTANCE in a
 * lazy value read by getDbLoop2.
 */
package ashy.earl.common.app;

import ashy.earl.common.task2.MessageLoop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DbLoopFactory extends Lambda<MessageLoop> implements Function0<MessageLoop> {

    public static final DbLoopFactory INSTANCE = new DbLoopFactory();

    DbLoopFactory() {
        super(0);
    }

    @Override
    public final MessageLoop invoke() {
        return MessageLoop.create("db");
    }
}
