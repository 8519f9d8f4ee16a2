package ashy.earl.common.app;

import ashy.earl.common.task2.MessageLoop;

import d.u.c.a_2;
import d.u.d.q;

/**
 * Builds the message loop named "file" for App's fileLoop2 value.
 */
final class FileLoopFactory extends q<MessageLoop> implements a_2<MessageLoop> {

    public static final FileLoopFactory INSTANCE = new FileLoopFactory();

    FileLoopFactory() {
        super(0);
    }

    @Override
    public final MessageLoop a() {
        return MessageLoop.create("file");
    }
}
