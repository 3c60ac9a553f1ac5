/*
 * Answers information-model requests for a subtree held as one immutable state value. Each request
 * path is resolved against a lens tree, and the request becomes a TransitionData: the new state
 * plus an ordered list of side effects such as replies, watches, log lines and events. The actor
 * first tries its forwarders, then the pure imAnswer function. It then interprets the side effects
 * and becomes a receive built from the new state, so the state lives only in the behaviour
 * closure. Writes run through applyAdaptionsAndUpdateSubscriptionsForSubStateChange, which adapts
 * the new sub-state, runs the event creators and pushes Changed to subscribers. Subscriptions are
 * kept per path relative to the base path and are dropped when a watched subscriber terminates.
 */
package com.renvaro.controller.common.informationmodel.imaccess

import akka.actor.{Actor, ActorRef, Terminated}
import com.renvaro.controller.common.informationmodel.events.{Event => IMEvent, EventSink}
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.ResolveResult
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator
import com.renvaro.controller.common.informationmodel.implementation.{ItemActor, ReportingSubscription, VariableActor}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.types.ADT

/**
 * A subtree of the information model held as one immutable value `S` and described by an
 * [[IMaccess]] lens tree. Requests below the base path are answered through the lenses; requests
 * whose path starts with the suffix of a [[IMAccessActor.Forwarder]] are handed on to that actor.
 */
abstract class IMAccessActor[S](val imAccessActorParameters: IMAccessActor.Parameters[S]) extends Actor { this: Logging =>
  import IMAccessActor._

  /**
   * Checked in order, and the first forwarder whose suffix starts the request path wins. The list
   * is empty unless a subclass overrides it, so by default every request is answered locally.
   */
  protected[this] val forwarders: Seq[Forwarder] = Seq.empty

  /**
   * Each log side effect goes to the logger level of the same name; override this to send log side
   * effects elsewhere.
   */
  protected[this] def logInterpreter: SideEffect.Log => Unit = {
    case SideEffect.Log.Debug(msg) => logger.debug(msg)
    case SideEffect.Log.Info(msg)  => logger.info(msg)
    case SideEffect.Log.Warn(msg)  => logger.warn(msg)
    case SideEffect.Log.Error(msg) => logger.error(msg)
  }

  /**
   * Matches only addressed requests that some forwarder claims. The suffix is stripped by element
   * count, so with suffix a/b the path a/b/c reaches the forwarder as c. forward keeps the
   * original sender, so the forwarder replies straight to the requester.
   */
  private[this] def forwarding: Receive = {
    case AddressedV2(path, sessionData, operation) if forwarders.exists(f => path.startsWith(f.suffix)) =>
      // The get cannot fail, because the guard above found a forwarder with the same predicate.
      val forwarder = forwarders.find(f => path.startsWith(f.suffix)).get
      forwarder.ref.forward(AddressedV2(path.drop(forwarder.suffix.elements.size), sessionData, operation))
  }

  /**
   * Builds the complete behaviour for one state, and forwarding takes precedence over local
   * answering. Messages that neither part matches stay unhandled.
   */
  def imAnswering(state: State[S], become: State[S] => Receive): Receive = forwarding orElse {
    val answer: PartialFunction[Any, TransitionData[S]] =
      imAnswer(imAccessActorParameters, () => sender(), state) orElse { case t: Terminated => imTerminatedAnswering(imAccessActorParameters)(state, t) }
    // Side effects are consumed before become. context.watch is what makes a subscriber's end come
    // back as a Terminated message, which then removes its subscriptions.
    answer andThen { transitionData =>
      transitionData.consumeSideEffects(context.watch, logInterpreter, imAccessActorParameters.eventSink)
      context.become(become(transitionData.state))
    }
  }

  /**
   * Curried form of the method above. DummyImplicit gives it a different erased signature, so both
   * overloads can coexist.
   */
  def imAnswering(state: State[S])(become: State[S] => Receive)(implicit curried: DummyImplicit): Receive = imAnswering(state, become)
}

