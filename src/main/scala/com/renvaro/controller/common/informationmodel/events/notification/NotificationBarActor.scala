/*
 * Drives a notification bar from a subscription to events matching subscriptionTopic, as an Akka
 * FSM that hands a fresh UiModel to updateUI after each change. In Uninitialized it gathers the
 * first full update, the audible alarm state and the user's acknowledge rights, and stashes
 * incrementals and navigation toggles until all three are in. In Subscribed it folds incrementals
 * into the buffered full update and overlays acknowledgements this bar has sent but the server has
 * not yet echoed (pendingLocalChanges). When the buffer drops to one event while more exist, it
 * requests a new full update. On the way it passes PreReloading until the local acks are
 * confirmed, then Reloading until the reply arrives, and it stashes ack presses in both states so
 * they are replayed against the fresh data.
 */
package com.renvaro.controller.common.informationmodel.events.notification

import akka.actor.{ActorRef, FSM, Props, Stash}
import com.renvaro.controller.common.informationmodel.events.subscription.Update.Incremental
import com.renvaro.controller.common.informationmodel.messages.{DefaultSessionData, Write, AddressedV2}
import org.joda.time.{DateTime, Duration}
import com.renvaro.controller.common.informationmodel.events.subscription.{SubscriptionTopic, Update, Message => SpecMessage}
import com.renvaro.controller.common.informationmodel.events._
import scala.concurrent.duration.FiniteDuration
import scala.collection.immutable
import com.renvaro.controller.utils.types.ProperSerializable
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import com.renvaro.controller.utils.akka.{AkkaLogging, RichActorRef}
import com.renvaro.controller.common.informationmodel.auth.{SubjectId, ServiceSubjectId}
import com.renvaro.controller.common.informationmodel.structure.{NotificationChannelPathSupport, Path}
import com.renvaro.controller.common.informationmodel.events.query.{EventFields, EventFieldComparison, GreaterThanOrEquals, AcknowledgementEventQueryCriterion}
import com.renvaro.controller.common.informationmodel.auth.authentication.{SessionChangeListener, LocalSessionManagementComponent}
import com.renvaro.controller.common.informationmodel.variables.VariableValue

object NotificationBarActor {

  /**
   * Uninitialized always holds CollectedInitData, Subscribed and PreReloading hold
   * Data.Subscribed, and Reloading holds Data.Reloading; the state functions below match on data
   * type and depend on this pairing.
   */
  sealed trait State extends ProperSerializable
  object State {
    case object Uninitialized extends State
    case object Subscribed extends State
    case object PreReloading extends State
    case object Reloading extends State
  }

  object Message {

    /**
     * The event is matched by id against the up-to-date buffer, so a stale copy still finds its
     * current version.
     */
    final case class AckButtonPressed(event: Event) extends Message
    case object MuteButtonPressed extends Message
    /**
     * Sent to self by the ack-block timer set in updateAndBlockAckButtonIfRemoteChange.
     */
    case object Unblock extends Message

    final case class AudibleAlarmState(enabled: Boolean,
                                       state: NotificationChannel.State.Symbol,
                                       timerPv: Duration,
                                       timerSp: Duration) extends Message

    /**
     * The map is read with Map.apply, which throws on a missing key, so it must cover every
     * priority that can reach the bar; the session listener builds it from Priority.all.
     */
    final case class UsermanagementInfo(loggedInSubjectId: SubjectId,
                                        subjectMayAcknowledgePrio: Map[Priority.Symbol, Boolean]) extends Message

    final case class NavigationEnabled(enabled: Boolean) extends Message
    /**
     * Order matters: messageByEvent chains these with orElse, so the first mapping defined for an
     * event supplies its text.
     */
    final case class ContextMappings(mappings: immutable.Seq[ContextMapping]) extends Message
  }
  sealed trait Message extends ProperSerializable

  sealed trait Data extends ProperSerializable {
    /**
     * Each state's data can render itself, so handlers call uiModel without knowing the state.
     */
    def uiModel: UiModel
    def contextMappings: UiModel.ContextSpecificMessageByEvent
  }
  object Data {

