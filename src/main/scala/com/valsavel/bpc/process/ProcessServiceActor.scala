/*
 * Runs one process run on a bioprocess unit as an Akka actor that moves through the idle, waiting,
 * setup, conditioning, running, paused and finishing behaviours with context.become. Each
 * behaviour is a Receive built around the current ProcessServiceStateData. busyAt lets renames and
 * vessel-kit changes update that data and re-enter the same behaviour, and receivingAt adds debug
 * and ignore logging. Work on the information model is done by asking or telling infoModelRoot.
 * Results of futures come back to the actor as InternalMessage values, through pipeTo or self !,
 * before the behaviour changes. The companion object holds the ask helpers for process state,
 * command symbols, template type and the unit's function lists, and the child definitions of the
 * process node.
 */
package com.valsavel.bpc.process

import java.util.UUID

import akka.actor.{Actor, ActorRef, Cancellable, PoisonPill, Props}
import akka.pattern.{ask, pipe}
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.auth.{AnonymousId, SubjectId}
import com.renvaro.controller.common.informationmodel.binding.PathWithTyped
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.{ActiveProgramElements, BaseElements, DeviceBranch, FunctionSubElements, UnitElements}
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.factory.{DefinitionsFactory, ItemActorFactoryProvider}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, AnyDifferenceFilter, Browse, BrowseResponse, Changed, Create, CreateSuccess, Destroy, DestroySuccess, DomainInfo, Operation, PathNotFound, Read, ReadResponse, SessionData, Subscribe, SubscriptionProperties, Topic, Unsubscribe, Write, WriteResponse}
import com.renvaro.controller.common.informationmodel.structure.PathElement.elementToPath
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference, ParentReference, Path}
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition}
import com.renvaro.controller.common.informationmodel.structure.definition.mutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, Quality, UnitState}
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType, VariableMetadata, VariableValue}
import com.renvaro.controller.utils.Unapply
import com.renvaro.controller.utils.akka.{ActorNamespacedConfigComponent, AkkaLogging}
import com.renvaro.controller.utils.codequality.assertImpossible
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.time._
import com.renvaro.controller.utils.types.ADT
import com.valsavel.bpc.BpcEvents._
import com.valsavel.bpc.config.BpcApplicationConfig
import com.valsavel.bpc.constants.BpcElements
import com.valsavel.bpc.fbs.{Clock, PuzzlePieceActor}
import com.valsavel.bpc.fbs.Clock.Message.{AcknowledgedStop, Pause, Reset, Resume, Stopped}
import com.valsavel.bpc.fbs.api.{PuzzlePieceMessage, PuzzlePieceReference, PuzzlePieceSettings}
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition
import com.valsavel.bpc.fbs.puzzlepieces.definitions.{DOCellCulturePuzzlePieceDefinition, DOMicrobialPuzzlePieceDefinition, PHCellCulturePuzzlePieceDefinition, PHMicrobialPuzzlePieceDefinition, TemperaturePuzzlePieceDefinition}
import com.valsavel.bpc.hal.ResetTotalizer
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.process.api.{ProcessId, ProcessMetadata, ProcessServiceMessage, ProcessSettings}
import com.valsavel.bpc.process.api.template.{Template, TemplateLoader, TemplateReference}
import com.valsavel.bpc.process.impl.template.DefaultTemplateLoader
import com.valsavel.bpc.processrecords.api.messages.response.Record
import com.valsavel.bpc.processrecords.api.{ProcessRecord, ProcessRecorder, RecordingSession}
import com.valsavel.bpc.realm.BpcGenericElements.UnitRealmExtender
import com.valsavel.bpc.realm.{BpcDeviceRealm, BpcUnitRealm}
import com.valsavel.bpc.symbollists.{ProcessState, ProcessType, TemplateType}
import com.valsavel.bpc.utils.OnlyIfFuture
import com.valsavel.bpc.utils.actor.ServiceActorContext
import com.valsavel.bpc.vvs.api.VesselVariantSelectionProvider
import org.joda.time.{DateTime, Duration}

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.DurationInt
import scala.util.control.NonFatal
import scala.util.{Failure, Success}

/**
 * Service for one unit. bpcUnitRealm supplies the unit's paths and its name, infoModelRoot
 * receives all information-model operations, and processRecorder opens a recording session per
 * process. applicationConfig provides the clock's tick interval, vesselVariantSelectionProvider is
 * handed to the puzzle-piece definitions, and eventSink receives every process event.
 */
class ProcessServiceActor(bpcUnitRealm: BpcUnitRealm,
                          infoModelRoot: ActorRef,
                          processRecorder: ProcessRecorder,
                          applicationConfig: BpcApplicationConfig,
                          vesselVariantSelectionProvider: VesselVariantSelectionProvider)
                         (implicit eventSink: EventSink) extends Actor with AkkaLogging with ActorNamespacedConfigComponent
