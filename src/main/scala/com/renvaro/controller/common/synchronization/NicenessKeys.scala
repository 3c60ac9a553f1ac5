/*
 * Holds configuration key paths under one shared prefix, one per kind of read and one for writes,
 * naming their niceness settings; only the synchronization package can see them.
 */
package com.renvaro.controller.common.synchronization

object NicenessKeys {
  private final val basePath = "com.renvaro.controller.common.synchronization.nicenesses."
  private[synchronization] final val InitialRead = basePath + "InitialRead"
  private[synchronization] final val SingleRead = basePath + "SingleRead"
  private[synchronization] final val EventParameterRead = basePath + "EventParameterRead"
  private[synchronization] final val MinFrequencyPollRead =  basePath + "MinFrequencyPollRead"
  private[synchronization] final val MaxFrequencyPollRead = basePath + "MaxFrequencyPollRead"
  private[synchronization] final val Write = basePath + "Write"
}