    /**
     * Shared rendering rule for Subscribed and Reloading: a service subject always gets Gone, and
     * so does an update without a total size or with no events; otherwise f receives the head
     * event, the total count, the mapped alarm state and the mappings.
     */
    private[this] def uiModelBy(upToDateFullUpdate: Update.Full,
                                audibleAlarmEnabled: Boolean,
                                audibleAlarmState: NotificationChannel.State.Symbol,
                                audibleAlarmTimerPv: Duration,
                                audibleAlarmTimerSp: Duration,
                                loggedInSubjectId: SubjectId,
                                contextMappings: UiModel.ContextSpecificMessageByEvent)
                               (f: (Event, Int, UiModel.AudibleAlarmState, UiModel.ContextSpecificMessageByEvent) => UiModel): UiModel = {
      if (loggedInSubjectId.isInstanceOf[ServiceSubjectId]) {
        UiModel.Gone
      } else {
        locally {
          for {
            unacknowledgedEventsAmount <- upToDateFullUpdate.totalSizeOption
            mostSevereEvent            <- upToDateFullUpdate.events.headOption
          } yield {
            // Example: enabled=true with On gives Muteable; enabled=true with Suspended gives
            // SuspendedFor(pv, sp); enabled=false, or any other state, gives NotAvailable.
            val uiAudibleAlarmState: UiModel.AudibleAlarmState = (audibleAlarmEnabled, audibleAlarmState) match {
              case (true, NotificationChannel.State.On) =>
                UiModel.AudibleAlarmState.Muteable
              case (true, NotificationChannel.State.Suspended) =>
                UiModel.AudibleAlarmState.SuspendedFor(audibleAlarmTimerPv, audibleAlarmTimerSp)
              case (false, _) =>
                UiModel.AudibleAlarmState.NotAvailable
              case _ =>
                UiModel.AudibleAlarmState.NotAvailable
            }
            (mostSevereEvent, unacknowledgedEventsAmount, uiAudibleAlarmState, contextMappings)
          }
        }.fold[UiModel](UiModel.Gone)(f.tupled)
      }
    }

    /**
     * The constructor is private, so instances start from empty and grow one field per message
     * through copy.
     */
    final case class CollectedInitData private (fullUpdateAndSubscriptionActorOpt: Option[(Update.Full, ActorRef)],
                                                audibleAlarmStateOpt: Option[Message.AudibleAlarmState],
                                                usermanagementInfoOpt: Option[Message.UsermanagementInfo],
                                                contextMappings: UiModel.ContextSpecificMessageByEvent) extends Data {
      /**
       * Nothing is shown while initialization data is incomplete.
       */
      def uiModel: UiModel = UiModel.Gone

      /**
       * Context mappings are not required, because the default mapping falls back to each event's
       * own message.
       */
      def isComplete: Boolean = fullUpdateAndSubscriptionActorOpt.isDefined && audibleAlarmStateOpt.isDefined &&
        usermanagementInfoOpt.isDefined

      /**
       * Precondition: isComplete; each .get throws otherwise. The result starts with no pending
       * changes, an unblocked ack button and navigation enabled.
       */
      def toSubscribed: Subscribed = {
        val (fullUpdate, subscriptionActor) = fullUpdateAndSubscriptionActorOpt.get
        Subscribed(fullUpdate,
          subscriptionActor,
          audibleAlarmStateOpt.get,
          usermanagementInfoOpt.get.loggedInSubjectId,
          usermanagementInfoOpt.get.subjectMayAcknowledgePrio,
          contextMappings,
          true)
      }
    }
    object CollectedInitData {
      val empty: CollectedInitData = CollectedInitData(None, None, None, _.message)
    }