with InformationmodelConfigComponent {

  import ProcessServiceActor._

  /**
   * Configuration read in the actor's own config namespace; its informationModelAsk timeout is
   * imported as the implicit Timeout for every ask in this class.
   */
  object informationmodelConfig extends InformationmodelConfig with ActorNamespacedConfig

  import informationmodelConfig.timeout.informationModelAsk

  /**
   * The unit's name as text, passed as the position in all events.
   */
  private[this] val position: String = bpcUnitRealm.name.toString
  private[this] val activeProgramNamePath: Path = bpcUnitRealm.activeProgramNamePath.path
  /**
   * Extractor for Changed messages on the active program name path whose new value is a non-null
   * String; it yields the old name option, the new name and its quality.
   */
  private[this] val ProcessNameChanged = changedString(activeProgramNamePath)
  /**
   * Canonical path of the active program state, passed to each event as its source path.
   */
  private[this] val activeProgramStateCanonicalPath: CanonicalPath = bpcUnitRealm.activeProgramState.path.canonicalized
  private[this] val processStatePath: Path = bpcUnitRealm.processStatePath.path

  private[this] val templateLoader: TemplateLoader = new DefaultTemplateLoader()

  import context.dispatcher

  /**
   * Called by preStart once both subscriptions are sent; it clears the unit's process variables
   * and enters idle.
   */
  protected def becomeInitial(): Unit = becomeIdle()

  /**
   * The name subscription leaves out the actor's own changes, so writeProcessName and
   * clearNamePath do not come back as renames. The state subscription keeps own changes and
   * reports any value difference; finishing waits on the Finished-to-Idle change it delivers.
   */
  override def preStart(): Unit = {
    val subscribeForVV = Subscribe(SubscriptionProperties.forVariableValue[String](includeOwnChanges = false))
    infoModelRoot ! AddressedV2(activeProgramNamePath, SessionData.defaultSystem, subscribeForVV)

    val subsPropsForFreeUnit: SubscriptionProperties = SubscriptionProperties(
      includeOwnChanges = true,
      filter = AnyDifferenceFilter,
      topic = Topic.Value
    )
    infoModelRoot ! AddressedV2(processStatePath, SessionData.defaultSystem, Subscribe(subsPropsForFreeUnit))

    becomeInitial()
  }

  /**
   * Every event and metadata owner in this actor uses the anonymous subject.
   */
  private[this] val DefaultGlobalSubjectId: SubjectId = AnonymousId

  /**
   * An empty Map is a PartialFunction that matches nothing. becomeIdle in preStart swaps it out
   * before any message is processed.
   */
  override def receive: Receive = Map.empty // initial receive is never active!

  /**
   * Only paths ending in the order-number element match, which in practice means the vessel-kit
   * variable subscribed to in subscribeForVesselVariantChanges. The new order number goes into the
   * metadata and the recording session, and the continuation re-enters the caller's behaviour with
   * the updated data.
   */
  private[this] def receiveVesselVariant(state: ProcessServiceStateData, continuation: ProcessServiceStateData => Receive): Receive = {
    case Changed(path, _, ValueOnly(ValueType.StringValueType(newOrderNumber)))
      if path.endsWith(BpcElements.OrderNumberElement) =>
      val newStateData = state.copy(processMetadata = state.processMetadata.copy(vesselVariantOrderNumber = newOrderNumber))
      newStateData.recordingSession.updateMetadata(newStateData.processMetadata)
      context become continuation(newStateData)
  }

  /**
   * Accepts every rename reported on the active program name. The name kept in the state data, not
   * the Changed message's old value, is reported as the old name. A conflicting old name or a new
   * quality other than Good is only logged and never blocks the rename.
   */
  private[this] def receiveProcessName(state: ProcessServiceStateData, continuation: ProcessServiceStateData => Receive): Receive = {
    case ProcessNameChanged(nonMatchingOldName, newName, newQuality) =>
      val subjectId = DefaultGlobalSubjectId
      // A Changed without an old value is shown as "[None]". It therefore differs from any real
      // process name and produces the conflict warning.
      val oldName = nonMatchingOldName.getOrElse("[None]")

      if (oldName != state.processMetadata.name) {
        logger.warn(s"""Renaming of active program ${state.processMetadata.id} (to "$newName") with conflicting old names. """ +
          s"""Process state name ("${state.processMetadata.name}") will be sent as old name in the processRenamed event. """ +
          s"""Changed's old name ("$oldName") is ignored.""")
      }

      if (newQuality != Quality.Good) {
        logger.warn(s"""Renaming of active program ${state.processMetadata.id} to the new name "$newName" of quality $newQuality.""")
      }

      // The event is built from the previous state name before the new data is sent to the
      // recording session and the behaviour is re-entered.
      val newStateData = state.copy(processMetadata = state.processMetadata.copy(name = newName))
      val event = processRenamed(
        state.processMetadata.name,
        newName,
        activeProgramNamePath.canonicalized,
        subject = Some(subjectId),
        proceduralContext = Some(state.processRunPath)
      )
      newStateData.recordingSession.updateMetadata(newStateData.processMetadata)
      eventSink(event)
      context become continuation(newStateData)
  }

  /**
   * Renames and vessel-variant changes are tried before the behaviour's own handlers.
   * thisBusyWithNewState rebuilds this same busy behaviour around updated data, so a rename during
   * setup, for example, keeps the actor in setup with the new name.
   */
  private[this]
  def busyAt(stateId: String, state: ProcessServiceStateData)
            (busyReceive: ProcessServiceStateData => Receive): Receive = {
    def thisBusyWithNewState(continuationState: ProcessServiceStateData): Receive =
      // Recursion makes each update produce a fresh Receive whose handlers see the updated state.
      busyAt(stateId, continuationState)(busyReceive)

    receivingAt(stateId)(receiveProcessName(state, thisBusyWithNewState)
      orElse receiveVesselVariant(state, thisBusyWithNewState)
      orElse busyReceive(state)
    )
  }

  /**
   * Because log is defined exactly where mainReceive is, log andThen mainReceive keeps
   * mainReceive's domain. Messages outside it reach logIgnoredMessages, and anything still
   * unmatched is left to Akka's unhandled handling.
   */
  private[this] def receivingAt(stateId: String)(mainReceive: Receive): Receive = {
    // Logs each message the main receive handles and passes it on unchanged.
    def log(receive: Receive): PartialFunction[Any, Any] = {
      case msg if receive.isDefinedAt(msg) =>
        logger.debug(s"Received at state '$stateId' message: $msg")
        msg
    }

    // Only process service messages and active-name changes are logged here. Other messages the
    // behaviour does not take, such as vessel-variant Changed messages outside busy behaviours,
    // are not logged.
    def logIgnoredMessages: Receive = {
      case pspMsg: ProcessServiceMessage =>
        logger.warn(s"Received an unexpected process service message (which will be ignored) at $stateId : $pspMsg")
      case changed@ProcessNameChanged(_, _, _) =>
        logger.info(s"Received an unexpected process name Changed message (which will be ignored) at $stateId : $changed")
    }

    // Each message mainReceive handles is logged once before it handles it; the process service
    // messages and renames it does not handle are logged as ignored.
    (log(mainReceive) andThen mainReceive) orElse logIgnoredMessages
  }

  /**
   * Creates the process node under the unit's process node, named by the process UUID text. It
   * starts with three children: the initial name, the vessel kit carrying the template's
   * recommended order number, and the calibrating flag. A reply of a different type fails the
   * future through mapTo.
   */
  private[this] def mountProcessPath(processId: ProcessId, template: Template, processName: String): Future[CreateSuccess] = {
    val initialChildDefinitions: Seq[ChildDefinition] = Seq(
      initialNameDefinition(processName),
      initialVesselKitDefinition(template.recommendedVesselVariant),
      isCalibratingChildDefinition
    )
    val createMessage = AddressedV2(
      path = bpcUnitRealm.processNode,
      sessionData = SessionData.defaultSystem,
      operation = Create(
        ChildDefinition(
          name = ChildReference(processId.uuid.toString),
          item = DomainDefinition(
            description = "Currently running process",
            children = initialChildDefinitions
          )(ItemActorFactoryProvider.MutableDomainActorFactoryProvider))))

    // The create is awaited, so the later writes in PrepareTemplate only begin once the node
    // exists.
    ProcessServiceActor.withLogging("Mount process path")((infoModelRoot ? createMessage).mapTo[CreateSuccess])
  }

  /**
   * Destroys the node created by mountProcessPath; both name the child by the UUID's toString, so
   * the same id reaches the same node.
   */
  private[this] def unmountProcessPath(processId: UUID): Future[DestroySuccess] = {
    val destroyMessage = AddressedV2(
      path = bpcUnitRealm.processNode / ChildReference(processId.toString),
      sessionData = SessionData.defaultSystem,
      operation = Destroy)

    ProcessServiceActor.withLogging("Unmount process path")((infoModelRoot ? destroyMessage).mapTo[DestroySuccess])
  }

  /**
   * The template turns the shared parameters into one factory per puzzle piece. The factories are
   * folded into a chain, so each piece is created only after the previous one has been created and
   * added to the unit's function lists. The result keeps the template's order, and the first
   * failure fails the whole future without starting later factories.
   */
  private[this] def mountPuzzlePieces(template: Template,
                                      sessionData: SessionData,
                                      processRunPath: CanonicalPath): Future[Seq[PuzzlePieceReference]] = {

    val puzzlePieceFactories: Seq[() => Future[PuzzlePieceReference]] = template.apply(
      PuzzlePieceDefinition.Params(
        infoModelRoot,
        bpcUnitRealm,
        ServiceActorContext(context, self),
        processRunPath,
        vesselVariantSelectionProvider))

    // The puzzle pieces are mounted one after another.
    def mountPuzzlePiece(previousMountingCompleted: Future[Seq[PuzzlePieceReference]],
                         nextReferenceFactory: () => Future[PuzzlePieceReference]): Future[Seq[PuzzlePieceReference]] = {
      for {
        previouslyMountedPuzzlePieces <- previousMountingCompleted
        reference <- nextReferenceFactory.apply()
        // The list change is awaited only for ordering; its returned path list is not used.
        response <- ProcessServiceActor.addToUnsortedInstalledFunctionsFut(infoModelRoot, bpcUnitRealm, reference.childReference)
      } yield previouslyMountedPuzzlePieces :+ reference
    }

    // With no factories the fold yields this already completed empty sequence.
    val initial = Future.successful(Seq.empty[PuzzlePieceReference])

    puzzlePieceFactories.foldLeft(initial)(mountPuzzlePiece)
  }

  /**
   * Runs in the order of puzzlePieceRefs, one piece at a time. Each piece is removed from the
   * function lists before its function node is destroyed. A failure stops the chain, and an empty
   * sequence completes at once.
   */
  private[this] def unmountPuzzlePieces(puzzlePieceRefs: Seq[PuzzlePieceReference]): Future[Unit] = {

    def unmountPuzzlePiece(previousUnmountingCompleted: Future[Unit], reference: PuzzlePieceReference): Future[Unit] = {
      for {
        _ <- previousUnmountingCompleted
        seq <- ProcessServiceActor.removeFromUnsortedInstalledFunctionsFut(infoModelRoot, bpcUnitRealm, reference.childReference)
        success <- ProcessServiceActor.unmountFunctionFut(infoModelRoot, bpcUnitRealm, reference.childReference)
      } yield ()
    }

    val initial = Future.successful(())

    puzzlePieceRefs.foldLeft(initial)(unmountPuzzlePiece)
  }

  /**
   * Writes the initial name with Good quality and waits for the reply, so PrepareTemplate
   * continues only after the name is set.
   */
  private[this] def writeProcessName(processName: String): Future[WriteResponse[_]] = {

    ProcessServiceActor.withLogging(s"Write process name ($processName)") {
      val value = VariableValue(processName, quality = Quality.Good)

      (infoModelRoot ? AddressedV2(activeProgramNamePath, SessionData.defaultSystem, Write(value))).mapTo[WriteResponse[_]]
    }
  }

  private[this] def writeIntendedApplication(processType: ProcessType.Symbol): Future[WriteResponse[_]] = {

    ProcessServiceActor.withLogging(s"Write process type ($processType)") {
      // The ProcessType value type is passed explicitly because the symbol alone does not select
      // the variable's type.
      val value = VariableValue(processType, quality = Quality.Good)(ProcessType.ValueType)

      (infoModelRoot ? AddressedV2(bpcUnitRealm.processType.path, SessionData.defaultSystem, Write(value))).mapTo[WriteResponse[_]]
    }
  }

  /**
   * Starts a path-mapping actor linking the unit's active program name to the Name child of the
   * process node. It is created at system level rather than as a child, so it outlives this
   * behaviour; stop ends it with TerminateMapping. Its name starts with the process UUID, which
   * keeps names distinct between runs.
   */
  private[this] def startProcessNameSynch(processPath: Path): ActorRef = {
    val processNamePath = (processPath / ActiveProgramElements.NameElement).typed[String]
    val mapping = bpcUnitRealm.activeProgramNamePath :==> processNamePath
    context.system.actorOf(mapping.pathMappingActorProps(infoModelRoot), s"${processPath.last.toString}_ProcessName_PathMapping")
  }

  private[this] def writeRunPath(processUUID: UUID): Future[WriteResponse[_]] = {

    ProcessServiceActor.withLogging("Write run path") {
      // The run path points at the same child of the process node that mountProcessPath created.
      val value = VariableValue(bpcUnitRealm.processNode / ChildReference(processUUID.toString))

      (infoModelRoot ? AddressedV2(bpcUnitRealm.processRun.path, SessionData.defaultSystem, Write(value))).mapTo[WriteResponse[_]]
    }
  }

  /**
   * The "no process" values below are fire-and-forget tells. Each marks its variable
   * BadNotConnected so readers can tell it apart from a real value.
   */
  private[this] def clearRunPath(): Unit = {
    val value = VariableValue[Path](Path.empty, quality = Quality.BadNotConnected)
    infoModelRoot ! AddressedV2(bpcUnitRealm.processRun.path, SessionData.defaultSystem, Write(value))
  }

  /**
   * Records the moment PrepareTemplate was handled, before preparation finishes.
   */
  private[this] def writeStartTimePath(): Unit = {
    val value = VariableValue(nowUTC)
    infoModelRoot ! AddressedV2(bpcUnitRealm.processStartTime.path, SessionData.defaultSystem, Write(value))
  }

  private[this] def writeCultivationStartTimePath(cultivationStart: DateTime): Unit = {
    val value = VariableValue(cultivationStart)
    infoModelRoot ! AddressedV2(bpcUnitRealm.processCultivationStartTime.path, SessionData.defaultSystem, Write(value))
  }

  /**
   * Time elapsed since inoculation. For an inoculation 90 seconds ago, this writes a 90-second
   * duration. It is called every 500 ms by the scheduler set up on Inoculated.
   */
  private[this] def writeCultivationDurationPath(cultivationStart: DateTime): Unit = {
    val duration: Duration = nowUTC - cultivationStart
    val value = VariableValue(duration)
    infoModelRoot ! AddressedV2(bpcUnitRealm.processCultivationDuration.path, SessionData.defaultSystem, Write(value))
  }

  private[this] def clearStartTimePath(): Unit = {
    // The Unix epoch stands for "no start time" together with the BadNotConnected quality.
    val value = VariableValue(UnixEpoch, quality = Quality.BadNotConnected)
    infoModelRoot ! AddressedV2(bpcUnitRealm.processStartTime.path, SessionData.defaultSystem, Write(value))
  }

  private[this] def clearCultivationStartTimeAndDurationPath(): Unit = {
    val CultivationStartValue = VariableValue(UnixEpoch, quality = Quality.BadNotConnected)
    infoModelRoot ! AddressedV2(bpcUnitRealm.processCultivationStartTime.path, SessionData.defaultSystem, Write(CultivationStartValue))
    val CultivationDurationValue = VariableValue(org.joda.time.Duration.ZERO, quality = Quality.BadNotConnected)
    infoModelRoot ! AddressedV2(bpcUnitRealm.processCultivationDuration.path, SessionData.defaultSystem, Write(CultivationDurationValue))
  }

  private[this] def clearNamePath(): Unit = {
    val value = VariableValue("", quality = Quality.BadNotConnected)
    infoModelRoot ! AddressedV2(activeProgramNamePath, SessionData.defaultSystem, Write(value))
  }

  private[this] def clearRuntimePath(): Unit = {
    val value = VariableValue(org.joda.time.Duration.ZERO, quality = Quality.BadNotConnected)
    infoModelRoot ! AddressedV2(bpcUnitRealm.processRuntime.path, SessionData.defaultSystem, Write(value))
  }

  /**
   * Reached from preStart, from a failed preparation, from a stop back to Idle and after the unit
   * is freed. The five process variables are cleared first, so idle never starts with values left
   * from the previous run.
   */
  final protected def becomeIdle(): Unit = {
    clearRuntimePath()
    clearStartTimePath()
    clearCultivationStartTimeAndDurationPath()
    clearNamePath()
    clearRunPath()

    context become idle
  }

  /**
   * Only PrepareTemplate is handled here, and each preparation gets a new random process id.
   */
  private[this] val idle: Receive = receivingAt("idle") {
    case ProcessServiceMessage.PrepareTemplate(sessionData, templateReference) =>
      val subjectId = DefaultGlobalSubjectId
      val processId = ProcessId(UUID.randomUUID())
      // The puzzle pieces once mounted, so that a failed preparation can unmount them again.
      var mountedPuzzlePieceRefs = Seq.empty[PuzzlePieceReference]

      (for {
        // Each step of the comprehension waits for the previous one: load the template, mount the
        // process node, write name, type, run path and template type, mount the puzzle pieces,
        // reset totalizers, set state Setup and start recording.
        template <- templateLoader.loadTemplate(templateReference)
        initialProcessName = ProcessServiceActor.defaultInitialProcessName(template.name)
        _ <- {
          logger.info(s"""Preparing process $processId from template "${template.name}" """ +
            s"""with name "$initialProcessName."""".stripMargin)
          mountProcessPath(processId, template, initialProcessName)
        }
        _ <- writeProcessName(initialProcessName)
        _ <- writeIntendedApplication(template.intendedApplication)
        _ <- writeRunPath(processId.uuid)
        _ <- ProcessServiceActor.writeTemplateReference(infoModelRoot, bpcUnitRealm, Some(templateReference))
        puzzlePieceRefs <- mountPuzzlePieces(template, sessionData, ProcessServiceActor.processRunPath(bpcUnitRealm, processId))
        // Stored so that a failure in a later step can still report which puzzle pieces exist. The
        // future does this assignment off the actor's thread.
        _ = mountedPuzzlePieceRefs = puzzlePieceRefs
        _ <- ResetTotalizer.ofCompleteRealm(bpcUnitRealm, infoModelRoot)
        _ <- ProcessServiceActor.writeProcessStateFut(infoModelRoot, processStatePath, ProcessState.Setup)
        // Initial metadata: the state is Setup, the start time is now, and inoculation and stop
        // time are still empty.
        metadata = ProcessMetadata(
          name = initialProcessName,
          id = processId,
          owner = subjectId,
          processType = template.intendedApplication,
          processState = ProcessState.Setup,
          basedOnTemplate = templateReference,
          unitPath = bpcUnitRealm.rootPath.canonicalized,
          vesselVariantOrderNumber = template.recommendedVesselVariant,
          startTime = nowUTC,
          inoculationTimeOpt = None,
          stopTimeOpt = None)
        // startRecording returns the session directly, so it is bound with = and only its setup
        // call is awaited.
        recordingSession = processRecorder.startRecording(processId, bpcUnitRealm)
        _ <- recordingSession.setup(metadata, template.defaultSettings)
      } yield {
        // The vessel-kit subscription begins only after preparation has succeeded.
        val processRunPath = ProcessServiceActor.processRunPath(bpcUnitRealm, metadata.id)
        subscribeForVesselVariantChanges(processRunPath)
        // mappings start empty and calibrationStateAggregator as noSender; both are filled in when
        // Ready is handled.
        InternalMessage.Ready(ProcessServiceStateData(
          metadata, template, Set.empty, processRunPath, puzzlePieceRefs, recordingSession,
          ActorRef.noSender))
      }).recover({
        // Any non-fatal failure becomes Failed with the process id and the mounted puzzle pieces,
        // so the waiting state can destroy them and the process node.
        case NonFatal(t) => t.printStackTrace(); InternalMessage.Failed(t, processId, mountedPuzzlePieceRefs)
      }) pipeTo self

      // The start time is written and the behaviour changes immediately, without waiting for
      // preparation. The piped Ready or Failed is therefore handled in waitingForCreatedFunction,
      // and a second PrepareTemplate meanwhile is logged as ignored.
      writeStartTimePath()
      context become waitingForCreatedFunction(subjectId)
  }

  /**
   * Not wrapped in busyAt, so a rename arriving during preparation is logged as ignored and not
   * applied.
   */
  private[this] def waitingForCreatedFunction(subjectId: SubjectId): Receive = receivingAt("waitingForCreatedFunction") {
    case InternalMessage.Ready(initState) =>
      val event = setupStarted(
        initState.processMetadata.name,
        initState.template.name,
        position,
        activeProgramStateCanonicalPath,
        subject = Some(subjectId),
        proceduralContext = Some(initState.processRunPath))
      eventSink(event)

      // Starts the single name mapping for the new process node.
      val mappings = Set(startProcessNameSynch(ProcessServiceActor.processRunPath(bpcUnitRealm, initState.processMetadata.id)))

      // Setup starts without a clock; the first Conditioning request creates one.
      context become setup(initState.copy(mappings = mappings,
        calibrationStateAggregator = startCalibrationStateAggregation(initState.puzzlePieceRefs, initState.processRunPath)), None)

    // The process state and template type are reset, the mounted puzzle pieces and then the process
    // node are destroyed; becomeIdle then clears the unit's process variables.
    case InternalMessage.Failed(t, id, puzzlePieceRefs) =>
      logger.error("Could not prepare template", t)
      ProcessServiceActor.writeProcessStateFut(infoModelRoot, processStatePath, ProcessState.Idle)
      ProcessServiceActor.writeTemplateReference(infoModelRoot, bpcUnitRealm, None)
      // onComplete runs on success and failure alike, so the process node is destroyed even when
      // unmounting a puzzle piece fails.
      unmountPuzzlePieces(puzzlePieceRefs).onComplete(_ => unmountProcessPath(id.uuid))
      // The actor becomes idle right away, while the cleanup futures are still running.
      becomeIdle()
  }

  /**
   * clockOpt is None when setup is entered from preparation, and Some when conditioning returns to
   * setup with the existing clock.
   */
  final protected def setup(processServiceState: ProcessServiceStateData, clockOpt: Option[ActorRef]): Receive = {
    def receive(innerState: ProcessServiceStateData): Receive = {
      case ProcessServiceMessage.Process.Conditioning(turnOnTempDOPH) =>
        logger.info("Starting history service...")
        val subjectId = DefaultGlobalSubjectId

        val event = conditioningStarted(
          innerState.processMetadata.name,
          position,
          activeProgramStateCanonicalPath,
          subject = Some(subjectId),
          proceduralContext = Some(innerState.processRunPath))

        if (clockOpt.isDefined) {
          logger.info("Resetting clock")
        } else {
          logger.info("Starting new clock")
        }

        // The clock is created as a child named "Clock" and given the puzzle piece actors. A clock
        // passed back from conditioning is reset and reused instead, so a second child with that
        // name is never created.
        val clock = clockOpt.fold(
          context.actorOf(Clock.props(
            infoModelRoot,
            bpcUnitRealm,
            applicationConfig.duration.tickInterval,
            innerState.puzzlePieceRefs.map(_.actorRef)(collection.breakOut)),
            "Clock")
        )(oldClock => {
          oldClock ! Reset
          oldClock
        })

        val conditioningMetadata = innerState.processMetadata.copy(processState = ProcessState.Conditioning)
        // The history includes, settings, recording session, process state, optional start of the
        // temperature, DO and pH functions and the event are chained one after another. A failure
        // in any step is only logged: the behaviour has already switched to conditioning, and
        // later steps such as the event are skipped.
        ProcessServiceActor.determineHistoryIncludes(innerState.puzzlePieceRefs, infoModelRoot, bpcUnitRealm)
          .flatMap(historyIncludes => {
            ProcessServiceActor.puzzlePieceSettingsFuture(innerState.puzzlePieceRefs)
              .flatMap(settings => {
                innerState.recordingSession.conditioning(conditioningMetadata, ProcessSettings(settings), historyIncludes)
                  .flatMap(_ => {
                    ProcessServiceActor.writeProcessStateFut(infoModelRoot, processStatePath, ProcessState.Conditioning)
                      .flatMap(response => {
                        OnlyIfFuture(turnOnTempDOPH) {
                          val definitionsToChange: Set[PuzzlePieceDefinition[Double]] = Set(
                            TemperaturePuzzlePieceDefinition,
                            DOCellCulturePuzzlePieceDefinition,
                            DOMicrobialPuzzlePieceDefinition,
                            PHCellCulturePuzzlePieceDefinition,
                            PHMicrobialPuzzlePieceDefinition)
                          // Reduces each chosen definition to the last element of its function
                          // node path. Puzzle pieces whose path ends in one of these elements get
                          // the Start command.
                          val pathElements = definitionsToChange.map(definition => elementToPath(definition.functionNodeElement).last)
                          ProcessServiceActor.writeChangeFunctionCommandToPuzzlePieces(
                            infoModelRoot, bpcUnitRealm, Cmd.Start,
                            innerState.puzzlePieceRefs.filter(x => pathElements.contains(x.imPath.last)))
                        }.map(_ => eventSink(event))
                      })
                  })
              })
          }).failed.foreach(t => logger.error("Conditioning could not be started", t))
        // The behaviour changes at once with state Conditioning in the metadata, while the
        // asynchronous chain above is still running.
        context become conditioning(innerState.copy(processMetadata = conditioningMetadata), clock, subjectId)

      case ProcessServiceMessage.Process.Stop =>
        logger.info("Stop during Setup, cancel process")
        val subjectId = DefaultGlobalSubjectId
        // A stop during setup cancels the process and ends in Idle instead of Finished.
        stop(innerState, clockOpt, ProcessState.Idle, subjectId)
    }

    // Puzzle piece envelopes are forwarded in every active behaviour after that behaviour's own
    // handlers.
    busyAt("setup", processServiceState)(innerState => receive(innerState) orElse puzzlePieceMessageForward(innerState))
  }

  final protected def conditioning(processServiceState: ProcessServiceStateData, clock: ActorRef, subjectId: SubjectId): Receive = {
    def receive(processServiceState: ProcessServiceStateData): Receive = {
      // The inoculation time is taken once when Start arrives and used for both the metadata and
      // the cultivation start time. The totalizer reset and the start of all functions run only if
      // requested. The process state, recording session and event follow, and Inoculated is then
      // sent to self. Until Inoculated arrives the actor stays in conditioning; a failure only
      // logs.
      case ProcessServiceMessage.Process.Start(turnOnAllFunctions, resetTotalizer) =>
        val subjectId = DefaultGlobalSubjectId
        val inoculationTime = nowUTC

        val runningStateData = processServiceState.copy(
          processMetadata = processServiceState.processMetadata.copy(
            processState = ProcessState.Running,
            inoculationTimeOpt = Some(inoculationTime)))

        OnlyIfFuture(resetTotalizer) {
          ResetTotalizer.ofCompleteRealm(bpcUnitRealm, infoModelRoot)
        }.flatMap {
          _ =>

            OnlyIfFuture(turnOnAllFunctions) {
              ProcessServiceActor.writeChangeFunctionCommandToPuzzlePieces(
                infoModelRoot,
                bpcUnitRealm,
                Cmd.Start,
                runningStateData.puzzlePieceRefs)
            }.flatMap {
              _ =>

                ProcessServiceActor.writeProcessStateFut(infoModelRoot, processStatePath, ProcessState.Running).flatMap(x => {

                  ProcessServiceActor.puzzlePieceSettingsFuture(runningStateData.puzzlePieceRefs).flatMap(settings => {
                    runningStateData.recordingSession.inoculate(runningStateData.processMetadata, ProcessSettings(settings)).map(_ => {
                      val event = inoculationStarted(
                        runningStateData.processMetadata.name,
                        position,
                        activeProgramStateCanonicalPath,
                        subject = Some(subjectId),
                        proceduralContext = Some(processServiceState.processRunPath))

                      eventSink(event)

                      writeCultivationStartTimePath(inoculationTime)

                      // The switch to running is done through a message because context.become may
                      // only be called while the actor handles a message, not inside a future.
                      self ! InternalMessage.Inoculated(runningStateData, inoculationTime)
                    })
                  })
                })
            }
        } recover {
          case e: Exception =>
            logger.error("ProcessState could not be changed from Conditioning to Running", e)
        }

      case InternalMessage.Inoculated(runningStateData, inoculationTime) =>
        // Writes the cultivation duration right away and then every 500 ms. The Cancellable is
        // carried through running and paused and cancelled only on Stop, so the duration keeps
        // updating during a pause.
        val cultivationDurationCancellable = context.system.scheduler.schedule(0.seconds, 500.millis) {
          writeCultivationDurationPath(inoculationTime)
        }

        context become running(runningStateData, clock, cultivationDurationCancellable)

      case InternalMessage.ReturnedToSetup(setupStateData) =>
        context become setup(setupStateData, Some(clock))

      // Going back to setup stops all functions, resets the totalizers, writes state Setup and
      // cancels conditioning in the recording session, in that order. Only then is the clock
      // paused, the runtime written as zero and the event sent. ReturnedToSetup then switches the
      // behaviour; a failure only logs and leaves the actor in conditioning.
      case ProcessServiceMessage.Process.Setup =>
        val subjectId = DefaultGlobalSubjectId

        val setupStateData = processServiceState.copy(
          processMetadata = processServiceState.processMetadata.copy(processState = ProcessState.Setup))

        (for {
          _ <- ProcessServiceActor.writeChangeFunctionCommandToPuzzlePieces(
            infoModelRoot,
            bpcUnitRealm,
            Cmd.Stop,
            setupStateData.puzzlePieceRefs)
          _ <- ResetTotalizer.ofCompleteRealm(bpcUnitRealm, infoModelRoot)
          _ <- ProcessServiceActor.writeProcessStateFut(infoModelRoot, processStatePath, ProcessState.Setup)
          _ <- setupStateData.recordingSession.cancelConditioning()
        } yield {
          clock ! Pause
          val runtimeValue = VariableValue(org.joda.time.Duration.ZERO)
          infoModelRoot ! AddressedV2(bpcUnitRealm.processRuntime.path, SessionData.defaultSystem, Write(runtimeValue))

          val event = conditioningStopped(
            setupStateData.processMetadata.name,
            position,
            activeProgramStateCanonicalPath,
            subject = Some(subjectId),
            proceduralContext = Some(setupStateData.processRunPath))

          eventSink(event)
          logger.info("Going to Setup")

          self ! InternalMessage.ReturnedToSetup(setupStateData)

        }) recover {
          case e: Exception =>
            logger.error("ProcessState could not be changed from Conditioning to Setup", e)
        }
    }

    busyAt("conditioning", processServiceState)(processServiceState => receive(processServiceState) orElse puzzlePieceMessageForward(processServiceState))
  }

  /**
   * Shared stop path for setup, running and paused. nextState must be Idle, which cancels the
   * setup, or Finished, which finishes the recording; any other value reaches assertImpossible.
   */
  private[this] def stop(processServiceState: ProcessServiceStateData,
                         clockOpt: Option[ActorRef],
                         nextState: ProcessState.Symbol,
                         subjectId: SubjectId): Unit = {

    // Captured now because sender() is only valid while the current message is handled. The
    // finished record is later sent to this actor.
    val stopper: ActorRef = sender()

    // Used only on the Finished path; it marks the metadata Finished and stamps the stop time.
    val finishedStateData = processServiceState.copy(
      processMetadata = processServiceState.processMetadata.copy(
        processState = ProcessState.Finished,
        stopTimeOpt = Some(nowUTC)))

    // The setupCanceled event must be acknowledged by the sink before the recording session is
    // cancelled.
    def cancelSetup(processServiceState: ProcessServiceStateData): Future[Unit] = {
      val event = setupCanceled(
        processServiceState.processMetadata.name,
        position,
        activeProgramStateCanonicalPath,
        subject = Some(subjectId),
        proceduralContext = Some(processServiceState.processRunPath))

      eventSink.acknowledgedSubmit(event).flatMap(added => {
        processServiceState.recordingSession.cancelSetup().map(_ => ())
      })
    }

    // finish yields a future of a future. The outer future completes once finishing has begun, and
    // the inner one delivers the ProcessRecord, which is sent to the stopper. A failure of the
    // inner future is only logged.
    def finish(finishedStateData: ProcessServiceStateData): Future[Unit] = {
      val event = processStopped(
        finishedStateData.processMetadata.name,
        position,
        activeProgramStateCanonicalPath,
        subject = Some(subjectId),
        proceduralContext = Some(finishedStateData.processRunPath))

      eventSink.acknowledgedSubmit(event).flatMap(added => {
        finishedStateData.recordingSession.finish(finishedStateData.processMetadata).map((resultFuture: Future[ProcessRecord]) => {
          resultFuture.onComplete {
            case Success(record) => stopper ! Record(record)
            case Failure(exception) => logger.error("Finishing process recording session failed.", exception)
          }
        })
      })
    }

    // Asks every mapping to terminate in parallel; an empty set completes immediately.
    def stopMappings(mappings: Set[ActorRef]): Future[Set[PathMapping.MappingTerminated.type]] = {
      Future.traverse(mappings) {
        mapping => ProcessServiceActor.withLogging("Stop mappings") {
          (mapping ? PathMapping.TerminateMapping).mapTo[PathMapping.MappingTerminated.type]
        }
      }
    }

    // Cleanup steps run one after another: state write, template type reset to Unknown, mapping
    // stop, puzzle piece unmount, process node unmount, and finally finish or cancelSetup. A
    // failure stops the chain and is logged. The behaviour change below does not wait for any of
    // this.
    def cleanUpAndChangeBehaviour(processServiceState: ProcessServiceStateData): Unit = locally {
      logger.info(s"Changing unit state to $nextState and unmounting all functions...")

      unsubscribeForVesselVariantChanges(processServiceState.processRunPath)

      ProcessServiceActor.writeProcessStateFut(infoModelRoot, processStatePath, nextState).flatMap(response => {
        ProcessServiceActor.writeTemplateReference(infoModelRoot, bpcUnitRealm, None).flatMap(_ => {
          stopMappings(processServiceState.mappings).flatMap {
            _ => unmountPuzzlePieces(processServiceState.puzzlePieceRefs).flatMap {
              _ => unmountProcessPath(processServiceState.processMetadata.id.uuid).flatMap {
                _ => (if (nextState == ProcessState.Finished) finish(finishedStateData)
                else cancelSetup(processServiceState)).map(_ => ())
              }
            }
          }
        })
      }) recover {
        case NonFatal(t) =>
          stopCalibrationStateAggregation(processServiceState.calibrationStateAggregator)
          logger.error(
            s"""Could not stop the process named "${
              processServiceState.processMetadata.name
            }", id: ${
              processServiceState.processMetadata.id
            }""", t)
      }

      // Finished waits in finishing for the unit to be freed; Idle returns to idle directly.
      nextState match {
        case ProcessState.Finished => context become finishing(finishedStateData, subjectId)
        case ProcessState.Idle => becomeIdle()
        case other =>
          assertImpossible("Process stop MUST lead to either Idle or Finished. Not " + other)
      }
    }

    // Entered as the clock is told to stop. Cleanup waits for the clock's Stopped reply; busyAt
    // keeps renames and vessel changes handled meanwhile.
    def waitForStoppedClockToStopHistorySampling(processServiceState: ProcessServiceStateData): Receive =
      // busyAt keeps renames and vessel changes working while the actor waits for the clock.
      busyAt("Waiting for clock to stop before stopping history sampling", processServiceState)(processServiceState => locally[Receive] {
        case Stopped =>
          logger.info("Clock stopped for finished state, stopping history sampling...")
          cleanUpAndChangeBehaviour(processServiceState)
      })

    // The functions are sent their Stop commands first; the clock, which stops their actors, is
    // told to stop once those are answered (or failed).
    val functionsStopped = ProcessServiceActor.writeChangeFunctionCommandToPuzzlePieces(infoModelRoot, bpcUnitRealm, Cmd.Stop,
      processServiceState.puzzlePieceRefs).map(_ => ()).recover({
      case NonFatal(t) =>
        logger.error(
          s"""Could not stop the process named "${processServiceState.processMetadata.name}", id: ${processServiceState.processMetadata.id}""",
          t)
    })

    // The calibration aggregator is stopped before the clock is stopped and before the cleanup
    // begins.
    stopCalibrationStateAggregation(processServiceState.calibrationStateAggregator)

    // With a clock, cleanup only starts after the clock confirms Stopped. Without one, cleanup
    // starts immediately.
    clockOpt match {
      case Some(clock) =>
        functionsStopped.foreach(_ => clock ! AcknowledgedStop)
        context become waitForStoppedClockToStopHistorySampling(processServiceState)
      case None =>
        cleanUpAndChangeBehaviour(processServiceState)
    }
  }

  /**
   * Running keeps the clock and the cultivation-duration timer so that a stop can cancel the timer
   * and a pause can pause the clock.
   */
  final protected def running(processServiceState: ProcessServiceStateData,
                              clock: ActorRef,
                              cultivationDurationCancellable: Cancellable): Receive = {
    def receive(processServiceState: ProcessServiceStateData): Receive = {
      case ProcessServiceMessage.Process.Stop =>
        val subjectId = DefaultGlobalSubjectId
        // The duration timer is cancelled before stop, so the cultivation duration stops changing
        // once the process finishes.
        cultivationDurationCancellable.cancel()

        stop(processServiceState, Some(clock), ProcessState.Finished, subjectId)

      // The Paused state and the recording-session pause are written in the background. The clock
      // pause, event and behaviour change happen at once, and pausedAt records the moment for the
      // resume event.
      case ProcessServiceMessage.Process.Pause =>
        val subjectId = DefaultGlobalSubjectId

        ProcessServiceActor.writeProcessStateFut(infoModelRoot, processStatePath, ProcessState.Paused).foreach(response => {
          processServiceState.recordingSession.pause().foreach(unit => unit)
        })

        clock ! Pause
        eventSink(processPaused(processServiceState.processMetadata.name, position, activeProgramStateCanonicalPath,
          subject = Some(subjectId), proceduralContext = Some(processServiceState.processRunPath)))
        context become paused(processServiceState, clock, subjectId, cultivationDurationCancellable, nowUTC)
    }

    busyAt("running", processServiceState)(processServiceState => receive(processServiceState) orElse puzzlePieceMessageForward(processServiceState))
  }

  /**
   * pausedAt is the time the pause began. subjectId is the one recorded when Pause was handled.
   */
  private[this] def paused(processServiceState: ProcessServiceStateData, clock: ActorRef, subjectId: SubjectId,
                           cultivationDurationCancellable: Cancellable, pausedAt: DateTime): Receive = {
    def receive(processServiceState: ProcessServiceStateData): Receive = {
      case ProcessServiceMessage.Process.Resume =>
        ProcessServiceActor.writeProcessStateFut(infoModelRoot, processStatePath, ProcessState.Running).foreach(response => {
          processServiceState.recordingSession.resume().foreach(unit => unit)
        })

        clock ! Resume
        // The pause length is computed here: paused 300 seconds before Resume, the event carries a
        // 300-second duration.
        eventSink(processResumed(processServiceState.processMetadata.name, position, nowUTC - pausedAt, activeProgramStateCanonicalPath,
          subject = Some(subjectId), proceduralContext = Some(processServiceState.processRunPath)))
        context become running(processServiceState, clock, cultivationDurationCancellable)

      case ProcessServiceMessage.Process.Stop =>
        cultivationDurationCancellable.cancel()
        // Stopping from paused finishes the process just like stopping while running.
        stop(processServiceState, Some(clock), ProcessState.Finished, subjectId)
    }

    busyAt("paused", processServiceState)(processServiceState => receive(processServiceState) orElse puzzlePieceMessageForward(processServiceState))
  }

  /**
   * Waits for the process state to change from Finished to Idle. Nothing here writes Idle, so
   * another writer must free the unit. Not wrapped in busyAt, so renames arriving now are logged
   * as ignored.
   */
  final protected def finishing(processServiceState: ProcessServiceStateData, subject: SubjectId): Receive =
    receivingAt("finishing") {
      // The backquoted processStatePath matches only Changed messages for that exact path.
      case Changed(`processStatePath`, Some(ValueOnly(ProcessState.Finished)), ValueOnly(ProcessState.Idle)) =>
        val event = unitFreed(
          position,
          activeProgramStateCanonicalPath,
          subject = Some(subject),
          proceduralContext = Some(processServiceState.processRunPath))
        eventSink(event)
        becomeIdle()
    }

  /**
   * Starts a child actor that receives the function paths of all puzzle pieces and the run path.
   * Its reference is kept in the state data so stop can end it.
   */
  private[this] def startCalibrationStateAggregation(puzzlePieceRefs: Seq[PuzzlePieceReference],
                                                     processRunPath: Path): ActorRef =
    context.actorOf(CalibrationStateAggregator.Params(
      informationModelRoot = infoModelRoot,
      functionPaths = puzzlePieceRefs.map(_.imPath),
      processRunPath = processRunPath)
      .props)

  private[this] def stopCalibrationStateAggregation(aggregator: ActorRef): Unit = {
    // PoisonPill is queued like a normal message, so the aggregator first handles the messages
    // sent to it before this one.
    aggregator ! PoisonPill
  }

  /**
   * Finds the target puzzle piece by comparing the last element of its path with the last element
   * of the envelope's child reference; the first match receives the message. If no piece matches,
   * the message is dropped with a warning listing the known paths.
   */
  private[this] def puzzlePieceMessageForward(processServiceState: ProcessServiceStateData): Receive = {
    case ProcessServiceMessage.PuzzlePieceMessageEnvelope(childReference, message: PuzzlePieceMessage) =>
      logger.debug(s"Forward PuzzlePieceMessage $message to $childReference")
      processServiceState.puzzlePieceRefs
        .find(_.imPath.last == elementToPath(childReference).last)
        .map(ppRef => ppRef.actorRef ! message)
        .getOrElse(logger.warn(s"Could not resolve puzzle piece actor for $childReference and thus message $message was not delivered. " +
          s"Children are ${processServiceState.puzzlePieceRefs.map(_.imPath).mkString(", ")}"))
  }

  /**
   * Subscribes with default properties to the order number under the process node; cleanup in stop
   * unsubscribes the same path.
   */
  private[this] def subscribeForVesselVariantChanges(processRunPath: Path): Unit = {
    infoModelRoot ! AddressedV2(vesselOrderNumberPath(processRunPath), SessionData.defaultSystem, Subscribe())
  }

  private[this] def unsubscribeForVesselVariantChanges(processRunPath: Path): Unit = {
    infoModelRoot ! AddressedV2(vesselOrderNumberPath(processRunPath), SessionData.defaultSystem, Unsubscribe)
  }

  /**
   * Addresses the order-number variable that initialVesselKitDefinition creates, under the process
   * node's vessel-kit domain.
   */
  private[this] def vesselOrderNumberPath(processRunPath: Path): Path =
    processRunPath / BpcElements.VesselKitElement / BpcElements.OrderNumberElement

}

object ProcessServiceActor {

  /**
   * Return value of templateName when a template type is not recognised;
   * defaultProcessNameForTemplate checks for it.
   */
  private val UnknownTemplateName: String = "unknown"

  private def templateName(templateType: TemplateType.Symbol): String = {
    templateType match {
      case TemplateType.Microbial => "Microbial Fed-Batch"
      case TemplateType.CellCulture => "Cell Culture Fed-Batch"
      case _ => UnknownTemplateName
    }
  }

  /**
   * For example, Microbial gives "My Microbial Fed-Batch process", and any unrecognised type gives
   * "My bioprocess".
   */
  def defaultProcessNameForTemplate(template: TemplateType.Symbol): String = templateName(template) match {
    case UnknownTemplateName => "My bioprocess"
    case otherName => s"My $otherName process"
  }

  /**
   * The name variable is persisted immediately and is not writeable, starting as the given name
   * with Good quality.
   */
  private def initialNameDefinition(initialName: String): ChildDefinition = {
    val metadata = VariableMetadata[String](
      description = "The name of this bio process run.",
      immediatePersistence = true,
      writeable = false)

    ChildDefinition(
      ActiveProgramElements.NameElement,
      VariableDefinition(
        metadata,
        VariableValue(initialName, quality = Quality.Good))(
        ItemActorFactoryProvider.variableActorFactoryProvider)
    )
  }

  /**
   * A domain holding one order-number variable, which is neither writeable nor persisted
   * immediately and starts with the given order number.
   */
  private def initialVesselKitDefinition(orderNo: OrderNumber): ChildDefinition = {

    val metadata = VariableMetadata[String](
      description = "Ordernumber of selected vessel kit.",
      immediatePersistence = false,
      writeable = false)

    ChildDefinition(
      name = BpcElements.VesselKitElement,
      DomainDefinition(
        description = "Information to selected vessel kit.",
        children = Seq(
          ChildDefinition(
            name = BpcElements.OrderNumberElement,
            VariableDefinition(
              metadata,
              VariableValue(orderNo, quality = Quality.Good))(
              ItemActorFactoryProvider.variableActorFactoryProvider
            )
          )
        )
      )(ItemActorFactoryProvider.MutableDomainActorFactoryProvider)
    )
  }

  /**
   * Calculated flag on the process node, starting as false with Good quality.
   */
  private val isCalibratingChildDefinition: ChildDefinition = DefinitionsFactory.calculatedVariable(
    BpcDeviceRealm.FBS.IsCalibratingElement,
    false,
    "Indicates whether or not a puzzle piece has a currently calibrating or priming component.",
    Quality.Good
  )

  /**
   * Builds the extractor used as ProcessNameChanged. It matches only Changed messages for exactly
   * this path whose new value is a non-null String. For example, a rename from A to B with Good
   * quality yields (Some("A"), "B", Good).
   */
  private
  def changedString(path: Path): Unapply[Changed[VariableValue[String]], (Option[String], String, Quality.Symbol)] =
    Unapply[Changed[VariableValue[String]], (Option[String], String, Quality.Symbol)]({
      case Changed(`path`, oldState, newState)
        if newState != null && ValueType.StringValueType == newState.valueType && newState.value != null =>
        val oldName = oldState.map(_.value) //If there is a problem with that name, it will be handled in the receive method.

        Some((oldName, newState.value, newState.quality))
      case _ => None
    })

  /**
   * Data carried between behaviours. mappings are the path-mapping actors stopped in stop, and
   * puzzlePieceRefs keep the mount order. processRunPath is the canonical path of the process
   * node, and calibrationStateAggregator is the child stopped on stop.
   */
  case class ProcessServiceStateData(processMetadata: ProcessMetadata,
                                     template: Template,
                                     mappings: Set[ActorRef],
                                     processRunPath: CanonicalPath,
                                     puzzlePieceRefs: Seq[PuzzlePieceReference],
                                     recordingSession: RecordingSession,
                                     calibrationStateAggregator: ActorRef)

  /**
   * Prefixes the loaded template's name, so a template named T starts as "My T".
   */
  private def defaultInitialProcessName(templateName: String): String = "My " + templateName

  /**
   * Results of futures delivered back to the actor, so that behaviour changes happen while it
   * handles a message.
   */
  private sealed trait InternalMessage extends ADT

  private object InternalMessage extends Serializable {

    /**
     * Preparation succeeded; carries the state for setup.
     */
    case class Ready(initialProcessServiceStateData: ProcessServiceStateData) extends InternalMessage

    /**
     * Preparation failed; carries the id and the puzzle pieces to remove.
     */
    case class Failed(e: Throwable, processId: ProcessId, puzzlePieceRefs: Seq[PuzzlePieceReference]) extends InternalMessage

    /**
     * Inoculation succeeded; carries the running state and the time from which the cultivation
     * duration is measured.
     */
    case class Inoculated(runningStateData: ProcessServiceStateData, inoculationTime: DateTime) extends InternalMessage

    /**
     * Return to setup succeeded; carries the data with state Setup.
     */
    case class ReturnedToSetup(setupStateData: ProcessServiceStateData) extends InternalMessage

  }

  /**
   * Reads the key-functions list as the current value and applies f to it. When the result
   * differs, the same list is written to all four general lists, the key functions are read again
   * and the read must equal the new list. A different read value or reply shape fails the future
   * with NoSuchElementException or MatchError. An unchanged list causes no writes.
   */
  private[process] def changeAllGeneralFunctionListsFut(infoModelRoot: ActorRef, unitRealm: BpcUnitRealm)
                                                       (f: Seq[Path] => Seq[Path])
                                                       (implicit executionContext: ExecutionContext,
                                                        askTimeout: Timeout): Future[Seq[Path]] = {
    // Extractor for values holding a sequence of paths.
    val PSVT = ValueType.PathValueType.seqType

    def addressed(path: Path, operation: Operation) = AddressedV2(path, SessionData.defaultSystem, operation)

    def addressedKeyFunctionsReadFut: Future[Any] =
      infoModelRoot ? addressed(unitRealm.resolvePath(elementToPath(BaseElements.GeneralElementName) / UnitElements.KeyFunctionsElement), Read)

    // Writes the same list to all general function lists.
    def functionListWritesFut(pathListToWrite: Seq[Path]): Future[Seq[Any]] = {
      val operation = Write(VariableValue(pathListToWrite))
      val writes = Seq(
        addressed(unitRealm.resolvePath(elementToPath(BaseElements.GeneralElementName) / UnitElements.UnsortedInstalledFunctionsElement), operation),
        addressed(unitRealm.resolvePath(elementToPath(BaseElements.GeneralElementName) / UnitElements.InstalledFunctionsElement), operation),
        addressed(unitRealm.resolvePath(elementToPath(BaseElements.GeneralElementName) / UnitElements.InternalKeyFunctionsElement), operation),
        addressed(unitRealm.resolvePath(elementToPath(BaseElements.GeneralElementName) / UnitElements.KeyFunctionsElement), operation))

      // The four writes run in parallel and their replies are not inspected; only the re-read
      // checks the outcome.
      Future.traverse(writes)(infoModelRoot ? _)
    }

    // For example, with current [a, b] and f adding c, this writes [a, b, c] to the four lists,
    // reads the key functions back and returns [a, b, c].
    def changeFut(currentPaths: Seq[Path]): Future[Seq[Path]] = {
      val newPaths = f(currentPaths)
      if (newPaths != currentPaths) {
        for {
          _ <- functionListWritesFut(newPaths)
          ReadResponse(_, ValueOnly(PSVT(readPaths: Seq[Path]))) <- addressedKeyFunctionsReadFut
          if readPaths == newPaths
        } yield readPaths
      } else {
        Future.successful(newPaths)
      }
    }

    for {
      ReadResponse(_, ValueOnly(PSVT(paths))) <- addressedKeyFunctionsReadFut
      newPaths <- changeFut(paths)
    } yield newPaths
  }

  private[process] def addToUnsortedInstalledFunctionsFut(infoModelRoot: ActorRef, unitRealm: BpcUnitRealm, functionElement: ChildReference)
                                                         (implicit executionContext: ExecutionContext,
                                                          askTimeout: Timeout): Future[Seq[Path]] = {
    changeAllGeneralFunctionListsFut(infoModelRoot, unitRealm) { paths =>
      // Entries are realm-relative: the parent, then the functions element, then the function's
      // name.
      val pathToAdd: Path = ParentReference / UnitElements.FunctionsElement / functionElement

      // Adding a function that is already listed throws inside the future and fails it.
      assert(!paths.contains(pathToAdd), s"Unsorted installed functions already contains $pathToAdd")

      paths.:+(pathToAdd)
    }
  }

  private[process] def removeFromUnsortedInstalledFunctionsFut(infoModelRoot: ActorRef, unitRealm: BpcUnitRealm, functionElement: ChildReference)
                                                              (implicit executionContext: ExecutionContext,
                                                               askTimeout: Timeout): Future[Seq[Path]] = {
    changeAllGeneralFunctionListsFut(infoModelRoot, unitRealm) { paths =>
      val pathToRemove: Path = ParentReference / UnitElements.FunctionsElement / functionElement

      // Removing a function that is not listed fails the future; filterNot drops every equal
      // entry.
      assert(paths.contains(pathToRemove), s"Unsorted installed functions should contain $pathToRemove")

      paths.filterNot(_ == pathToRemove)
    }
  }

  /**
   * Destroy request for the function node under the realm's functions element.
   */
  private[this] def unmountFunctionAddressed(unitRealm: BpcUnitRealm, functionElement: ChildReference): AddressedV2[Destroy.type] = {
    AddressedV2(
      unitRealm.resolvePath(elementToPath(UnitElements.FunctionsElement) / functionElement),
      sessionData = SessionData.defaultSystem,
      operation = Destroy)
  }

  /**
   * Destroys the function node after logging its name; a reply other than DestroySuccess fails the
   * future.
   */
  private[process] def unmountFunctionFut(infoModelRoot: ActorRef, unitRealm: BpcUnitRealm, functionElement: ChildReference)
                                         (implicit logger: Logger,
                                          askTimeout: Timeout,
                                          executionContext: ExecutionContext): Future[DestroySuccess] = {
    logger.info(s"Unmounting $functionElement control function")

    withLogging("Unmount function")(
      (infoModelRoot ? unmountFunctionAddressed(unitRealm, functionElement)).mapTo[DestroySuccess])
  }

  /**
   * Writes the process state with its explicit value type. Callers either chain on the write or
   * fire it without waiting.
   */
  private
  def writeProcessStateFut(infoModelRoot: ActorRef, processStatePath: Path, processState: ProcessState.Symbol)
                          (implicit askTimeout: Timeout,
                           logger: Logger,
                           executionContext: ExecutionContext): Future[WriteResponse[UnitState.Symbol]] = {
    val value = VariableValue(processState)(ProcessState.ValueType)
    val msg = AddressedV2(processStatePath, SessionData.defaultSystem, Write(value))

    withLogging(s"Write process state $processState")(
      (infoModelRoot ? msg).mapTo[WriteResponse[UnitState.Symbol]])
  }

  /**
   * Asks every puzzle piece for its settings in parallel. Future.traverse keeps the input order,
   * and a reply other than RetrievedSettings fails with a MatchError.
   */
  private def puzzlePieceSettingsFuture(puzzlePieceRefs: Seq[PuzzlePieceReference])
                                       (implicit executionContext: ExecutionContext,
                                        timeout: Timeout): Future[Seq[PuzzlePieceSettings]] = {
    Future.traverse(puzzlePieceRefs)(ref =>
      (ref.actorRef ? PuzzlePieceActor.RetrieveSettings).map { case PuzzlePieceActor.RetrievedSettings(settings) => settings })
  }

  private def writeTemplateType(infoModelRoot: ActorRef, unitRealm: BpcUnitRealm, templateType: TemplateType.Symbol)
                               (implicit logger: Logger,
                                askTimeout: Timeout,
                                executionContext: ExecutionContext): Future[WriteResponse[_]] = {
    logger.info(s"Change template type of $unitRealm to $templateType")

    withLogging("Change template type") {
      // The template type variable sits under the unit's template path.
      val path = unitRealm.templatePath / BpcElements.TemplateTypeElement
      val value = VariableValue(templateType)(TemplateType.ValueType)

      (infoModelRoot ? AddressedV2(path, SessionData.defaultSystem, Write(value))).mapTo[WriteResponse[_]]
    }
  }

  /**
   * A reference carrying a TemplateType writes that type, and None writes Unknown when a process
   * ends. Any other kind of reference reaches assertImpossible.
   */
  private def writeTemplateReference(infoModelRoot: ActorRef, unitRealm: BpcUnitRealm, templateReferenceOpt: Option[TemplateReference])
                                    (implicit logger: Logger,
                                     askTimeout: Timeout,
                                     executionContext: ExecutionContext): Future[WriteResponse[_]] = {
    templateReferenceOpt match {
      case Some(TemplateReference.Valsavel(templateType)) =>
        writeTemplateType(infoModelRoot, unitRealm, templateType)
      case None =>
        writeTemplateType(infoModelRoot, unitRealm, TemplateType.Unknown)
      case _ =>
        assertImpossible("User and Process determined Templates are not yet supported.")
    }
  }

  /**
   * Writes the same command to the Cmd element of every given puzzle piece in parallel; an empty
   * sequence completes immediately with no writes.
   */
  private
  def writeChangeFunctionCommandToPuzzlePieces(infoModelRoot: ActorRef,
                                               unitRealm: BpcUnitRealm,
                                               cmdToChange: Cmd.Symbol,
                                               puzzlePiecesToChange: Seq[PuzzlePieceReference])
                                              (implicit askTimeout: Timeout,
                                               logger: Logger,
                                               exec: ExecutionContext): Future[Seq[WriteResponse[Cmd.Symbol]]] = {

    withLogging(s"Change cmd symbol to $cmdToChange")(
      Future.traverse(puzzlePiecesToChange)(reference => {
        val path = reference.imPath / FunctionSubElements.CmdElement
        val value = VariableValue(cmdToChange)(Cmd.ValueType)
        locally(infoModelRoot ? AddressedV2(path, SessionData.defaultSystem, Write(value))).mapTo[WriteResponse[Cmd.Symbol]]
      }))
  }

  /**
   * The by-name future is evaluated once, after the start message is logged, and its outcome is
   * logged when it completes. The same future is returned, so callers see the original result or
   * failure. An exception thrown while building the future is not caught here.
   */
  def withLogging[A](name: String)(future: => Future[A])
                    (implicit logger: Logger, executionContext: ExecutionContext): Future[A] = {
    logger.debug(s"$name will start")
    val f = future
    f.onComplete {
      case Failure(exception) =>
        logger.error(s"$name failed with $exception", exception)
      case Success(_) =>
        logger.debug(s"$name succeeded.")
    }
    f
  }

  /**
   * The child name comes from processId.asString, while mountProcessPath and writeRunPath use
   * processId.uuid.toString. Both must give the same text for this path to reach the mounted node.
   */
  private def processRunPath(unitRealm: BpcUnitRealm, processId: ProcessId): CanonicalPath =
    (unitRealm.processNode / ChildReference(processId.asString)).canonicalized

  /**
   * The recording includes three constant paths plus every hardware link found under the puzzle
   * pieces' function-block inputs and outputs. A missing inputs or outputs domain counts as empty,
   * and children without a hardware element or with a non-path value are skipped. For example, two
   * puzzle pieces mean four domain browses, then one browse per child and one read per hardware
   * link. Duplicate links merge in the set.
   */
  private def determineHistoryIncludes(puzzlePieceReferences: Seq[PuzzlePieceReference], infoModelRoot: ActorRef, unitRealm: BpcUnitRealm)
                                      (implicit executionContext: ExecutionContext, askTimeout: Timeout, logger: Logger): Future[Set[CanonicalPath]] = {
    val constantPaths: Set[CanonicalPath] = Set(
      DeviceBranch.defaultPrimaryUtcOffsetPath.canonicalized,
      unitRealm.resolvePath(elementToPath(UnitElements.FunctionsElement)),
      unitRealm.processRuntime.path.canonicalized
    )

    // Collects the hardware links of all input and output children of the puzzle pieces' function blocks.
    Future.traverse(puzzlePieceReferences.flatMap(ref => Set(inputsPath(ref.imPath), outputsPath(ref.imPath)))) { path =>
      (infoModelRoot ? AddressedV2(path, SessionData.defaultSystem, Browse)).flatMap {
        case _: PathNotFound =>
          logger.debug(s"Missing function block component @ $path. Probably intended.")
          Future.successful(Seq.empty[Option[CanonicalPath]])
        // Any other reply to the first-level browse, other than not found or a domain listing,
        // fails the future with a MatchError.
        case BrowseResponse(domainPath, DomainInfo(_, children, _)) =>
          Future.traverse(children) { child =>
            (infoModelRoot ? AddressedV2(domainPath / child, SessionData.defaultSystem, Browse)).flatMap {
              case BrowseResponse(childDomainPath, DomainInfo(_, childChildren, _))
                if childChildren.contains(BpcDeviceRealm.FBS.HardwareElement) =>
                (infoModelRoot ? AddressedV2(childDomainPath / BpcDeviceRealm.FBS.HardwareElement, SessionData.defaultSystem, Read)).map {
                  case ReadResponse(_, ValueOnly(ValueType.PathValueType(hardwarePath))) =>
                    Some(hardwarePath.canonicalized)
                  case other =>
                    logger.warn(s"$childDomainPath does not have a hardware link. -> $other")
                    None
                }
              case other =>
                logger.debug(s"Non domain input or output child: $other")
                Future.successful(None)
            }
          }
      }
    }.map(hardwarePaths => constantPaths ++ hardwarePaths.flatten.flatten)
  }

  /**
   * Inputs domain of a puzzle piece's function block, under its extensions element.
   */
  private[this] def inputsPath(functionPath: CanonicalPath): CanonicalPath = {
    functionPath / FunctionSubElements.ExtensionsElement / BpcDeviceRealm.FBS.FunctionBlockElement / BpcDeviceRealm.FBS.InputsElement
  }

  /**
   * Outputs domain, built the same way as inputsPath.
   */
  private[this] def outputsPath(functionPath: CanonicalPath): CanonicalPath = {
    functionPath / FunctionSubElements.ExtensionsElement / BpcDeviceRealm.FBS.FunctionBlockElement / BpcDeviceRealm.FBS.OutputsElement
  }

  /**
   * Props for a new service actor; the implicit event sink is captured in the constructor.
   */
  def props(unitRealm: BpcUnitRealm, infoModelRoot: ActorRef, processRecorder: ProcessRecorder,
            applicationConfig: BpcApplicationConfig, vesselVariantSelectionProvider: VesselVariantSelectionProvider)
           (implicit eventSink: EventSink): Props =
    Props(
      new ProcessServiceActor(unitRealm, infoModelRoot, processRecorder, applicationConfig, vesselVariantSelectionProvider)
    )
}
