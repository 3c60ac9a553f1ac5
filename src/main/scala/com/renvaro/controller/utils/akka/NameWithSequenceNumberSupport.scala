/*
 * Builds names from the runtime simple class name and a per-instance counter, giving Foo@0, then
 * Foo@1, and so on.
 */
package com.renvaro.controller.utils.akka

import java.util.concurrent.atomic.AtomicInteger

trait NameWithSequenceNumberSupport {
  self =>

  private[this] val sequenceNumber = new AtomicInteger(0)

  def nextName(): String = {
    // A Scala object's class name ends in $, so init drops it and object Foo yields Foo@0.
    val className = self.getClass.getSimpleName
    (if (className.endsWith("$")) className.init else className) + "@" + sequenceNumber.getAndIncrement()
  }
}