object IMAccessActor {

  type AbsolutePath = CanonicalPath

  /**
   * @param basePath              absolute path of the subtree's root in the information model
   * @param domain                lens tree describing the subtree
   * @param recentlyUsedAdaptions adaptions applied after every change of the state
   * @param eventCreators         event creators run after every change of the state
   */
  case class Parameters[S](basePath: CanonicalPath,
                           domain: IMaccess[S],
                           recentlyUsedAdaptions: Seq[Adaption[S, _, _]],
                           eventCreators: Seq[EventCreator[S]],
                           eventSink: EventSink) extends ADT {
    /**
     * Extractor for paths below basePath.
     */
    def ownPath: Path.SuffixExtractor = Path.SuffixExtractor(basePath)
  }

  object Parameters {
    /**
     * Four-argument form that takes the event sink implicitly. DummyImplicit keeps it apart from
     * the generated five-argument apply.
     */
    def apply[S](basePath: CanonicalPath, domain: IMaccess[S], recentlyUsedAdaptions: Seq[Adaption[S, _, _]], eventCreators: Seq[EventCreator[S]])(implicit eventSink: EventSink, fourArguments: DummyImplicit): Parameters[S] =
      new Parameters(basePath, domain, recentlyUsedAdaptions, eventCreators, eventSink)
  }

  /**
   * suffix is relative to the base path and is removed before the request is forwarded to ref.
   */
  final case class Forwarder(suffix: Path, ref: ActorRef) extends ADT

  /** One subscription of one subscriber; `value` is the value last reported to it. */
  final case class Subscription(subscriber: ActorRef, properties: SubscriptionProperties, value: Any) extends ADT

  /** Subscriptions by the path relative to the base path. */
  final case class SubscriptionsByPath(byPath: Map[CanonicalPath, Seq[Subscription]]) extends ADT {
    /**
     * Appends, so a subscriber that subscribes twice to one path holds two entries and gets two
     * reports per change.
     */
    def add(path: CanonicalPath, subscription: Subscription): SubscriptionsByPath =
      SubscriptionsByPath(byPath.updated(path, byPath.getOrElse(path, Seq.empty) :+ subscription))

    /**
     * Removes every entry of this subscriber at the path. clean then drops paths left empty, so
     * byPath never keeps an empty Seq, even for a path that was not subscribed before.
     */
    def remove(path: CanonicalPath, subscriber: ActorRef): SubscriptionsByPath =
      clean(byPath.updated(path, byPath.getOrElse(path, Seq.empty).filterNot(_.subscriber == subscriber)))

    /**
     * Removes the subscriber from all paths; used when a watched subscriber terminates.
     */
    def removeSubscriber(subscriber: ActorRef): SubscriptionsByPath =
      clean(byPath.mapValues(_.filterNot(_.subscriber == subscriber)))

    /**
     * Keeps only the paths that still have at least one subscription.
     */
    private[this] def clean(map: Map[CanonicalPath, Seq[Subscription]]) = SubscriptionsByPath(map.filter(_._2.nonEmpty).toMap)
  }

  object SubscriptionsByPath {
    val empty: SubscriptionsByPath = SubscriptionsByPath(Map.empty)
  }

  final case class State[S](subscriptions: SubscriptionsByPath, subState: S) extends ADT

  object State {
    def initial[S](subState: S): State[S] = State(SubscriptionsByPath.empty, subState)
  }

  final case class TransitionData[S](state: State[S], sideEffects: Seq[SideEffect]) extends ADT {
    def consumeSideEffects(watch: ActorRef => Any, logInterpreter: SideEffect.Log => Unit, eventSink: EventSink): Unit =
      sideEffects.foreach(SideEffect.interpret(watch, logInterpreter, eventSink))

    /** Log side effects are dropped in this form. */
    def consumeSideEffects(watch: ActorRef => Any)(implicit eventSink: EventSink): Unit =
      consumeSideEffects(watch, _ => (), eventSink)
  }

  sealed trait SideEffect extends ADT

