/*
 * Watches a set of information-model variables and turns their value changes into events delivered
 * to an event sink. At construction the actor sends a Browse for every watched path. Each
 * BrowseResponse stores the variable's metadata and then sends a Subscribe, after which Changed
 * notifications arrive. Each typed change is packed into a (path, old, new, subjectId) tuple and
 * given to the subclass's createEvent partial function, and any event it yields goes to the sink.
 * The three subclasses differ only in how they pick the event definition, and the companion object
 * builds Props for the common monitoring set-ups.
 */
package com.renvaro.controller.common.informationmodel.logic

import com.renvaro.controller.common.informationmodel.messages._
import akka.actor.{ActorRef, Actor, PoisonPill, Props}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.symbollists.Mode
import com.renvaro.controller.common.informationmodel.constants.{CalibrationElements, AlarmMonitorElements, FunctionSubElements}

/**
 * Actor that resolves paths for monitoring variable value changes.
 * @param functionName Name of the function that is being monitored.
 * @param informationModelRoot ActorRef for the function's InformationModel.
 * @param pathsToWatch Paths that should be monitored as part of the function's behavior.
 * @param eventSink Event Sink.
 * @param ignoreInvalidPaths Determines if PathNotFound Responses are to be handled as an Error, or simply ignored.
 * @param thresholdOpt Optional threshold for monitoring changes. Currently, this is possible for numeric values only.
 * @tparam A Type of the monitored values.
 */