    /**
     * fullUpdate is the server's buffered view, capped at subscriptionTopic.take events;
     * pendingLocalChanges are acknowledgements sent by this actor and not yet confirmed by an
     * incremental.
     */
    final case class Subscribed(fullUpdate: Update.Full,
                                subscriptionActor: ActorRef,
                                pendingLocalChanges: Seq[Update.Incremental],
                                ackButtonBlocked: Boolean,
                                audibleAlarmEnabled: Boolean,
                                audibleAlarmState: NotificationChannel.State.Symbol,
                                audibleAlarmTimerPv: Duration,
                                audibleAlarmTimerSp: Duration,
                                loggedInSubjectId: SubjectId,
                                subjectMayAcknowledgePrio: Map[Priority.Symbol, Boolean],
                                contextMappings: UiModel.ContextSpecificMessageByEvent,
                                navigationEnabled: Boolean) extends Data {

      /**
       * Computed once per instance, and every copy recomputes it. Only pending changes that
       * fullUpdate.criterion accepts are overlaid, so the bar shows its own acks before the server
       * confirms them.
       */
      val upToDateFullUpdate: Update.Full = {
        fullUpdate.updated(pendingLocalChanges.filter(inc => fullUpdate.criterion(inc.event)))
      }

      /**
       * Throws if the up-to-date update carries no total size; only used once the state holds a
       * subscription reply.
       */
      def totalSize: Int = upToDateFullUpdate.totalSizeOption.get

      override def uiModel: UiModel = {
        uiModelBy(upToDateFullUpdate,
          audibleAlarmEnabled,
          audibleAlarmState,
          audibleAlarmTimerPv,
          audibleAlarmTimerSp,
          loggedInSubjectId,
          contextMappings) { (mostSevereEvent, unacknowledgedEventsAmount, uiAudibleAlarmState, mappings) =>
          // Map.apply throws when the event's priority is missing from the permission map.
          val mayAcknowledge = subjectMayAcknowledgePrio(mostSevereEvent.priority)
          UiModel.Default(mostSevereEvent,
            unacknowledgedEventsAmount,
            ackButtonBlocked,
            mayAcknowledge,
            uiAudibleAlarmState,
            mappings(mostSevereEvent),
            navigationEnabled)
        }
      }

      /**
       * The mappings are copied into Reloading's own field, which is the one it renders and the
       * one updated while reloading.
       */
      def toReloading: Reloading = Reloading(this, contextMappings)

      /**
       * Reconciles one incremental with both the buffer and the pending local acks. When no
       * pending entry matches, the same pendingLocalChanges comes back, and
       * updateAndBlockAckButtonIfRemoteChange relies on that to detect remote changes.
       */
      def updated(inc: Update.Incremental): Subscribed = {
        val (newLocalPendingChanges, newFullUpdate) = inc match {
          // An event that changed but is still unacknowledged drops pending entries about it: ack
          // additions by event id, and Changed entries whose old event equals newEvent. The buffer
          // itself is left as it is.
          case Update.Incremental.Changed(_, newEvent) if newEvent.isUnacknowledged =>
            val newLocalPendingChanges = pendingLocalChanges.filter {
              case Update.Incremental.Added(ev: AcknowledgementEvent) => ev.acknowledgedEvent.id != newEvent.id
              case Update.Incremental.Changed(ev, _) => newEvent != ev
              case _ => true
            }
            // the full update is kept unchanged here
            val newFullUpdate = fullUpdate
            (newLocalPendingChanges, newFullUpdate)

          // A change to an acknowledged event confirms an ack, so pending entries for oldEvent.id
          // are removed and the change is applied to the buffer, which is then cut back to
          // subscriptionTopic.take (100) events.
          case Update.Incremental.Changed(oldEvent, _) =>
            val acknowledgedId = oldEvent.id
            val newLocalPendingChanges = pendingLocalChanges.filter {
              case Update.Incremental.Added(ev: AcknowledgementEvent ) => ev.acknowledgedEvent.id != acknowledgedId
              case Update.Incremental.Changed(ev, _) => ev.id != acknowledgedId
              case _ => true
            }
            val newFullUpdate = fullUpdate.updated(inc).take(subscriptionTopic.take)
            (newLocalPendingChanges, newFullUpdate)

          // Added and any other incremental go straight into the buffer with the same 100-event
          // cap; the pending acks stay as they are.
          case _ =>
            val newLocalPendingChanges = pendingLocalChanges
            val newFullUpdate = fullUpdate.updated(inc).take(subscriptionTopic.take)
            (newLocalPendingChanges, newFullUpdate)
        }
        copy(fullUpdate = newFullUpdate, pendingLocalChanges = newLocalPendingChanges)
      }

      def updated(audibleAlarmState: Message.AudibleAlarmState): Subscribed = {
        copy(audibleAlarmEnabled = audibleAlarmState.enabled,
          audibleAlarmState = audibleAlarmState.state,
          audibleAlarmTimerPv = audibleAlarmState.timerPv,
          audibleAlarmTimerSp = audibleAlarmState.timerSp)
      }

    }
    object Subscribed {

      /**
       * Starting values for a fresh subscription: no pending local acks and an unblocked ack
       * button.
       */
      def apply(fullUpdate: Update.Full,
                subscriptionActor: ActorRef,
                audibleAlarmState: Message.AudibleAlarmState,
                loggedInSubjectId: SubjectId,
                subjectMayAcknowledgePrio: Map[Priority.Symbol, Boolean],
                contextMappings: UiModel.ContextSpecificMessageByEvent,
                navigationEnabled: Boolean): Subscribed = {
        new Subscribed(fullUpdate,
          subscriptionActor,
          Seq.empty,
          false,
          audibleAlarmState.enabled,
          audibleAlarmState.state,
          audibleAlarmState.timerPv,
          audibleAlarmState.timerSp,
          loggedInSubjectId,
          subjectMayAcknowledgePrio,
          contextMappings,
          navigationEnabled)
      }
    }

