/*
 * Describes a sub system and derives its node path under a parent path from an index, which
 * defaults to the next value of a shared counter.
 */
package com.renvaro.controller.common.informationmodel.device

import java.util.concurrent.atomic.AtomicInteger

import com.renvaro.controller.common.informationmodel.constants.device.SubSystemElements
import org.joda.time.Duration
import com.renvaro.controller.common.informationmodel.structure.{Path, ChildReference}

//TODO: Maybe rename stateVarPath to healthStatusvarPath or something similar??
case class SubSystemInfo(name: String,
                         stateVarPath: Option[Path],
                         description: String = "",
                         subSystemsPath: Path = Path.empty,
                         index: Int = SubSystemInfo.index.getAndIncrement(),
                         operationTimeBetweenMaintenance: Option[Duration] = None,
                         operationCyclesBetweenMaintenance: Option[Int] = None)  {
  /**
   * Index 3 yields a child named SubSystemElementBaseName followed by 3, appended to
   * subSystemsPath.
   */
  def path = subSystemsPath / ChildReference(SubSystemElements.SubSystemElementBaseName + index)
}

/**
 * Default indices start at 1 and rise by one each time a sub system is built without an index,
 * atomically across threads.
 */
object SubSystemInfo {
  // Source of the default index for newly created sub systems
  val index = new AtomicInteger(1)
}