abstract class EventGeneratingPathMonitorActor[A](functionName:String,
                                                  informationModelRoot:ActorRef,
                                                  pathsToWatch: Seq[Path],
                                                  eventSink: EventSink,
                                                  ignoreInvalidPaths: Boolean = false,
                                                  val thresholdOpt: Option[A] = None) extends Actor with AkkaLogging{

  /** Value type of the monitored variables. */
  val valueType: SimpleValueType[A]

  /**
   * Metadata from each BrowseResponse, keyed by path. Subclasses read the engineering unit from it
   * when building events, so a path must be stored here before its Changed messages are turned
   * into events.
   */
  protected[this] var shadowMetaData = Map.empty[Path, VariableMetadata[_]]

  /**
   * Sends a Browse using the default system session. The BrowseResponse is handled by
   * handleMetaDataUpdate, which starts the subscription. The constructor calls this once per
   * watched path.
   */
  protected def requestMetaData(path:Path){
    informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Browse)
  }

  /**
   * Chooses how the information model should report changes. It is a def evaluated on each
   * subscribe, so valueType, supplied by the subclass, is already set when it is read.
   */
  private[this] def subscriptionProperties:SubscriptionProperties = {
    def defaultSubscriptionProperties = SubscriptionProperties.defaultForAnyVariableValue()

    (valueType, thresholdOpt) match {
      // A threshold is honoured only for a numeric value type. For example, Some(0.5) with a
      // numeric Double type subscribes with an epsilon of 0.5 (or a quality change) instead of
      // every value change. @unchecked silences the warning about the erased type argument.
      case (numType: NumericValueType[A @unchecked], Some(epsilon)) =>
        SubscriptionProperties.forNumericVariableValueWithEpsilonOrQuality(epsilon)(numType)
      // Without a threshold, the default subscription for any value change is used.
      case (anyType, None) =>
        defaultSubscriptionProperties
      // A threshold given for a non-numeric type, such as Boolean, is dropped with a debug message
      // and the default subscription is used.
      case (numType, Some(epsilon)) =>
        logger.debug(s"Ignoring specified threshold $epsilon for monitoring $functionName, wrong type." )
        defaultSubscriptionProperties
    }
  }

  /**
   * Handles the reply to requestMetaData. Only a VariableInfo response matches; any other
   * BrowseResponse content falls through to the later handlers in receive.
   */
  protected def handleMetaDataUpdate:Receive = {
    case BrowseResponse(path, VariableInfo(metadata, _)) =>
      // Stored before the Subscribe is sent, so the metadata is present by the time the first
      // Changed for this path is processed.
      shadowMetaData += path -> metadata
      // Each matching browse reply leads to one Subscribe for that path. A repeated BrowseResponse
      // for the same path overwrites the metadata and subscribes again.
      informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Subscribe(subscriptionProperties))
  }

  /**
   * Applies the subclass's event rule to one change. Changes for which createEvent is undefined
   * produce nothing.
   */
  private[this] def processChange(path:Path, oldState: Option[A], newState: A, subjectId: SubjectId){
    // The four arguments are auto-tupled into one (Path, Option[A], A, SubjectId) value, which is
    // what the subclass patterns match. A Some event is delivered to eventSink; None is dropped.
    liftedCreateEvent(path, oldState, newState, subjectId).foreach(eventSink)
  }

  /**
   * Decides whether a change becomes an event. It receives the tuple described in processChange.
   */
  protected def createEvent:PartialFunction[Any, Event]
  /**
   * Lifted once during construction into Any => Option[Event], so unmatched inputs yield None
   * instead of a MatchError. createEvent is a def, so the subclass override is taken even though
   * the subclass body has not run yet. The pattern reads subclass fields only when it is applied.
   */
  private[this] val liftedCreateEvent = createEvent.lift

  // Runs in the constructor, so the Browse requests go out as soon as the actor is created. With
  // an empty pathsToWatch nothing is requested and the actor stays idle.
  pathsToWatch foreach requestMetaData

  /**
   * Handles Changed notifications from the subscriptions. Values are typed through the valueType
   * extractor; a value of another type, or another VariableValue shape, is only logged at debug
   * level.
   */
  protected def handleChangedAndOtherResponses:Receive = {
      //Received for the first time
      case msg @ Changed(path: Path, None, vv: VariableValue[_]) => {
        vv match {
          // valueType(newState) matches only if the raw value can be read as A.
          case ValueOnly(valueType(newState)) =>
            // The old state is passed as None. Every createEvent rule in this file requires a Some
            // old state, so a first value never yields an event from these subclasses.
            processChange(path, None, newState, vv.subjectId)
          case _ =>
            logger.debug(s"Received changed with wrong variable value: $msg")
        }
      }
      //Received value change from same variable twice (not first time)
      case msg @ Changed(path: Path, Some(varOldVal: VariableValue[_]), vv: VariableValue[_]) => {
        (varOldVal,vv) match{
          // Both values must be plain ValueOnly values of type A. For example, an old 20.0 and a
          // new 21.5 on a Double monitor are passed on as Some(20.0) and 21.5.
          case (ValueOnly(valueType(oldState)), ValueOnly(valueType(newState))) =>
           // For example, an old placeholder reported with BadWaitingForInitialData followed by
           // the first real reading emits nothing.
           if(varOldVal.quality != Quality.BadWaitingForInitialData) //old value still waiting for its initial data
              processChange(path, Some(oldState), newState, vv.subjectId)
          // Covers mismatched shapes, for example one side not being ValueOnly or not readable as
          // A.
          case _ =>
            logger.debug(s"Received changed with wrong variable value: $msg")
        }
      }

      // Catches any remaining Changed, for example one whose path or values are not of the
      // expected runtime classes, so it is logged instead of going unhandled.
      case msg: Changed[_] => {
        logger.debug(s"Received changed with wrong variable value: $msg")
      }

  }

  /**
   * Strict policy, used when ignoreInvalidPaths is false: a single unresolvable path stops the
   * monitor for all of its paths.
   */
  protected def handlePathNotFound:Receive  = {
    case PathNotFound(unresolved, last, op) =>
      logger.warn(s"Operation $op failed. Path $unresolved could not be found. The last path " +
        s"that was found is $last. Shutting down the monitor actor.")
      // The PoisonPill is queued like an ordinary message, so messages already ahead of it in the
      // mailbox are still processed before the actor stops.
      self ! PoisonPill
  }

  /**
   * Lenient policy, used when ignoreInvalidPaths is true. The missing path is logged at debug
   * level and the actor keeps watching the paths that resolved.
   */
  protected def handleInvalidPath:Receive   = {
    case PathNotFound(unresolved, last, op) =>
      logger.debug(s"Path $unresolved could not be found. " +
        s"This may be expected, since the 'ignore invalid paths' option has been defined.")
  }

  /**
   * Tries the handlers in order: metadata, then changes, then one PathNotFound policy. Akka reads
   * receive once when the actor starts, so the policy choice is fixed for the actor's lifetime.
   * Messages none of them match go to Akka's unhandled.
   */
  def receive: Receive = {
    handleMetaDataUpdate orElse
      // The braces make the if expression a single PartialFunction argument of orElse.
      handleChangedAndOtherResponses orElse { if (ignoreInvalidPaths) handleInvalidPath else handlePathNotFound }
  }

}