  object SideEffect {
    /**
     * This name shadows scala.None within this object and wherever IMAccessActor._ is imported,
     * which is why subscribe writes scala.None.
     */
    val None: Seq[SideEffect] = Seq.empty

    sealed trait Log extends SideEffect
    object Log {
      final case class Debug(msg: String) extends Log
      final case class Info(msg: String) extends Log
      final case class Warn(msg: String) extends Log
      final case class Error(msg: String) extends Log
    }

    sealed trait Reaction extends SideEffect
    object Reaction {
      final case class Event(event: IMEvent) extends Reaction
    }

    /** Sends `message` to `receiver` with `sender` as its sender. */
    final case class Send(receiver: ActorRef, message: Any, sender: ActorRef = ActorRef.noSender) extends SideEffect

    final case class Watch(ref: ActorRef) extends SideEffect

    /**
     * Dispatches one side effect. Send uses tell with the stored sender, which is noSender unless
     * one is given.
     */
    def interpret(watch: ActorRef => Any, logInterpreter: Log => Unit, eventSink: EventSink)(sideEffect: SideEffect): Unit = sideEffect match {
      case log: Log                 => logInterpreter(log)
      case Reaction.Event(event)    => eventSink(event)
      case Send(receiver, msg, from) => receiver.tell(msg, from)
      case Watch(ref)               => watch(ref)
    }
  }

  /** Answers every addressed operation and the end of a watched subscriber; the resulting side effects still have to be consumed. */
  def imAnswer[S](params: Parameters[S], sender: () => ActorRef, state: State[S]): PartialFunction[Any, TransitionData[S]] = {
    // The type argument is erased at runtime, so any AddressedV2 matches here.
    case addressed: AddressedV2[Operation @unchecked] => imAddressedAnswering(params, sender(), state, addressed)
    case t: Terminated => imTerminatedAnswering(params)(state, t)
  }

  /**
   * Drops the terminated actor from every path and sends no reply.
   */
  def imTerminatedAnswering[S](params: Parameters[S])(state: State[S], terminated: Terminated): TransitionData[S] =
    TransitionData(state.copy(subscriptions = state.subscriptions.removeSubscriber(terminated.actor)), SideEffect.None)

