/*
 * Bridges the information model and one remote notification bar peer. On start it registers a
 * session listener, binds four audible-alarm variables and registers an AI scheme navigation
 * listener. Each of these sources turns a change into a message, sent to itself or arriving from
 * the AI scheme listener, which comReceive passes on to the peer. Requests coming from the peer go
 * to the information model root, or to the subscription actor recorded once Subscribed arrives.
 * Acknowledgements are checked against the user info held in currentUserInfo, and postStop undoes
 * the registrations and cancels the subscription.
 */
package com.renvaro.controller.common.informationmodel.events.notification

import akka.actor.{ ActorRef, Props }
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.auth.authentication.{ LocalSessionManagementComponent, SessionChangeListener }
import com.renvaro.controller.common.informationmodel.binding.{ BoundVariable, InboundVariablesActorWithLifeCycle }
import com.renvaro.controller.common.informationmodel.events.notification.AiSchemeNavigationBlockSupport.{ AiSchemeNavigationChangedListener, AiSchemeNavigationState }
import com.renvaro.controller.common.informationmodel.events.subscription.Update
import com.renvaro.controller.common.informationmodel.events.{ Events, Priority }
import com.renvaro.controller.common.informationmodel.messages.{ AddressedV2, DefaultSessionData, Write }
import com.renvaro.controller.common.informationmodel.structure.{ NotificationChannelPathSupport, Path }
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel
import com.renvaro.controller.common.informationmodel.variables.{ ValueType, VariableValue }
import com.renvaro.controller.utils.akka._
import com.renvaro.controller.utils.types.ProperSerializable
import org.joda.time.Duration

object NotificationBarCommunicationActor {
  /**
   * Used by the RequestFullUpdate branch before any Subscribed reply has arrived; the exception
   * leaves receive, so the actor's supervisor decides what happens next.
   */
  private def failOnMissingSubscriptionActor() =
    throw new IllegalStateException("No subscription actor available!")

  def props(informationModelRoot: ActorRef, localSessionManagementComponent: LocalSessionManagementComponent,
            notificationsPath: Path, remotePeer: ActorRef, aiSchemeNavigationBlockSupport: AiSchemeNavigationBlockSupport): Props =
    Props(new NotificationBarCommunicationActor(informationModelRoot, localSessionManagementComponent,
      notificationsPath, remotePeer, aiSchemeNavigationBlockSupport))

  /**
   * Messages the listener callbacks send to self, so that their effects run inside receive rather
   * than in the callback.
   */
  sealed trait Message extends ProperSerializable
  object Message extends Serializable {
    final case class AudibleAlarmState(enabled: Boolean, state: NotificationChannel.State.Symbol,
                                       timerPv: Duration, timerSp: Duration) extends Message
    final case class UsermanagementInfo(loggedInSubjectId: SubjectId, subjectMayAcknowledgePrio: Map[Priority.Symbol, Boolean]) extends Message
  }
}
/**
  * Relays messages between the information model and a single remote notification bar peer.
  */