/**
 * This is the typical use case for an EventGeneratingPathMonitorActor:
 * a number of paths need to be watched within a function, and if one of them changed from a valueOld to a valueNew,
 * a single Event is generated.
 *
 * This Event is generated by the single eventDefinition that is passed in.
 *
 * @param functionName Name of the function that is being monitored.
 * @param informationModelRoot ActorRef for the function's InformationModel.
 * @param paths Map of this function's paths, along with the respective alias for the path, that should be monitored.
 * @param eventSink Interface for the destination that the generated events should be delivered to.
 * @param eventDefinition Event definition that should be used for generating a new event.
 * @param ignoreInvalidPaths Determines if PathNotFound Responses are to be handled as an Error, or simply ignored.
 * @param thresholdOpt Optional threshold for monitoring changes. Currently, this is possible for numeric values only.
 * @tparam A Type of the monitored values.
 */
class PathMonitorActorWithSingleEventGenerator[A](functionName:String,
                                                  informationModelRoot:ActorRef,
                                                  paths: Map[Path, String],
                                                  eventSink: EventSink,
                                                  eventDefinition:GenericEventDefinition,
                                                  ignoreInvalidPaths: Boolean = false,
                                                  thresholdOpt: Option[A] = None)
                                                 (implicit val valueType: SimpleValueType[A],
                                                  remoteAwareLocalizer:RemoteAwareLocalizer[A])
  extends  EventGeneratingPathMonitorActor[A](functionName     = functionName,
                                              informationModelRoot = informationModelRoot,
                                              pathsToWatch     = paths.keysIterator.toSeq,
                                              eventSink        = eventSink,
                                              ignoreInvalidPaths = ignoreInvalidPaths,
                                              thresholdOpt     = thresholdOpt){

  /**
   * Emits one event per actual value change, using the same definition for every watched path.
   */
  override protected def createEvent: PartialFunction[Any, Event] = {
    // Only changes with a known old value that differs from the new one match. For example, 5 → 5
    // is skipped and 5 → 7 emits.
    case (path: Path, Some(valueType(oldState)), valueType(newState), subjectId: SubjectId) if oldState != newState =>
        // The localizable arguments are, in order, function name, path alias, old value, new value
        // and engineering unit. The strings use the string formatter and the values use the
        // implicit localizer. paths(path) and shadowMetaData(path) use Map.apply, which throws
        // NoSuchElementException if the Changed path is not a key of both.
        eventDefinition.apply(path.canonicalized,
        Some(subjectId))(
        RemoteLocalizableValue(functionName)(RemoteAwareLocalizer.simpleValueTypeLocalizer(ValueType.StringValueType, Formatter.StringFormatter)),
        RemoteLocalizableValue(paths(path))(RemoteAwareLocalizer.simpleValueTypeLocalizer(ValueType.StringValueType, Formatter.StringFormatter)),
        RemoteLocalizableValue(oldState)(remoteAwareLocalizer),
        RemoteLocalizableValue(newState)(remoteAwareLocalizer),
        RemoteLocalizableValue(euWithBlank(shadowMetaData(path).eu.eu))(RemoteAwareLocalizer.simpleValueTypeLocalizer(ValueType.StringValueType, Formatter.StringFormatter)))

  }

}

