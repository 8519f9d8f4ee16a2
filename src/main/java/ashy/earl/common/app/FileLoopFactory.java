/*
 * Supplies App's file MessageLoop: invoke creates a new loop named "file", and App wraps INSTANCE
 * in a lazy value read by getFileLoop2.
 */
package ashy.earl.common.app;

import ashy.earl.common.task2.MessageLoop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FileLoopFactory extends Lambda<MessageLoop> implements Function0<MessageLoop> {

    public static final FileLoopFactory INSTANCE = new FileLoopFactory();

    FileLoopFactory() {
        super(0);
    }

    @Override
    public final MessageLoop invoke() {
        return MessageLoop.create("file");
    }
}
