/*
 * Starts system information synchronization for an AI module or a CPU module. Both start file
 * system, MMC and CPU usage tasks, and the CPU module also starts network interface sampling and
 * memory usage.
 */
package com.valsavel.controller.common.systeminformation

import akka.actor.{ActorRef, ActorSystem}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.utils.logging.Logger

object SystemInformation {
  /**
   * MmcInformation.synchronize only schedules a Future, so it does not delay the start of CPU
   * usage sampling.
   */
  def startSynchronizingAiModule(actorSystem: ActorSystem, informationModelRoot: ActorRef, aiModulePath: Path)(implicit logger: Logger) = {
    FileSystemInformation.synchronizeAI(actorSystem, informationModelRoot, aiModulePath)
    MmcInformation.synchronize(actorSystem, informationModelRoot, aiModulePath)
    CpuUsage.startCpuUsageSampling(actorSystem, informationModelRoot, aiModulePath)
  }

  /**
   * Apart from the file system variant, this repeats the AI module steps and then adds network
   * interface and memory synchronization.
   */
  def startSynchronizingCpuModule(actorSystem: ActorSystem, informationModelRoot: ActorRef, aiModulePath: Path)(implicit logger: Logger) = {
    FileSystemInformation.synchronizeCpu(actorSystem, informationModelRoot, aiModulePath)
    MmcInformation.synchronize(actorSystem, informationModelRoot, aiModulePath)
    CpuUsage.startCpuUsageSampling(actorSystem, informationModelRoot, aiModulePath)
    NetworkInterfaceUsage.startInterfaceUsageSampling(actorSystem, informationModelRoot, aiModulePath)
    MemoryUsage.synchronizeMemoryUsage(actorSystem, informationModelRoot, aiModulePath)
  }
}