/**
 * This is the use case for an EventGeneratingPathMonitorActor:
 * a number of paths need to be watched within a function, and if one of them changed from a valueOld to a valueNew,
 * an event is generated, according to what eventDefinitions is mapped to the valueNew.
 *
 * @param functionName Name of the function that is being monitored.
 * @param informationModelRoot ActorRef for the function's InformationModel.
 * @param paths Map of this function's paths, along with the respective alias for the path, that should be monitored.
 * @param eventSink Interface for the destination that the generated events should be delivered to.
 * @param eventDefinitions Map between new Value and respective event definition that should be used for generating a new event.
 * @param ignoreInvalidPaths Determines if PathNotFound Responses are to be handled as an Error, or simply ignored.
 * @param thresholdOpt Optional threshold for monitoring changes. Currently, this is possible for numeric values only.
 * @tparam A Type of the monitored values.
 */
class PathMonitorWithMultipleEventGenerators[A](functionName:String,
                                                informationModelRoot:ActorRef,
                                                paths: Map[Path, String],
                                                eventSink: EventSink,
                                                eventDefinitions:Map[A, GenericEventDefinition],
                                                ignoreInvalidPaths: Boolean = false,
                                                thresholdOpt: Option[A] = None)
                                               (implicit val valueType: SimpleValueType[A],
                                                remoteAwareLocalizer:RemoteAwareLocalizer[A])
  extends  EventGeneratingPathMonitorActor[A](functionName     = functionName,
                                              informationModelRoot = informationModelRoot,
                                              pathsToWatch     = paths.keysIterator.toSeq,
                                              eventSink        = eventSink,
                                              ignoreInvalidPaths = ignoreInvalidPaths,
                                              thresholdOpt = thresholdOpt){

  /**
   * Works like the single-definition variant, but the new value selects the event definition.
   */
  override protected def createEvent: PartialFunction[Any, Event] = {
    case (path: Path, Some(valueType(oldState)), valueType(newState), subjectId: SubjectId)
          // A new value without an entry in eventDefinitions yields no event. For example, on the
          // enabled monitor false → true picks the definition mapped to true.
          if (oldState != newState) && eventDefinitions.contains(newState) => {
      // The contains check in the guard ensures this lookup finds an entry.
      val evDef = eventDefinitions(newState)
      // Same five-argument order as the single-definition variant.
      evDef(path.canonicalized,
        Some(subjectId))(
        RemoteLocalizableValue(functionName)(RemoteAwareLocalizer.simpleValueTypeLocalizer(ValueType.StringValueType, Formatter.StringFormatter)),
        RemoteLocalizableValue(paths(path))(RemoteAwareLocalizer.simpleValueTypeLocalizer(ValueType.StringValueType, Formatter.StringFormatter)),
        RemoteLocalizableValue(oldState)(remoteAwareLocalizer),
        RemoteLocalizableValue(newState)(remoteAwareLocalizer),
        RemoteLocalizableValue(euWithBlank(shadowMetaData(path).eu.eu))(RemoteAwareLocalizer.simpleValueTypeLocalizer(ValueType.StringValueType, Formatter.StringFormatter)))
    }
  }

}

/**
 * Monitors paths and generates an event whenever the event definition selected for the new value
 * differs from the one used last.
 */
