/*
 * Holds package-private synchronization messages: one requests starting a sync actor from a bus
 * root, actor props and device infos; another reports an initialized bus root.
 */
package com.renvaro.controller.common.synchronization

import akka.actor.Props
import com.renvaro.controller.common.informationmodel.internalmodel.events.DeviceInfo
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}

private[synchronization] object InternalApi {
  case class StartSyncActor(busRoot: Path, busActorProps: Props, deviceInfos: Set[DeviceInfo])
  case class InternalBusInitialized(busRootPath: CanonicalPath)
}
