package com.renvaro.controller.utils.concurrent

/** Pauses execution of main thread indefinitely allowing for all others to finish.
  * Useful for demos and examples. Use it as last statement instead of Thread.sleep(Long.MaxValue).
  */
object WaitIndefinitely {
  private[this] val monitor = new Object

  @annotation.tailrec
  private[this] def waiting(): Nothing = {
    try {
      // The loop absorbs spurious wakeups.
      while(true) monitor.wait()
    } catch {
      // The interrupt is swallowed and the wait resumes. Tail recursion adds no stack.
      case e: InterruptedException ⇒
    }
    waiting()
  }

  /** Blocks the calling thread forever; interruptions are ignored */
  def apply(): Nothing = {
    // wait requires holding the monitor's lock.
    monitor.synchronized{
      waiting()
    }
  }

}