class LightPathMonitorWithMultipleEventGenerators[A: RemoteAwareLocalizer](functionName: String,
                                                     informationModelRoot: ActorRef,
                                                     paths: Map[Path, String],
                                                     eventSink: EventSink,
                                                     eventDefinitionForPV:A => EventDefinition1[String],
                                                     ignoreInvalidPaths: Boolean = false,
                                                     thresholdOpt: Option[A] = None)(implicit val valueType: SimpleValueType[A])
  extends EventGeneratingPathMonitorActor[A](functionName     = functionName,
                                             informationModelRoot = informationModelRoot,
                                             pathsToWatch     = paths.keysIterator.toSeq,
                                             eventSink        = eventSink,
                                             ignoreInvalidPaths = ignoreInvalidPaths,
                                             thresholdOpt = thresholdOpt){

  /**
   * Definition used for the last emitted event. A single value is shared by all watched paths of
   * this actor, and it starts as None, so the first matching change always emits.
   */
  private[this] var lastEventDef:Option[EventDefinition1[String]] = None
  /**
   * Emits only when the new value maps to a different definition than the last emitted one. For
   * example, if 20 and 21 map to D1 and 30 maps to D2, then 19 → 20 emits D1, 20 → 21 emits
   * nothing, and 21 → 30 emits D2.
   */
  override protected def createEvent: PartialFunction[Any, Event] = {
    case (path: Path, Some(valueType(oldVal)), valueType(newVal), subjectId: SubjectId)
      // The comparison relies on equality through Option.contains. eventDefinitionForPV is
      // evaluated here and again on the next line.
      if (oldVal != newVal) && (!lastEventDef.contains(eventDefinitionForPV(newVal))) => {
        // Recorded before the event is built, so the next change is compared against this
        // definition.
        lastEventDef = Some(eventDefinitionForPV(newVal))
        // The single String argument is the function name, passed with the canonicalized path and
        // subject id. Old and new values are not part of this event.
        lastEventDef.get.apply(functionName, path.canonicalized, Some(subjectId))
    }
  }

}

/**
 * Props factories for the standard monitors. Each passes the constructor to Props as a by-name
 * creator, so the actor, and therefore its Browse requests, is created only when the Props is
 * spawned. eventSink and the type classes come from implicit scope.
 */
object EventGeneratingPathMonitorActor{

  /**
   * Watches only the function's SP element, labelled with SPElement.toString, and emits
   * spHasChangedGeneric. The optional threshold is applied to the subscription.
   */
  def spPathMonitorProps[A](name: String, imRoot: ActorRef, functionPath: Path, thresholdOpt:Option[A] = None)
                           (implicit valueType: SimpleValueType[A], remoteAwareLocalizer: RemoteAwareLocalizer[A],
                            eventSink: EventSink) = {
    import FunctionSubElements.SPElement
    Props(new PathMonitorActorWithSingleEventGenerator(functionName = name,
                                                       informationModelRoot = imRoot,
                                                       paths = Map((functionPath / SPElement) -> SPElement.toString),
                                                       eventSink = eventSink,
                                                       eventDefinition = Events.spHasChangedGeneric,
                                                       thresholdOpt = thresholdOpt))
  }

  /**
   * Watches the Cal0 element under the calibration element and reports its changes as
   * calOffsetHasChangedGeneric.
   */
  def cal0PathMonitorProps[A](name: String, imRoot: ActorRef, functionPath: Path, thresholdOpt:Option[A] = None)
                             (implicit valueType: SimpleValueType[A], remoteAwareLocalizer: RemoteAwareLocalizer[A],
                              eventSink: EventSink) = {
    Props(new PathMonitorActorWithSingleEventGenerator(functionName = name,
      informationModelRoot = imRoot,
      paths = Map(functionPath / CalibrationElements.CalibrationElement / CalibrationElements.Cal0Element -> CalibrationElements.Cal0Element.nameAsString),
      eventSink = eventSink,
      eventDefinition = Events.calOffsetHasChangedGeneric,
      thresholdOpt = thresholdOpt))
  }

