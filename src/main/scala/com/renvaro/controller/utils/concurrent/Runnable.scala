package com.renvaro.controller.utils.concurrent

object Runnable {

  /**
   * This implicit conversion lets a Unit block stand where a Runnable is expected. The block runs
   * on each run(), not at conversion.
   */
  implicit class RunnableFromUnit(action: ⇒ Unit) extends Runnable {
    override def run(): Unit = action
  }

  /** Creates a new Runnable from provided action
    *
    * @param action Code block to execute in run() method
    * @return Runnable object
    */
  def apply(action: ⇒ Unit): Runnable = new Runnable {
    override def run(): Unit = action
  }
}
