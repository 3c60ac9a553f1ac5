/*
 * Tracks pending-notification counts, one per notification channel plus a total, and mirrors them
 * into the information model by sending Write messages to informationModelRoot. After
 * AllUnitModelsReady it browses the channels path, and the reply marks as used only the channels
 * whose path element is a child there. InitializeNotificationCount seeds the counts, then each new
 * or acknowledged notification moves them by one.
 */
package com.renvaro.controller.common.informationmodel.events.notification

import akka.actor._

import com.renvaro.controller.utils.akka.NameWithSequenceNumberSupport
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, ValueType}

import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.AllUnitModelsReady
import com.renvaro.controller.common.informationmodel.constants.{NotificationElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.structure.NotificationChannelPathSupport
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel
import com.renvaro.controller.utils.logging.Logger

class NotificationChannelActor(informationModelRoot: ActorRef, val notificationsPath: Path, logger: Logger)
  extends Actor with NotificationChannelPathSupport {
  import com.renvaro.controller.common.informationmodel.events.notification.NotificationChannelActor._
  import NotificationChannel.Cmd
  import context._

  /**
   * Builds one ChannelInformation per entry of pathElementByChannel, each rooted at that channel's
   * element below ChannelsPath.
   */
  private[this] val channels = NotificationChannel.Type.pathElementByChannel.map {
    case (channel, pathElement) =>
      channel -> new ChannelInformation(ChannelsPath / pathElement)
  }

  private class ChannelInformation(path: Path) {
    private[this] val CmdPath = (path / FunctionSubElements.CmdElement).canonicalized
    private[this] val PendingCountPath = (path / NotificationElements.PendingCountElement).canonicalized

    /**
     * A channel starts unused at zero, so nothing is written for it until the browse reply marks
     * it used; counts still accumulate meanwhile.
     */
    private[this] var _isUsed = false
    private[this] var _pendingCount = 0

    /**
     * The `+=` calls in the actor expand to this setter, so every count change checks the command
     * against the previous count.
     */
    def pendingCount_=(count: Int): Unit = {
      val oldPendingCount = _pendingCount
      _pendingCount = count
      processPendingNotifications(oldPendingCount)
    }
    def pendingCount = _pendingCount

    /**
     * Passes the current count as the old one, so marking a channel used with 3 pending writes 3
     * and Start, and with 0 writes 0 and Stop.
     */
    def isUsed_=(used: Boolean): Unit = {
      _isUsed = used
      processPendingNotifications(_pendingCount)
    }
    def isUsed: Boolean = _isUsed

    // Writes the pending count; sends Stop when nothing is pending, Start when the count did not decrease
    private[this] def processPendingNotifications(oldCount: Int): Unit = {
      if (!isUsed) return
      write(PendingCountPath, _pendingCount)
      val command: Option[Cmd.Symbol] = if (_pendingCount <= 0) {
        Some(Cmd.Stop)
      } else if (_pendingCount >= oldCount) {
        Some(Cmd.Start)
      } else {
        None
      }
      command.foreach(x => write(CmdPath, x)(Cmd.ValueType))
    }
  }

  /**
   * Kept apart from the channel counts, not summed from them.
   */
  private[this] var totalPendingCount = 0

  def receive: Receive = {
    case AllUnitModelsReady(_) =>
      informationModelRoot ! AddressedV2(ChannelsPath, SessionData.defaultSystem, Browse)

    case BrowseResponse(ChannelsPath, info: DomainInfo) =>
      val children = info.children
      channels.foreach {
        case (channel, info) =>
          info.isUsed = children.contains(NotificationChannel.Type.pathElementByChannel(channel))
      }

    // Adds to the current counts rather than replacing them; a channel missing from the map keeps
    // its count and only an error is logged.
    case InitializeNotificationCount(allCount, channelCount) =>
      totalPendingCount += allCount
      channels.foreach {
        case (channel, info) =>
          channelCount.get(channel) match {
            case Some(count) => info.pendingCount += count
            case None => logger.error(s"There is no initial pending count for channel ${channel.name}")
          }
      }

      write(PendingNotificationsPath, totalPendingCount)

    case AcknowledgedNotificationForChannel(channels) => updatePendingCountForEachChannel(channels, -1)

    case NewNotificationForChannel(channels) => updatePendingCountForEachChannel(channels, +1)
  }

  private def write[T: ValueType](path: CanonicalPath, value: T): Unit = {
    val data = SessionData.defaultSystem
    informationModelRoot ! AddressedV2(path, data, Write(VariableValue(value)))
  }

  /**
   * Each listed channel moves by increment, but the total moves by increment only once, however
   * many channels the notification belongs to.
   */
  private def updatePendingCountForEachChannel(channelSet: Set[NotificationChannel.Type.Symbol], increment: Int): Unit = {
    channels.foreach { case (channel, info) => if (channelSet.contains(channel)) info.pendingCount += increment }
    totalPendingCount += increment
    write(PendingNotificationsPath, totalPendingCount)
  }
}

object NotificationChannelActor extends NameWithSequenceNumberSupport {
  case class NewNotificationForChannel(channels: Set[NotificationChannel.Type.Symbol])

  case class AcknowledgedNotificationForChannel(channels: Set[NotificationChannel.Type.Symbol])

  case class InitializeNotificationCount(pendingCount: Int, channelPendingCount: Map[NotificationChannel.Type.Symbol, Int])

  def props(informationModelRoot: ActorRef, notificationsPath: Path, logger: Logger): Props =
    Props(new NotificationChannelActor(informationModelRoot, notificationsPath, logger))
}