  /**
   * Same as cal0PathMonitorProps for the Cal1 element, reported as calSlopeHasChangedGeneric.
   */
  def cal1PathMonitorProps[A](name: String, imRoot: ActorRef, functionPath: Path, thresholdOpt:Option[A] = None)
                             (implicit valueType: SimpleValueType[A], remoteAwareLocalizer: RemoteAwareLocalizer[A],
                              eventSink: EventSink) = {
    Props(new PathMonitorActorWithSingleEventGenerator(functionName = name,
      informationModelRoot = imRoot,
      paths = Map(functionPath / CalibrationElements.CalibrationElement / CalibrationElements.Cal1Element -> CalibrationElements.Cal1Element.nameAsString),
      eventSink = eventSink,
      eventDefinition = Events.calSlopeHasChangedGeneric,
      thresholdOpt = thresholdOpt))
  }

  /**
   * Watches Cal0 under the offset element instead of the calibration element, still labelled with
   * the Cal0 name, and reports changes as offsetHasChangedGeneric.
   */
  def offsetPathMonitorProps[A](name: String, imRoot: ActorRef, functionPath: Path, thresholdOpt:Option[A] = None)
                               (implicit valueType: SimpleValueType[A], remoteAwareLocalizer: RemoteAwareLocalizer[A],
                                eventSink: EventSink) = {
    Props(new PathMonitorActorWithSingleEventGenerator(functionName = name,
      informationModelRoot = imRoot,
      paths = Map(functionPath / CalibrationElements.OffsetElement / CalibrationElements.Cal0Element -> CalibrationElements.Cal0Element.nameAsString),
      eventSink = eventSink,
      eventDefinition = Events.offsetHasChangedGeneric,
      thresholdOpt = thresholdOpt))
  }

  /**
   * Watches the function state with one definition per State symbol. The default map covers On,
   * Off and Error, and a caller may pass another map. No threshold is given, so every value change
   * is subscribed.
   */
  def startStopErrorStatePathMonitorProps(name: String, imRoot: ActorRef, functionPath: Path,
                                          eventsByState:Map[State.Symbol,GenericEventDefinition] =
                                          Map(State.On -> Events.startedGeneric,
                                              State.Off -> Events.stoppedGeneric,
                                              State.Error -> Events.startStopStateHasChangedGenericError))
                                         (implicit  valueType: SimpleValueType[State.Symbol],
                                                    formatter: Formatter[State.Symbol],
                                                    eventSink: EventSink) = {
    import FunctionSubElements.StateElement
    Props(new PathMonitorWithMultipleEventGenerators(functionName = name,
      informationModelRoot = imRoot,
      paths = Map((functionPath / StateElement) -> StateElement.nameAsString),
      eventSink = eventSink,
      eventDefinitions = eventsByState))
  }

  /**
   * Watches the function's enabled flag. For example, true → false emits
   * enabledStateFunctionTurnedOff.
   */
  def enabledStatePathMonitorProps(name: String, imRoot: ActorRef, functionPath: Path)
                                  (implicit valueType: SimpleValueType[Boolean],
                                            formatter: Formatter[Boolean],
                                            eventSink: EventSink) = {
    import FunctionSubElements.EnabledElement
    Props(new PathMonitorWithMultipleEventGenerators(functionName = name,
      informationModelRoot = imRoot,
      paths = Map((functionPath / EnabledElement) -> EnabledElement.nameAsString),
      eventSink = eventSink,
      eventDefinitions = Map(true -> Events.enabledStateFunctionTurnedOn,
                             false -> Events.enabledStateFunctionTurnedOff)))
  }

  /**
   * Same shape as enabledStatePathMonitorProps, but under an alarm path and with alarmEnabled and
   * alarmDisabled.
   */
  def alarmEnabledStatePathMonitorProps(name: String, imRoot: ActorRef, alarmPath: Path)
                                       (implicit  valueType: SimpleValueType[Boolean],
                                                  formatter: Formatter[Boolean],
                                                  eventSink: EventSink) = {
    import FunctionSubElements.EnabledElement
    Props(new PathMonitorWithMultipleEventGenerators(functionName = name,
      informationModelRoot = imRoot,
      paths = Map((alarmPath / EnabledElement) -> EnabledElement.nameAsString),
      eventSink = eventSink,
      eventDefinitions = Map(true -> Events.alarmEnabled,
                             false -> Events.alarmDisabled)))
  }

