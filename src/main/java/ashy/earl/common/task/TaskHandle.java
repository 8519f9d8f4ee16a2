/*
 * Empty LoopTask subclass that every TaskBase extends.
 */
package ashy.earl.common.task;

import ashy.earl.common.task2.LoopTask;

public abstract class TaskHandle extends LoopTask {
    
}
