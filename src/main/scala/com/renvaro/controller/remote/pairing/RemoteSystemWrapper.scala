package com.renvaro.controller.remote.pairing

import akka.actor.{ActorSystem, Props}
import akka.util.Timeout
import scala.concurrent.duration._

class RemoteSystemWrapper(system: ActorSystem, pairingSystemAddress: String) {

  private val config = system.settings.config
  /**
   * Read once at construction, and a missing key throws. Only whole seconds are kept, so "1500ms"
   * truncates to a 1 s timeout.
   */
  private val pairingTimeout: Timeout = config.getDuration(RemoteSystemWrapper.TimeoutKey, SECONDS).seconds
  /**
   * Read as a bare number with no unit conversion, and passed unchanged to PairingActor.
   */
  private val retryDelay = config.getLong(RemoteSystemWrapper.RetryDelayKey)

  /**
   * Creates the Props of a [[PairingActor]] that pairs with a
   * remote actor with the given remote path
   * 创建一个pairingactor 连接本地器和远程器
   * @param actorPath path of remote actor to pair with
   * @param maxRetriesOpt an optional maximum number of retries
   *                   可选执行次数
   * @return Props of the [[PairingActor]]
   */
  def pairingProps(actorPath: String, maxRetriesOpt: Option[Int]): Props = {
    PairingActor.props(pairingSystemAddress + "/" + actorPath, retryDelay, maxRetriesOpt)(pairingTimeout)
  }
}

object RemoteSystemWrapper {

  private val PairingKey = "com.renvaro.controller.remote.pairing"

  /**
   * Default setting: Timeout for how long an actor waits for the remote system to propagate the actor reference
   * again in reply to the original propagation, in seconds
   */
  private val TimeoutKey: String = PairingKey + ".timeout"
  /**
   * Default setting: How long to wait after a failed propagation of a message until trying again
   */
  private val RetryDelayKey: String = PairingKey + ".retryDelay"

}