  /**
   * The path is canonicalized and relative to the base path, while replies carry the absolute
   * fullPath. If the path cannot be resolved, PathNotFound also names the last resolvable prefix
   * as an absolute path.
   */
  def imAddressedAnswering[S](params: Parameters[S], sender: ActorRef, state: State[S], addressed: AddressedV2[_ <: Operation]): TransitionData[S] = {
    val path = addressed.path.canonicalized
    val fullPath = params.basePath ++ path
    val operation: Operation = addressed.operation
    def reply(msg: Any): SideEffect = SideEffect.Send(sender, msg)
    def answer(msgs: SideEffect*) = TransitionData(state, msgs)

    IMaccess.resolve(path, params.domain) match {
      case ResolveResult.CannotResolve(lastFound) =>
        answer(reply(PathNotFound.unwrapped(fullPath, params.basePath ++ lastFound, operation)))

      case resolved: ResolveResult.Resolved[S @unchecked, _] =>
        // What a subscription reports: a value node reads through its lens, and a domain node
        // always reports its static DomainInfo, whatever the state.
        val read: S => Any = resolved match {
          case ResolveResult.Resolved.Value(lens, _)       => lens.get(_)
          case ResolveResult.Resolved.Domain(_, domain)    => _ => domainInfo(domain)
        }
        operation match {
          // Subscriptions are accepted on both value and domain nodes.
          case Subscribe(properties) =>
            subscribe(state, path, fullPath, sender, properties, read, None)
          case BatchSubscribe(Subscribe(properties), origin) =>
            subscribe(state, path, fullPath, sender, properties, read, Some(origin))
          // Unsubscribing sends no reply and leaves the sub-state untouched.
          case Unsubscribe | BatchUnsubscribe(_) =>
            TransitionData(state.copy(subscriptions = state.subscriptions.remove(path, sender)), SideEffect.None)
          case _ =>
            resolved match {
              case ResolveResult.Resolved.Domain(_, domain) =>
                operation match {
                  // On a domain node only Browse yields data, and value operations are answered
                  // with errors.
                  case Browse                        => answer(reply(BrowseResponse(fullPath, domainInfo(domain))))
                  case Read | Write(_) | BatchWrite(_, _) => answer(reply(ItemHasNoValue(fullPath)))
                  case Create(childName, _)           => answer(reply(ChildrenImmutable(fullPath, childName)))
                  case _                             => answer(reply(PathNotFound.unwrapped(fullPath, fullPath, operation)))
                }
              case ResolveResult.Resolved.Value(lens, value) =>
                val current = lens.get(state.subState)
                def write(requested: VariableValue[_], batchOrigin: Option[ActorRef]): TransitionData[S] = {
                  // The requested value is first prepared against the current value and the
                  // variable metadata. The reply's new value is read right after the lens set,
                  // before adaptions run, so it can differ from the adapted state. Passing the
                  // path as changedPathOpt reports it to its subscribers even if unchanged, and a
                  // batch origin marks the write as part of a batch.
                  val (prepared, report) = VariableActor.prepareValueForUpdate(requested, current, value.variableMetadata)
                  val changed = state.copy(subState = lens.set(prepared)(state.subState))
                  applyAdaptionsAndUpdateSubscriptionsForSubStateChange(params, sender, Some(path), batchOrigin, batchOrigin.nonEmpty, state,
                    TransitionData(changed, Seq(reply(WriteResponse(fullPath, current, lens.get(changed.subState), report)))))
                }
                // The variable's default value carrying the requester's subject id. Without a
                // default, the current value is written back.
                def restored = value.variableMetadata.defaultVariableValue.fold(current)(_.copy(subjectId = addressed.sessionData.subjectId))
                operation match {
                  case Browse                          => answer(reply(BrowseResponse(fullPath, VariableInfo(value.variableMetadata, current)(value.variableMetadata.valueType))))
                  case Read                            => answer(reply(ReadResponse(fullPath, current)))
                  case Write(vv)                       => write(vv, None)
                  case BatchWrite(Write(vv), origin)   => write(vv, Some(origin))
                  case RestoreDefault                  => write(restored, None)
                  case BatchRestore(origin)            => write(restored, Some(origin))
                  // increaseOrElse falls back to the current value.
                  case inc: Increase[_]                => write(inc.increaseOrElse(current)(current)(current.valueType), None)
                  case BatchIncrease(inc, origin)      => write(inc.increaseOrElse(current)(current)(current.valueType), Some(origin))
                  // Any other operation on a value node is answered with PathNotFound for the full
                  // path.
                  case _                               => answer(reply(PathNotFound.unwrapped(fullPath, fullPath, operation)))
                }
            }
        }
    }
  }

  private[this] def domainInfo(domain: IMaccess.Domain[_]): DomainInfo =
    DomainInfo(domain.domainDescription, domain.children.map(_.childReference), domain.patternType)

  private[this] def subscribe[S](state: State[S], path: CanonicalPath, fullPath: CanonicalPath, subscriber: ActorRef,
                                 properties: SubscriptionProperties, read: S => Any, batchOrigin: Option[ActorRef]): TransitionData[S] = {
    // The stored value is the read value, even for the subscription-count topic. That count
    // includes the new entry, so the second subscriber at a path receives 2.
    val subscriptions = state.subscriptions.add(path, Subscription(subscriber, properties, read(state.subState)))
    val initial = properties.topic match {
      case Topic.SubscriptionCount => subscriptions.byPath(path).size
      case _                       => read(state.subState)
    }
    // The first report has no previous value. Inside a batch it is wrapped in BatchChanged
    // addressed to the batch origin. Every subscribe also emits a Watch.
    val initialChange = Changed(fullPath, scala.None, initial)
    val message = batchOrigin.fold[Any](initialChange)(BatchChanged(Some(initialChange), _))
    TransitionData(state.copy(subscriptions = subscriptions), Seq(SideEffect.Watch(subscriber), SideEffect.Send(subscriber, message)))
  }

