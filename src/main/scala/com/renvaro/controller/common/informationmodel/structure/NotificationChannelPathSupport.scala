/*
 * Derives the fixed paths of the notification channels from one root path that the mixing class
 * supplies: pending counts, the visual alarm's command and state, and the audible alarm's enabled
 * flag, command, state and timer. Every value is a lazy val, so it is built on first use, after
 * the implementing class has set notificationsPath, rather than during trait initialisation, when
 * that path could still be unset.
 */
package com.renvaro.controller.common.informationmodel.structure

trait NotificationChannelPathSupport {
  import com.renvaro.controller.common.informationmodel.constants.ChannelElements._
  import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.{ CmdElement, StateElement, EnabledElement, TimerFunctionElement, PVElement, SPElement }
  import com.renvaro.controller.common.informationmodel.constants.NotificationElements._

  /**
   * Abstract root under which every channel path here is built.
   */
  def notificationsPath: Path
  /**
   * Left uncanonicalized; each path built from it is canonicalized once, at the end.
   */
  protected[this] lazy val ChannelsPath = notificationsPath / ChannelsElement

  protected[this] lazy val PendingNotificationsPath = (notificationsPath / PendingCountElement).canonicalized

  protected[this] lazy val VisualPendingNotificationsPath = (ChannelsPath / VisualAlarmElement / PendingCountElement).canonicalized
  protected[this] lazy val VisualAlarmCommandPath = (ChannelsPath / VisualAlarmElement / CmdElement).canonicalized
  protected[this] lazy val VisualAlarmStatePath = (ChannelsPath / VisualAlarmElement / StateElement).canonicalized

  protected[this] lazy val AudibleAlarmEnabledPath = (ChannelsPath / AudibleAlarmElement / EnabledElement).canonicalized
  protected[this] lazy val AudibleAlarmCommandPath = (ChannelsPath / AudibleAlarmElement / CmdElement).canonicalized
  protected[this] lazy val AudibleAlarmStatePath = (ChannelsPath / AudibleAlarmElement / StateElement).canonicalized
  /**
   * The timer paths sit one level deeper, under the audible alarm's timer function element.
   */
  protected[this] lazy val AudibleAlarmTimerStatePath = (ChannelsPath / AudibleAlarmElement / TimerFunctionElement / StateElement).canonicalized
  protected[this] lazy val AudibleAlarmTimerPvPath = (ChannelsPath / AudibleAlarmElement / TimerFunctionElement / PVElement).canonicalized
  protected[this] lazy val AudibleAlarmTimerSpPath = (ChannelsPath / AudibleAlarmElement / TimerFunctionElement / SPElement).canonicalized
}