    /**
     * Renders subscribed.fullUpdate without the pending overlay; gotoReloading only builds this
     * with pendingLocalChanges empty, so both views agree.
     */
    final case class Reloading(subscribed: Subscribed, contextMappings: UiModel.ContextSpecificMessageByEvent) extends Data {
      override def uiModel: UiModel = uiModelBy(subscribed.fullUpdate,
        subscribed.audibleAlarmEnabled,
        subscribed.audibleAlarmState,
        subscribed.audibleAlarmTimerPv,
        subscribed.audibleAlarmTimerSp,
        subscribed.loggedInSubjectId,
        contextMappings) { (mostSevereEvent, unacknowledgedEventsAmount, uiAudibleAlarmState, mappings) =>
        UiModel.Reloading(mostSevereEvent, unacknowledgedEventsAmount, uiAudibleAlarmState, mappings(mostSevereEvent),
          subscribed.navigationEnabled)
      }
    }
  }

  /**
   * The events are filtered to visibility at least General, combined with an acknowledgement
   * criterion, and sorted by the notification ordering. The 100 is also the cap that
   * Subscribed.updated applies after each incremental.
   */
  val subscriptionTopic = SubscriptionTopic(
    (
      EventFieldComparison(EventFields.VisibilityField, GreaterThanOrEquals, EventVisibility.General) &&
        AcknowledgementEventQueryCriterion(false)
      ),
    100,
    true,
    Event.Ordering.ForNotifications
  )

  /**
   * Example: with mappings [a, b] both defined for ev, a's text wins; with neither defined,
   * ev.message is used. The empty Map is defined for no event, so it only seeds the chain.
   */
  private def messageByEvent(mappings: Seq[ContextMapping])(ev: Event): String = {
    mappings.foldLeft[PartialFunction[Event, String]](Map.empty[Event, String])(_ orElse _)
      .lift(ev)
      .getOrElse(ev.message)
  }

  def props(informationModelRoot: ActorRef,
            localSessionManagementComponent: LocalSessionManagementComponent,
            notificationsPath: Path,
            updateUI: UiModel => Unit,
            ackBlockDuration: FiniteDuration,
            aiSchemeNavigationBlockSupport: AiSchemeNavigationBlockSupport): Props = {
    // updateUI is invoked from within the actor's message handling and preStart, so it runs on the
    // actor's dispatcher thread.
    Props(new NotificationBarActor(informationModelRoot, localSessionManagementComponent, notificationsPath,
      updateUI, ackBlockDuration))
  }
}

/**
 * @param updateUI updateUI function that is called whenever the underlying model changes.
 */
