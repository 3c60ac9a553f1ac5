/*
 * Actor that keeps the current NTP and manual network settings as parameters of its behavior,
 * answers queries for them and applies changes to the system. On start it loads the NTP state from
 * config, or the default if none is found, plus the initial network state. Each change message
 * builds a new state, applies it only if it differs from the held one, and rebinds the behavior to
 * it. The NTP reachability check runs as a future whose result is piped back to the requester.
 */
package com.valsavel.bpc.settings

import java.io.IOException

import akka.actor.ActorRef
import akka.actor.Actor
import akka.actor.Props
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.net.NetworkUtils
import com.valsavel.bpc.settings.RemoteSettings._

final class RemoteSettingsActor extends Actor with AkkaLogging {

  /**
   * Runs before any message is handled, so the empty receive is replaced before it can drop
   * anything.
   */
  override def preStart(): Unit = {
    val ntpOpt = NtpConfig.getStateFromConfig(logger)
    context.become(running(ntpOpt.getOrElse(NtpState.default),
      NetworkSettings.getInitialState(logger)))
  }

  override def receive: Receive = Map.empty

  private[this] def running(ntp: NtpState, manualNetworkState: ManualNetworkState): Receive = {

    // Applies a changed NTP state and switches to it; unchanged states are skipped
    def setActorState(newState: NtpState): Unit = {
      if(ntp == newState) {
        logger.info(s"skip config update for $newState")
      } else {
        NtpConfig.applyState(newState)(logger)
        context.become(running(newState, manualNetworkState))
      }
    }

    // Applies a changed network state and switches to it; unchanged states are skipped
    def setNetworkState(newState: ManualNetworkState): Unit = {
      if(newState != manualNetworkState) {
        NetworkSettings.applyState(newState, logger)
        context.become(running(ntp, newState))
      } else {
        logger.info(s"skip config update for $newState")
      }
    }

    locally {
      case RequestNtpServerName       => sender ! ntp.ntpServer
      // The reply comes back later as a ResponseNTPServerOnline, not within this message.
      case RequestNTPServerOnline     => testNTPServer(ntp.ntpServer.ntpServerName, sender)
      case RequestAutoTime            => sender ! ntp.autoTime

      // NTP-setting
      case newState: RemoteSettings.NtpServer   => setActorState(ntp.copy(ntpServer = newState))
      case newState: AutoTime         => setActorState(ntp.copy(autoTime = newState))
      // Sets the clock directly and leaves the held NTP state as it is.
      case newState: ManualTime       => ManualTime.setSystemTime(newState.time, logger)

      // Network-setting
      case RemoteSettings.RequestBasicNetworkStats => sender ! NetworkSettings.getBasicNetworkStats(logger)
      case RequestDhcpSetting => sender ! manualNetworkState.dhcpState
      case newState: DhcpSetting => setNetworkState(manualNetworkState.copy(dhcpState = newState))
      case newState: ExtendedNetworkStats =>
        val newManualState = ManualNetworkState(manualNetworkState.dhcpState, newState)
        setNetworkState(newManualState)
      // Read stats that differ from the held ones are applied and kept as the new state before
      // being sent back.
      case RequestExtendedNetworkStats =>
        val newExtendedStats = NetworkSettings.getExtendedNetworkState(logger)
        setNetworkState(manualNetworkState.copy(extendedNetworkStats = newExtendedStats))
        sender ! newExtendedStats

      case msg => logger.warn(s"Received unexpected message ${msg}")
    }
  }

  private[this] def testNTPServer(server: String, sender: ActorRef): Unit = {

    // The sender is passed in because the future completes after this message is done, when the
    // actor's sender may have changed.
    implicit val ec = context.system.dispatchers.lookup(DispatcherKeys.IODispatcher)
    import akka.pattern.pipe

    scala.concurrent.Future {
      NetworkUtils.ntpCheck(server)
    }.map {
      ResponseNTPServerOnline(_)
    }.recover {
      // Only an IOException becomes a false reply; any other failure reaches the sender as a
      // Status.Failure through pipeTo.
      case ex:IOException =>
        logger.error("Unable to query NTP server.",ex)
        ResponseNTPServerOnline(false)
    }.pipeTo(sender)
  }

}

object RemoteSettingsActor {
  /**
   * The actor's own messages are also processed on the IO dispatcher.
   */
  val props = Props[RemoteSettingsActor].withDispatcher(DispatcherKeys.IODispatcher)
}
