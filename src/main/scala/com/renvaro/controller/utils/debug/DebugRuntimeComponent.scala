package com.renvaro.controller
package utils
package debug

import com.renvaro.controller.utils.logging.{Logger, Logging, LoggingComponent}

/**
 * Provides a simple trait for debug functions. This is especially used to see how much time the execution of a function uses.
 */
trait RuntimeDebugComponent {

  /* A simple trait for debug functions. This is especially used to see how much time the execution of a function uses.*/
  trait RuntimeDebugger extends Logging {

    /**
     * Simply returns the current time, print/log the difference of the times to understand, how long the execution of the function took.
     * @return current time in ms
     */
    protected def realTime(): Long = System.nanoTime/1000000

    /**
     * Returns the current thread time in ms, print/log the difference of the times to understand, how long the execution of the function took.
     * Override this with the appropriate code to meassere current thread time in ms.
     * @return current thread time in ms
     */
    protected def threadTime(): Long

    /**
     * When false, the second threadTime reading is skipped and only the total appears in the log.
     */
    def logThreadRuntime:Boolean

    /**
     * Executes a function and logs the execution time of this function.
     * Example: executeAndAnalyse("My function")(myFunction())
     *      logs: "Runtime analysis for My function: total 3000 ms, on current thread 700 ms"
     * @param functionName The function name to print.
     * @param function The function to be executed.
     * @tparam T The return type.
     * @return The same return type as the function parameters.
     */
    def executeAndAnalyse[T](functionName:String)(function: ⇒ T): T = {

      // With debug off the function runs untimed and neither clock is read. Either way it is
      // evaluated exactly once.
      if (logger.isDebugEnabled){

        // Integer division truncates to whole milliseconds, so very short runs report 0 ms.
        val startReal = realTime()
        val startThread = threadTime()
        val result = function
        val runtimeReal = realTime() - startReal
        val threadMessage = if (logThreadRuntime){
          val runtimeThread = threadTime() - startThread
          s", on current thread $runtimeThread ms"
        } else ""

        logger.debug(s"Runtime analysis for $functionName: total $runtimeReal ms$threadMessage")
        result

      } else {
        function
      }

    }

  }

  protected def createRuntimeDebugger( loggerName:String ) : RuntimeDebugger
  protected val runtimeDebugger : RuntimeDebugger

}

/**
 * Provides a default implementation for the RuntimeDebugger component.
 */
trait DefaultRuntimeDebugComponent extends RuntimeDebugComponent{
  // The self-type requires a LoggingComponent to be mixed in, which supplies loggerFactory.
  this:LoggingComponent ⇒

  protected def createRuntimeDebugger( loggerName:String ) : RuntimeDebugger = new DefaultRuntimeDebugger(loggerName)

  class DefaultRuntimeDebugger( loggerName:String ) extends RuntimeDebugger {

    /**
     * Lazy, so loggerFactory is first called when logging happens rather than while the component
     * is still being built.
     */
    lazy val logger: Logger = loggerFactory(loggerName)

    //refine the function by providing an implementation for threadTime.
    protected def threadTime(): Long = 0

    /**
     * threadTime always returns 0 here, so thread runtime logging stays off.
     */
    val logThreadRuntime = false
  }

}