class NotificationBarCommunicationActor(val informationModelRoot: ActorRef, localSessionManagementComponent: LocalSessionManagementComponent,
                                        val notificationsPath: Path, remotePeer: ActorRef,
                                        aiSchemeNavigationBlockSupport: AiSchemeNavigationBlockSupport)
  extends InboundVariablesActorWithLifeCycle
  with NotificationChannelPathSupport
  with AkkaLogging {
  import NotificationBarCommunicationActor.{ Message, failOnMissingSubscriptionActor }

  /**
   * The same flag is also passed explicitly to initializeBindings in preStart.
   */
  override val includeOwnChanges = true

  /**
   * Each variable is bound to one of the audible alarm paths from NotificationChannelPathSupport
   * and typed by its ValueType.
   */
  private[this] object BoundVar {
    val audibleAlarmEnabled = BoundVariable[Boolean](AudibleAlarmEnabledPath)(ValueType.BooleanValueType)
    val audibleAlarmState = BoundVariable[NotificationChannel.State.Symbol](AudibleAlarmStatePath)(NotificationChannel.State.ValueType)
    val audibleAlarmTimerSp = BoundVariable[Duration](AudibleAlarmTimerSpPath)(ValueType.DurationValueType)
    val audibleAlarmTimerPv = BoundVariable[Duration](AudibleAlarmTimerPvPath)(ValueType.DurationValueType)
  }
  /**
   * These are the variables registered for binding; onBoundVariablesChanged reads all four of them
   * whenever any one of them changes.
   */
  override protected val initialBoundVariables: Seq[BoundVariable[_]] =
    Seq(BoundVar.audibleAlarmEnabled, BoundVar.audibleAlarmState, BoundVar.audibleAlarmTimerPv, BoundVar.audibleAlarmTimerSp)

  /**
   * Sends a snapshot of all four values at once, so the peer always gets the complete alarm state
   * and not a single changed field.
   */
  override protected def onBoundVariablesChanged() = {
    import BoundVar._
    import Message.AudibleAlarmState
    self ! AudibleAlarmState(value(audibleAlarmEnabled), value(audibleAlarmState), value(audibleAlarmTimerPv), value(audibleAlarmTimerSp))
  }

  import localSessionManagementComponent.Session
  /**
   * For each session change, a Map is built over every priority in Priority.all, filled straight
   * into a Map via breakOut. For example, with three priorities the map has three entries. The
   * permissions come from the current permission profile at callback time, not from the session
   * object.
   */
  private[this] val sessionListener = SessionChangeListener[Session] { session =>
    import Message.UsermanagementInfo
    self ! UsermanagementInfo(session.subject.subjectId,
      Priority.all.map { priority =>
        priority -> localSessionManagementComponent.currentPermissionProfile.subjectMayAcknowledge(priority)
      }(scala.collection.breakOut))
  }

  /**
   * Empty until a Subscribed reply arrives; it then holds that reply's sender.
   */
  private[this] var subscriptionActorOpt = Option.empty[ActorRef]

  private[this] val aiSchemeNavigationChangedListener = AiSchemeNavigationChangedListener(self)

  /**
   * postStop unregisters these in the reverse order.
   */
  override def preStart() = {
    localSessionManagementComponent.registerSessionChangeListener(sessionListener)
    initializeBindings(includeOwnChanges)
    aiSchemeNavigationBlockSupport.registerAiSchemeNavigationChangedListener(aiSchemeNavigationChangedListener)
  }

  override def postStop() = {
    aiSchemeNavigationBlockSupport.unregisterAiSchemeNavigationChangedListener(aiSchemeNavigationChangedListener)
    localSessionManagementComponent.unregisterSessionChangeListener(sessionListener)
    subscriptionActorOpt.foreach(_ ! com.renvaro.controller.common.informationmodel.events.subscription.Message.CancelSubscription)
    super.postStop()
  }

  /**
   * Bound-variable updates are matched first; everything else falls through to comReceive. This
   * works because receive is first called only after the constructor has set comReceive.
   */
  override def receive: Receive = receiveBoundVariable orElse comReceive

  private[this] val comReceive: Receive = {
    // Arrives from the listener registered in preStart.
    case AiSchemeNavigationState(enabled) => // publish ai scheme navigation changes
      remotePeer ! NotificationBarMessage.AiSchemeNavigation(enabled)
    case fromNotificationBar: FromNotificationBar => fromNotificationBar match {

      case NotificationBarMessage.Subscribe(subscriptionTopic) =>
        informationModelRoot ! com.renvaro.controller.common.informationmodel.events.subscription.Message.Subscribe(subscriptionTopic)

      // The permission is looked up by the priority of the event being acknowledged.
      case NotificationBarMessage.AcknowledgingAnEvent(acknowledgementEvent) =>
        // only forward acks from authorized users
        if (currentUserInfo.subjectMayAcknowledgePrio(acknowledgementEvent.acknowledgedEvent.priority)) {
          informationModelRoot ! acknowledgementEvent
        } else {
          // wrong permissions => send an immediate update to the acknowledging user
          context.system.eventStream.publish(UnauthorizedAckBroadcast(acknowledgementEvent.acknowledgedEvent.priority))
          // The unauthorized priority is also broadcast on the event stream. The Changed update is
          // built from the two event versions carried by the ack itself, so the model is not
          // queried.
          remotePeer ! NotificationBarMessage.SubscriptionUpdate(
            Update.Incremental.Changed(
              acknowledgementEvent.upToDateAcknowledgedEvent, acknowledgementEvent.acknowledgedEvent)
          )
        }

      case NotificationBarMessage.RequestFullUpdate =>
        // This branch fails if no Subscribed reply has arrived yet.
        subscriptionActorOpt.fold(failOnMissingSubscriptionActor())(_ ! com.renvaro.controller.common.informationmodel.events.subscription.Message.RequestFullUpdate)

      case NotificationBarMessage.RequestSuspendAudibleAlarm =>
        // The suspend command carries the logged-in subject as its session data; a separate event
        // recording the suspension follows.
        informationModelRoot !<- AddressedV2(AudibleAlarmCommandPath, DefaultSessionData(currentUserInfo.loggedInSubjectId),
          Write(VariableValue(NotificationChannel.Cmd.Suspend)(NotificationChannel.Cmd.ValueType)))
        informationModelRoot ! Events.audibleNotificationsSuspended()

    }

    case Message.AudibleAlarmState(enabled, state, timerPv, timerSp) =>
      remotePeer ! NotificationBarMessage.AudibleAlarmState(enabled, state, timerPv, timerSp)

    // Stored for later acknowledgement checks, then forwarded to the peer.
    case msg @ Message.UsermanagementInfo(loggedInUser, subjectMayAckPrio) =>
      currentUserInfo = msg
      remotePeer ! NotificationBarMessage.UserManagementInfo(loggedInUser, subjectMayAckPrio)

    // The sender of Subscribed becomes the target for full-update requests and for cancellation in
    // postStop.
    case com.renvaro.controller.common.informationmodel.events.subscription.Message.Subscribed(fullUpdate) =>
      subscriptionActorOpt = Some(sender())
      remotePeer ! NotificationBarMessage.Subscribed(fullUpdate)

    // Any other subscription update is wrapped and forwarded.
    case update: Update =>
      // all other updates
      remotePeer ! NotificationBarMessage.SubscriptionUpdate(update)

    // Passed through to the peer unchanged.
    case msg: NotificationBarMessage.ContextMappings =>
      remotePeer ! msg

    // Logged and otherwise dropped.
    case anythingElse =>
      logger.warn(s"Unexpected local message: $anythingElse")
  }

  /**
   * Set only by UsermanagementInfo; it stays null until the first session callback has been
   * handled.
   */
  private[this] var currentUserInfo: Message.UsermanagementInfo = _
}