  /**
   * Same shape again, for the enabled flag under an offset path.
   */
  def offsetEnabledStatePathMonitorProps(name: String, imRoot: ActorRef, offsetPath: Path)
                                        (implicit  valueType: SimpleValueType[Boolean],
                                                   formatter: Formatter[Boolean],
                                                   eventSink: EventSink) = {
    import FunctionSubElements.EnabledElement
    Props(new PathMonitorWithMultipleEventGenerators(functionName = name,
      informationModelRoot = imRoot,
      paths = Map((offsetPath / EnabledElement) -> EnabledElement.nameAsString),
      eventSink = eventSink,
      eventDefinitions = Map(true -> Events.offsetEnabled,
        false -> Events.offsetDisabled)))
  }

  /**
   * Watches the given path itself rather than a child of it, using its last segment as the alias.
   */
  def boolStatePathMonitorProps(name: String, imRoot: ActorRef, functionElementPath: Path)
                               (implicit valueType: SimpleValueType[Boolean],
                                         formatter: Formatter[Boolean],
                                         eventSink: EventSink) = {
    Props(new PathMonitorWithMultipleEventGenerators(functionName = name,
                                                     informationModelRoot = imRoot,
                                                     paths = Map(functionElementPath -> functionElementPath.last.toString),
                                                     eventSink = eventSink,
                                                     eventDefinitions = Map(true -> Events.boolStateTrueGeneric,
                                                                            false -> Events.boolStateFalseGeneric)))
  }

  /**
   * Automatic and Manual each map to their own definition; a mode outside the map yields no event.
   */
  def operationModePathMonitorProps(name: String, imRoot: ActorRef, functionPath: Path)
                                   (implicit valueType: SimpleValueType[Mode.Symbol],
                                             formatter: Formatter[Mode.Symbol],
                                             eventSink: EventSink) = {
    import FunctionSubElements.ModeElement
    Props(new PathMonitorWithMultipleEventGenerators(functionName = name,
                                                     informationModelRoot = imRoot,
                                                     paths = Map((functionPath / ModeElement) -> ModeElement.nameAsString),
                                                     eventSink = eventSink,
                                                     eventDefinitions = Map(Mode.Automatic -> Events.operationModeAutomaticGeneric,
                                                       Mode.Manual -> Events.operationModeManualGeneric)))
  }

  /**
   * Watches the StateElement but labels it with the ModeElement name, and maps Off, On and Error
   * to the listed definitions.
   */
  def chamberlightModePathMonitorProps(name: String, imRoot: ActorRef, functionPath: Path)
                                      (implicit valueType: SimpleValueType[State.Symbol],
                                                formatter: Formatter[State.Symbol],
                                                eventSink: EventSink) = {
    import FunctionSubElements.{ModeElement, StateElement}
    Props(new PathMonitorWithMultipleEventGenerators(functionName = name,
      informationModelRoot = imRoot,
      paths = Map((functionPath / StateElement) -> ModeElement.nameAsString),
      eventSink = eventSink,
      eventDefinitions = Map(State.Off -> Events.operationStateModeAutomaticGeneric,
                             State.On -> Events.operationStateModeManualGeneric,
                             State.Error -> Events.startStopStateHasChangedGenericError)))
  }