final class NotificationBarActor(val informationModelRoot: ActorRef,
                                 localSessionManagementComponent: LocalSessionManagementComponent,
                                 val notificationsPath: Path,
                                 updateUI: UiModel => Unit,
                                 ackBlockDuration: FiniteDuration)
  extends FSM[NotificationBarActor.State, NotificationBarActor.Data]
  with Stash
  with AkkaLogging
  with NotificationChannelPathSupport {

  import NotificationBarActor.{State => _, _}

  /**
   * Child created in preStart; as a child of this actor it is stopped together with it.
   */
  private[this] var boundVarsActor: ActorRef = _

  /**
   * Session changes arrive outside the actor, so they are turned into a message to self, and the
   * map is only read inside the actor's own message handling. The map holds every priority with
   * the current profile's right to acknowledge it.
   */
  private[this] val sessionListener = SessionChangeListener { session: localSessionManagementComponent.Session =>
    self ! Message.UsermanagementInfo(
      session.subject.subjectId,
      Priority.all.map(x => x -> localSessionManagementComponent.currentPermissionProfile.subjectMayAcknowledge(x)).toMap)
  }

  /**
   * The UI is cleared before any data exists. The reply to Subscribe is the SpecMessage.Subscribed
   * whose sender later receives RequestFullUpdate.
   */
  override def preStart() {
    updateUI(UiModel.Gone)
    informationModelRoot ! SpecMessage.Subscribe(subscriptionTopic)
    localSessionManagementComponent.registerSessionChangeListener(sessionListener)
    boundVarsActor = context.actorOf(
      AudibleAlarmBoundsVarActor.props(informationModelRoot, notificationsPath),
      AudibleAlarmBoundsVarActor.nextName)
  }

  /**
   * Removes the listener so the component no longer sends to this stopped actor.
   */
  override def postStop() {
    localSessionManagementComponent.unregisterSessionChangeListener(sessionListener)
    super.postStop()
  }

  startWith(NotificationBarActor.State.Uninitialized, Data.CollectedInitData.empty)

  when(NotificationBarActor.State.Uninitialized) {
    // Inside the actor, Event(...) patterns are the FSM envelope of message and state data, not
    // the domain event type used in the companion.
    case Event(subscribed: SpecMessage.Subscribed, data: Data.CollectedInitData) =>
      UpdateCollectedInitDataAndGotoNextState(data, subscribed.fullUpdate)

    case Event(audibleAlarmState: Message.AudibleAlarmState, data: Data.CollectedInitData) =>
      UpdateCollectedInitDataAndGotoNextState(data, audibleAlarmState)

    case Event(usrMngmtInfo: Message.UsermanagementInfo, data: Data.CollectedInitData) =>
      UpdateCollectedInitDataAndGotoNextState(data, usrMngmtInfo)

    case Event(contextMappings: Message.ContextMappings, data: Data.CollectedInitData) =>
      UpdateCollectedInitDataAndGotoNextState(data, contextMappings)

    case Event(_ : Message.NavigationEnabled | _ : Update.Incremental, _) =>
      // keep these until initialization is complete
      stash()
      stay()

    // Anything else before initialization, including ack, mute and Unblock messages and stray full
    // updates, is dropped.
    case _ =>
      stay()
  }

  // Ack presses are handled immediately here, and an incoming Update.Full matches none of these
  // handlers.
  when(NotificationBarActor.State.Subscribed) {
      StateFunctions.forwardMuteButtonPressed orElse
      StateFunctions.unblock orElse
      StateFunctions.usermanagementInfoUpdate orElse
      StateFunctions.audibleAlarmStateUpdate orElse
      StateFunctions.incorporateIncrementalAtSubscribed orElse
      StateFunctions.ackButtonPressedAtSubscribed orElse
      StateFunctions.applyNewContextMappings orElse
      StateFunctions.navigationEnabling
  }

  // Data is still Data.Subscribed here; the state only waits until the server has confirmed every
  // pending local ack before asking for a full update.
  when(NotificationBarActor.State.PreReloading) {
    // if there is an incoming change while future is in air although ack button should be blocked
    // then we don't block it but simply stash pressed messages.
    StateFunctions.forwardMuteButtonPressed orElse
      StateFunctions.unblock orElse
      StateFunctions.usermanagementInfoUpdate orElse
      StateFunctions.audibleAlarmStateUpdate orElse
      StateFunctions.stashAcknowledgeButtonPressed orElse
      StateFunctions.processIncrementalAndRequestFullUpdateIfNoMorePendingChanges orElse
      StateFunctions.applyNewContextMappings orElse
      StateFunctions.navigationEnabling
  }

  // Incrementals are applied to the old data, and the Update.Full reply replaces it and leads back
  // to Subscribed.
  when(NotificationBarActor.State.Reloading) {
    // if there is an incoming change while future is in air although ack button should be blocked
    // then we don't block it but simply stash pressed messages.
    StateFunctions.forwardMuteButtonPressed orElse
      StateFunctions.unblock orElse
      StateFunctions.usermanagementInfoUpdate orElse
      StateFunctions.audibleAlarmStateUpdate orElse
      StateFunctions.stashAcknowledgeButtonPressed orElse
      StateFunctions.incorporateIncrementalAtReloading orElse
      StateFunctions.startOverWithNewFullUpdate orElse
      StateFunctions.applyNewContextMappings orElse
      StateFunctions.navigationEnabling
  }

  // Must follow all when blocks, because it starts the FSM in the state given to startWith.
  initialize()

  // independent of state!
  private[this] object StateFunctions {

    /**
     * Sends a Suspend write to the audible alarm command path, sent as the logged-in subject, and
     * then posts an audibleNotificationsSuspended event. With CollectedInitData no subject is
     * known, so nothing is sent.
     */
    val forwardMuteButtonPressed: StateFunction = {
      case Event(Message.MuteButtonPressed, data) =>
        def send(loggedInSubjectId: SubjectId) {
          informationModelRoot !<- AddressedV2(AudibleAlarmCommandPath,
            DefaultSessionData(loggedInSubjectId),
            Write(VariableValue(NotificationChannel.Cmd.Suspend)(NotificationChannel.Cmd.ValueType)))
          informationModelRoot ! Events.audibleNotificationsSuspended()
        }
        data match {
          case data: Data.Subscribed => send(data.loggedInSubjectId)
          case data: Data.Reloading => send(data.subscribed.loggedInSubjectId)
          case _ =>
        }
        stay()
    }

    /**
     * Clears only the flag and never changes state, so a timer that fires after a reload began
     * still unblocks the nested Subscribed data.
     */
    val unblock: StateFunction = {
      case Event(Message.Unblock, data: Data.Subscribed) =>
        val newData = data.copy(ackButtonBlocked = false)
        updateUI(newData.uiModel)
        stay() using newData

      case Event(Message.Unblock, data: Data.Reloading) =>
        // unusual but possible: change whole page in mean time, then unblock now belongs to Reloading state
        val newData = data.copy(subscribed = data.subscribed.copy(ackButtonBlocked = false))
        updateUI(newData.uiModel)
        stay() using newData
    }

    /**
     * Swaps the subject and the permission map in place; a switch to a service subject turns the
     * model into Gone through uiModelBy.
     */
    val usermanagementInfoUpdate: StateFunction = {
      case Event(usrMngmtInfo: Message.UsermanagementInfo, data: Data.Subscribed) =>
        val newData = data.copy(
          loggedInSubjectId = usrMngmtInfo.loggedInSubjectId,
          subjectMayAcknowledgePrio = usrMngmtInfo.subjectMayAcknowledgePrio)
        updateUI(newData.uiModel)
        stay() using newData

      case Event(usrMngmtInfo: Message.UsermanagementInfo, data: Data.Reloading) =>
        val newData = data.copy(subscribed = data.subscribed.copy(
          loggedInSubjectId = usrMngmtInfo.loggedInSubjectId,
          subjectMayAcknowledgePrio = usrMngmtInfo.subjectMayAcknowledgePrio))
        updateUI(newData.uiModel)
        stay() using newData
    }

    /**
     * Audible alarm changes only affect rendering and never trigger a reload.
     */
    val audibleAlarmStateUpdate: StateFunction = {
      case Event(audibleAlarmState: Message.AudibleAlarmState, data: Data.Subscribed) =>
        val newData = data.updated(audibleAlarmState)
        updateUI(newData.uiModel)
        stay() using newData

      case Event(audibleAlarmState: Message.AudibleAlarmState, data: Data.Reloading) =>
        val newData = data.copy(subscribed = data.subscribed.updated(audibleAlarmState))
        updateUI(newData.uiModel)
        stay() using newData
    }

    val stashAcknowledgeButtonPressed: StateFunction = {
      case Event(Message.AckButtonPressed(_), _) =>
        // because a moment ago the ack button was not blocked, which means the data certainly was Subscribed,

        // but now we're in PreReloading or Reloading.
        // Which means a FullUpdate is on the air and afterwards the buffer must be flushed to avoid acking wrong events.
        // If we don't stash here, then we would ack the wrong event after Reloading finished!

        /* Hypothetical case: (prio focus because there is higher risk involved)
            - two ack buttons from difference NotificationBars were ack'd. Then a FullUpdate is on the air.
            - Now it's the FullUpdates' turn at the EventsActor and then something else comes between the FullUpdate
              and the two stashed AckButtonPressed messages at the EventsActor that either
               - Acks the same "ack button pressed" events
               - Imports a new alarm with higher priority that was not issued to the UI at the NotificationBar
              Now ack of EventsActor's buffer would ack the wrong event!!

          Aside: Even multiple FullUpdates could occur. And maybe something gets acked after that but meanwhile
                 another FullUpdate is requested issued. Everything would get independently stashed and executed and the
                 buffer will never be out of sync.
         */
        stash()
        stay()
    }

    /**
     * Used only in PreReloading. Each incremental is applied, and as soon as it empties
     * pendingLocalChanges the full update is requested; until then the actor stays and renders.
     */
    val processIncrementalAndRequestFullUpdateIfNoMorePendingChanges: StateFunction = {
      case Event(incremental: Update.Incremental, data: Data.Subscribed) =>
        // because this is PreReloading
        val newData = updateAndBlockAckButtonIfRemoteChange(data, incremental)
        if (newData.pendingLocalChanges.isEmpty) {
          gotoReloading(newData)
        } else {
          // important in typical PreReloading case: that updateUI is called, because previously
          // subscribed.copy(AckedButtonPressed) was send and after the stash in the stateFunction above
          // everything must be up to date
          updateUI(newData.uiModel)
          stay() using newData
        }
    }

    /**
     * A remote change may block the ack button, and any change may shrink the buffer enough to
     * trigger a reload.
     */
    val incorporateIncrementalAtSubscribed: StateFunction = {
      case Event(incremental: Update.Incremental, data: Data.Subscribed) =>
        val newData = updateAndBlockAckButtonIfRemoteChange(data, incremental)
        gotoPossiblyReloadOrStay(data, newData)
    }

    /**
     * The press is ignored when the event is no longer in the up-to-date view, for example when it
     * was already acked locally or dropped by a remote change.
     */
    val ackButtonPressedAtSubscribed: StateFunction = {
      case Event(Message.AckButtonPressed(ackedEvent), data: Data.Subscribed) =>
        val It = data.upToDateFullUpdate.events.sortedEvents
        It.find(_.id == ackedEvent.id) match {
          case None =>
            stay()
          case Some(foundEvent) =>
            // Throws instead of acknowledging, so presses without permission must be stopped
            // before they reach this actor.
            if (!data.subjectMayAcknowledgePrio(foundEvent.priority))
              throw new IllegalStateException("Disallow mechanism is now implemented by OnDisallowedTouchListener")

            // The ack is sent to the server and also kept as pending local incrementals, so the
            // bar hides the event at once and the echo from the server later removes the pending
            // entry in Subscribed.updated.
            val now = DateTime.now()
            val ackEv = AcknowledgementEvent(foundEvent, now, Some(data.loggedInSubjectId))
            informationModelRoot ! ackEv
            val incs = Update.Incremental(ackEv)
            val newData = data.copy(pendingLocalChanges = data.pendingLocalChanges ++ incs)
            gotoPossiblyReloadOrStay(data, newData)
        }
    }

    /**
     * Reloading data always has empty pendingLocalChanges, and incrementals here never add pending
     * entries, so no reload check is needed.
     */
    val incorporateIncrementalAtReloading: StateFunction = {
      case Event(incremental: Update.Incremental, data: Data.Reloading) =>
        // because this is Reloading
        val newSubscribed = updateAndBlockAckButtonIfRemoteChange(data.subscribed, incremental)
        // since pendingLocalChanges is already empty at this point, don't re-/gotoPossiblyReload()OrStay
        val newData = data.copy(subscribed = newSubscribed)
        updateUI(newData.uiModel)
        stay() using newData
    }

    /**
     * The reply replaces the buffer and clears the pending acks. unstashAll then replays the ack
     * presses stashed during PreReloading and Reloading against this data in Subscribed, where the
     * id lookup drops presses for events that are gone.
     */
    val startOverWithNewFullUpdate: StateFunction = {
      case Event(newFullUpdate: Update.Full, data: Data.Reloading) =>
        // because this is real Reloading
        val newData = data.subscribed.copy(fullUpdate = newFullUpdate, pendingLocalChanges = Seq.empty)
        updateUI(newData.uiModel)
        unstashAll()
        goto(NotificationBarActor.State.Subscribed) using newData
    }

    /**
     * The mappings are stored as a function built by messageByEvent. While reloading only
     * Reloading's own field changes, and that field is the one rendered there.
     */
    val applyNewContextMappings: StateFunction = {
      case Event(Message.ContextMappings(mappings), data: Data.Reloading) =>
        val newData = data.copy(contextMappings = messageByEvent(mappings))
        updateUI(newData.uiModel)
        stay() using newData

      case Event(Message.ContextMappings(mappings), data: Data.Subscribed) =>
        val newData = data.copy(contextMappings = messageByEvent(mappings))
        updateUI(newData.uiModel)
        stay() using newData
    }

    /**
     * Stays in the current state and re-renders with the new flag.
     */
    val navigationEnabling: StateFunction = {
      case Event(Message.NavigationEnabled(enabled), data) =>
        val newData = data match {
          case data: Data.Subscribed => data.copy(navigationEnabled = enabled)
          case data: Data.Reloading => data.copy(subscribed = data.subscribed.copy(navigationEnabled = enabled))
          case data => data
        }
        updateUI(newData.uiModel)
        stay() using newData
    }

    /**
     * Applies the incremental and decides whether to block the ack button: only when it brings an
     * unacknowledged event, changes the head event of the up-to-date view and is a remote change.
     */
    private[this] def updateAndBlockAckButtonIfRemoteChange(subscribed: Data.Subscribed,
                                                            inc: Update.Incremental): Data.Subscribed = {
      val tmpSubscribed = subscribed.updated(inc)
      val gotNewUnacknowledgedEvent = inc match {
        case _: Incremental.Added => true
        case chg: Incremental.Changed => chg.newEvent.isUnacknowledged
        case _ => false
      }
      // A remote change leaves the sequence equal. Example: the server's echo of our own ack
      // removes its pending entry, so the sequences differ and no block follows.
      val incrementalIsRemoteChange = tmpSubscribed.pendingLocalChanges == subscribed.pendingLocalChanges

      // A def so the comparison of the two head events is only computed when the first condition
      // holds.
      def mostSevereEventDiffers =
        tmpSubscribed.upToDateFullUpdate.events.headOption != subscribed.upToDateFullUpdate.events.headOption

      if (gotNewUnacknowledgedEvent && mostSevereEventDiffers && incrementalIsRemoteChange) {
        // The flag reaches UiModel.Default. A timer of the same name replaces the one already
        // running, so a burst of remote changes keeps the button blocked until ackBlockDuration
        // after the last one.
        setTimer("BlockAckButtonTimer", Message.Unblock, ackBlockDuration, repeat = false)
        tmpSubscribed.copy(ackButtonBlocked = true)
      } else tmpSubscribed
    }

    /**
     * The request goes to the actor that answered Subscribe; the UI shows the Reloading model
     * until Update.Full arrives.
     */
    private[this] def gotoReloading(subscribed: Data.Subscribed): FSM.State[NotificationBarActor.State, Data] = {
      // since pendingLocalChanges is already empty at this point, don't re- .updated()
      subscribed.subscriptionActor ! SpecMessage.RequestFullUpdate
      val reloading = subscribed.toReloading
      updateUI(reloading.uiModel)
      goto(NotificationBarActor.State.Reloading) using reloading
    }

    /**
     * Always renders first, so the UI reflects the change even when a reload follows.
     */
    private[this] def gotoPossiblyReloadOrStay(oldSubscribed: Data.Subscribed, newSubscribed: Data.Subscribed): State = {
      updateUI(newSubscribed.uiModel)
      // Example: 40 matching events in total with only 1 left in the buffer forces a reload; a
      // total of 1 with 1 buffered does not, because there is nothing more to fetch. The check
      // uses the raw buffer, not the overlaid view.
      val moreToReload = newSubscribed.totalSize > 1
      val onlyOneEventLeft = newSubscribed.fullUpdate.events.size == 1
      // XXX smarter reload strategy required timely decoupled, likely to be implemented at client side (filter?)
      val reloadNecessary = moreToReload && onlyOneEventLeft
      if (reloadNecessary) {
        // in the Subscribed state we are allowed to reload fully:
        if (newSubscribed.pendingLocalChanges.isEmpty) {
          gotoReloading(newSubscribed)
        } else {
          // Pending local acks must be confirmed before a full update is requested, because a
          // reply sent before the server applies them could bring the acked events back.
          goto(NotificationBarActor.State.PreReloading) using newSubscribed
        }
      } else {
        stay() using newSubscribed
      }
    }

  }

  /**
   * One overload per init message; each records its piece and then checks whether all required
   * pieces are present.
   */
  private[this] object UpdateCollectedInitDataAndGotoNextState {

    /**
     * On completion the UI is rendered first and the stashed incrementals and navigation toggles
     * are then replayed in Subscribed, so they apply on top of the initial full update.
     */
    private[this] def gotoNextState(data: Data.CollectedInitData): FSM.State[NotificationBarActor.State, Data] = {
      if (data.isComplete) {
        val subscribed = data.toSubscribed
        updateUI(subscribed.uiModel)
        unstashAll()
        goto(NotificationBarActor.State.Subscribed) using subscribed
      } else {
        stay() using data
      }
    }

    def apply(data: Data.CollectedInitData, fullUpdate: Update.Full): State = gotoNextState {
      // sender() is read while the Subscribed reply is being handled, so it refers to the
      // subscription actor; a later reply overwrites the earlier one.
      data.copy(fullUpdateAndSubscriptionActorOpt = Some((fullUpdate, sender())))
    }

    def apply(data: Data.CollectedInitData, audibleAlarmState: Message.AudibleAlarmState): State = gotoNextState {
      data.copy(audibleAlarmStateOpt = Some(audibleAlarmState))
    }

    def apply(data: Data.CollectedInitData, usrMngmtInfo: Message.UsermanagementInfo): State = gotoNextState {
      data.copy(usermanagementInfoOpt = Some(usrMngmtInfo))
    }

    def apply(data: Data.CollectedInitData, contextMappings: Message.ContextMappings): State = gotoNextState {
      data.copy(contextMappings = ev => messageByEvent(contextMappings.mappings)(ev))
    }

  }

}
