package com.renvaro.controller.utils.concurrent

import java.util.concurrent.Executor

/**
 * Tasks run synchronously, and their exceptions propagate to the caller of execute.
 */
object SameThreadExecutor extends Executor {
  /** Executes runnable in current thread
    *
    * @param command Command to execute
    */
  override def execute(command: Runnable): Unit = command.run()
}