  /**
   * A single actor watches all four alarm bounds with a shared definition, distinguished by alias.
   * ignoreInvalidPaths is set, so bounds that do not exist are logged at debug level and the rest
   * stay monitored.
   */
  def alarmSettingsPathMonitorProps[A](name: String, imRoot: ActorRef, functionPath: Path, thresholdOpt:Option[A] = None)
                                                  (implicit valueType: SimpleValueType[A], remoteAwareLocalizer: RemoteAwareLocalizer[A],
                                                   eventSink: EventSink) = {
    // The aliases are literal text rather than element names.
    val alarmPaths: Map[Path, String] =
      Map((functionPath / AlarmMonitorElements.AlarmMonitorElement / AlarmMonitorElements.AlarmHighElement) -> "alarm high",
          (functionPath / AlarmMonitorElements.AlarmMonitorElement / AlarmMonitorElements.WarnHighElement) -> "warn high",
          (functionPath / AlarmMonitorElements.AlarmMonitorElement / AlarmMonitorElements.WarnLowElement) -> "warn low",
          (functionPath / AlarmMonitorElements.AlarmMonitorElement / AlarmMonitorElements.AlarmLowElement) -> "alarm low")

    // The threshold, if any, applies to each of the four subscriptions.
    Props(new PathMonitorActorWithSingleEventGenerator(functionName = name,
      informationModelRoot = imRoot,
      paths = alarmPaths,
      eventSink = eventSink,
      ignoreInvalidPaths = true,
      eventDefinition = Events.alarmBoundChanged,
      thresholdOpt = thresholdOpt))
  }

  /**
   * Watches only the alarm-high bound and reports it as doorAlarmChanged. A missing path is
   * tolerated, as in alarmSettingsPathMonitorProps.
   */
  def doorAlarmSettingsPathMonitorProps[A](name: String, imRoot: ActorRef, functionPath: Path, thresholdOpt:Option[A] = None)
                                                  (implicit valueType: SimpleValueType[A], remoteAwareLocalizer: RemoteAwareLocalizer[A],
                                                   eventSink: EventSink) = {
    Props(new PathMonitorActorWithSingleEventGenerator(functionName = name,
      informationModelRoot = imRoot,
      paths = Map((functionPath / AlarmMonitorElements.AlarmMonitorElement / AlarmMonitorElements.AlarmHighElement) -> "alarm high"),
      eventSink = eventSink,
      ignoreInvalidPaths = true,
      eventDefinition = Events.doorAlarmChanged,
      thresholdOpt = thresholdOpt))
  }

  /**
   * The alias is the monitor name itself, so the function-name and alias arguments of each event
   * carry the same text.
   */
  def notificationChannelEnabledPathMonitorProps(name: String, imRoot: ActorRef, channelPath: Path)
                                                (implicit  valueType: SimpleValueType[Boolean],
                                                 formatter: Formatter[Boolean],
                                                 eventSink: EventSink) = {
    import FunctionSubElements.EnabledElement
    Props(new PathMonitorWithMultipleEventGenerators(functionName = name,
      informationModelRoot = imRoot,
      paths = Map((channelPath / EnabledElement) -> name),
      eventSink = eventSink,
      eventDefinitions = Map(true  -> Events.notificationChannelEnabled,
                             false -> Events.notificationChannelDisabled)))
  }

  /**
   * Builds the light monitor for the function's PV element. The caller's function maps each PV
   * value to a definition, and an event is emitted only when that definition changes.
   */
  def lightPvPathMonitorProps[T](functionName: String, imRoot: ActorRef, functionPath: Path,
                                eventDefinitionForPV: T => EventDefinition1[String])
                                (implicit valueType: SimpleValueType[T], formatter: Formatter[T], eventSink: EventSink) = {
    import FunctionSubElements.PVElement
    // No threshold is passed, so every value change is subscribed and all filtering happens in
    // createEvent.
    Props(new LightPathMonitorWithMultipleEventGenerators[T](functionName = functionName,
      informationModelRoot = imRoot,
      paths = Map((functionPath / PVElement) -> PVElement.nameAsString),
      eventSink = eventSink,
      eventDefinitionForPV = eventDefinitionForPV))
  }

}
