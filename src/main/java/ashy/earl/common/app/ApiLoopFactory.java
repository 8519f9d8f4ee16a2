/*
 * Supplies App's api MessageLoop: invoke creates a new loop named "api", and App passes INSTANCE
 * to kotlin's lazy so it is built only when first needed.
 */
package ashy.earl.common.app;

import ashy.earl.common.task2.MessageLoop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ApiLoopFactory extends Lambda<MessageLoop> implements Function0<MessageLoop> {

    public static final ApiLoopFactory INSTANCE = new ApiLoopFactory();

    ApiLoopFactory() {
        super(0);
    }

    @Override
    public final MessageLoop invoke() {
        return MessageLoop.create("api");
    }
}