  /** Mutable view of one subscription, so that the reporting rules of the item actors apply. */
  private[this] final class Reporting(val properties: SubscriptionProperties, var value: Any) extends ReportingSubscription {
    /**
     * Captures the value that reportedValueUpdate decides to keep, which then becomes the
     * subscription's stored value.
     */
    override protected def updateValue(newValue: Any): Unit = value = newValue
  }

  /**
   * Applies the adaptions to the state of `transitionData` (compared to `oldState`), runs the event
   * creators and pushes `Changed` to the subscribers of every path whose value changed. The path
   * in `changedPathOpt` (relative to the base path) is reported even when its value stayed the same.
   */
  def applyAdaptionsAndUpdateSubscriptionsForSubStateChange[S](params: Parameters[S],
                                                               sender: ActorRef,
                                                               changedPathOpt: Option[CanonicalPath],
                                                               changeOriginOpt: Option[ActorRef],
                                                               isPartOfBatch: Boolean,
                                                               oldState: State[S],
                                                               transitionData: TransitionData[S]): TransitionData[S] = {
    // Adaptions are folded in order. Each one sees the old sub-state and the output of the
    // previous adaption, so reordering them can change the result.
    val oldSubState = oldState.subState
    val adapted = params.recentlyUsedAdaptions.foldLeft(transitionData.state.subState)((s, adaption) => adaption(oldSubState, s))
    // Event creators compare the old sub-state with the fully adapted one.
    val events = params.eventCreators.flatMap(_.apply(params.domain, oldSubState, adapted))
    // Without an explicit origin, the requester counts as the origin of the change.
    val changeOrigin = changeOriginOpt.getOrElse(sender)

    // Every subscribed path is resolved again against the lens tree and read from the adapted
    // sub-state.
    val notified = transitionData.state.subscriptions.byPath.map { case (path, subscriptions) =>
      IMaccess.resolve(path, params.domain) match {
        case ResolveResult.Resolved.Value(lens, _) =>
          val newValue = lens.get(adapted)
          val results = subscriptions.map { subscription =>
            // A subscription whose stored value is 5 and whose new value is 5 gets nothing, unless
            // this is the path just written.
            if (subscription.value == newValue && !changedPathOpt.contains(path)) (subscription, None)
            else {
              val reporting = new Reporting(subscription.properties, subscription.value)
              val message = ReportingSubscription.reportedValueUpdate(subscription.subscriber, reporting, params.basePath ++ path, newValue,
                Topic.Value, isPartOfBatch, sender, changeOrigin).flatMap(_._3)
              (subscription.copy(value = reporting.value), message.map(SideEffect.Send(subscription.subscriber, _)))
            }
          }
          (path -> results.map(_._1), results.flatMap(_._2))
        // Paths that resolve to a domain or not at all keep their subscriptions and get no
        // message.
        case _ =>
          (path -> subscriptions, Seq.empty)
      }
    }
    // Side effects keep this order: those already in transitionData (such as the WriteResponse
    // reply), then events, then subscriber updates.
    TransitionData(
      State(SubscriptionsByPath(notified.map(_._1).toMap), adapted),
      transitionData.sideEffects ++ events ++ notified.flatMap(_._2))
  }

  /**
   * Applies f to the state, then adapts and notifies with that state as the old one.
   */
  def transformCurrentStateAndProduceSideEffects[S](params: Parameters[S],
                                                    state: State[S],
                                                    sender: ActorRef,
                                                    changedPathOpt: Option[CanonicalPath],
                                                    changeOriginOpt: Option[ActorRef],
                                                    isPartOfBatch: Boolean,
                                                    f: State[S] => TransitionData[S]): TransitionData[S] =
    applyAdaptionsAndUpdateSubscriptionsForSubStateChange(params, sender, changedPathOpt, changeOriginOpt, isPartOfBatch, state, f(state))
}
