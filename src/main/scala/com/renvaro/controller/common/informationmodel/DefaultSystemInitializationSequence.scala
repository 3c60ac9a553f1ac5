/*
 * Decides which startup actions run once which initialization message arrives. The trait builds a
 * table of named starter Props, each wrapping a partial function that reacts to one message, such
 * as AllUnitModelsReady or ImmediatePersistenceInitialized, by starting a component, spawning
 * actors or forwarding the message. namedStarterProps merges the common table with
 * application-specific starters and rejects duplicate names. The companion object keeps a
 * termination flag and the periodic-function schedules, and both are read and written under its
 * own lock.
 */
package com.renvaro.controller.common.informationmodel

import java.util.concurrent.atomic.AtomicBoolean

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import com.renvaro.controller.common.informationmodel.binding.BoundVariable
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, UnitElements}
import com.renvaro.controller.common.informationmodel.events.EventLogComponent
import com.renvaro.controller.common.informationmodel.logic.Mapping.SameTypeMapping
import com.renvaro.controller.common.informationmodel.logic.NetworkServiceLogicComponent.StartRemoteAccessServiceManager
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor._
import com.renvaro.controller.common.informationmodel.logic.{InformationModelBuilderManager, SingleSourceMappingsActor, SynchronizationComponent}
import com.renvaro.controller.common.informationmodel.periodicfunctions.{PeriodicFunctionDefinition, PeriodicFunctionScheduler, ScheduleControl}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.utils.akka.{ActorSystemComponent, actorPropsForStopCondition, oneShotActorPropsForReceive}
import com.renvaro.controller.utils.logging.LoggerFactory

/**
 * This is the default logic, when and which actor providing logic elements to the information model should be started.
 * The actors are started, depending on certain event triggered by other actors (e.g. after the config has been loaded etc).
 *
 */
trait DefaultSystemInitializationSequence extends MonolithicInfoModelProviderComponent {
  // A concrete class must also mix in these components; the starters use members such as
  // actorSystem, eventLogActor and startExternalSynch without defining them here.
  this: EventLogComponent with InformationmodelConfigComponent with SynchronizationComponent with ActorSystemComponent =>

  /**
   * The hooks below are filled in by the concrete class; those given an empty body or Map.empty
   * here are optional and do nothing unless overridden.
   */
  protected[this] def historyInitActor: ActorRef

  protected[this] def functionDataInitializingActor: ActorRef

  protected[this] def unitModelBuilderPropsByName: Map[String, Props]

  protected[this] def installedFunctionsOrderingProps: Map[String, Props]

  protected[this] def unitStateLogicProps: Map[String, Props]

  protected[this] def aggregateAlarmLogicProps: Map[String, Props]

  /**
   * With the default empty map, CloudConnectivityStarter spawns no actors.
   */
  protected[this] def cloudLogicPropsByName: Map[String, Props] = Map.empty

  protected[this] def startAndroidPropertyWatcher(): Unit = {}

  protected[this] def periodicFunctions: Seq[PeriodicFunctionDefinition]

  protected[this] def startImmediatePersistence(): Unit

  protected[this] def setupDeviceInformationInIM(): Unit

  protected[this] def startEepromPersistence(): Unit

  protected[this] def startFatalErrorScreenUpdater(): Unit

  protected[this] def startSystemClock(): Unit

  protected[this] def startSystemIdLogic(): Unit

  protected[this] def startEventStreamToBroadcastActor(): Unit = {}

  protected[this] def startIncarnationIdLogic(): Unit = {}

  protected[this] def startMaintenanceAndQualificationLogic(): Unit

  protected[this] def ntpServerInformationModelPath: Path

  protected[this] def startNTPServerSettingSyncActor(): Unit = {}

  protected[this] def checkApplicationVersion(newDatabaseFileCreated: Boolean): Unit

  def remoteAccessServiceManager: ActorRef

  protected[this] def needsUnitModelBuilder: Boolean

  protected[this] def initNotificationBar(): Unit

  /**
   * Volatile because the AllUnitModelsReadySetter starter writes it on an actor thread while
   * isUnitModelReady may read it from any thread.
   */
  @volatile private[this] var _areAllUnitsReady: Boolean = false

  // a newly created initialization sequence clears the termination flag shared through the companion
  DefaultSystemInitializationSequence.isTerminated.set(false)

  def isUnitModelReady: Boolean = _areAllUnitsReady

  /**
   * Builds a SingleSourceMappingsActor for one unit, binding the unit's internal key-functions
   * element, typed as a sequence of paths, to a same-type mapping over the unit's key-functions
   * element; both paths sit under unitPath and its general element.
   */
  protected[this] def keyFunctionSyncProps(unitPath: Path): Props = {
    Props(new SingleSourceMappingsActor(informationModelRoot, Map(
      BoundVariable(unitPath / BaseElements.GeneralElementName / UnitElements.InternalKeyFunctionsElement)(
        ValueType.seqValueTypeOf(ValueType.PathValueType)) -> SameTypeMapping(Seq(unitPath / BaseElements.GeneralElementName / UnitElements.KeyFunctionsElement))
    )))
  }

  protected[this] def applicationSpecificStarters: Map[String, Props] = Map.empty

  /**
   * Final so that subclasses add starters only through applicationSpecificStarters. require throws
   * IllegalArgumentException if any name is in both maps, e.g. an application starter named
   * "SystemSetup" fails with Set(SystemSetup) in the message; since duplicates are rejected, the
   * order of ++ does not matter here.
   */
  final override def namedStarterProps: Map[String, Props] = {
    val common = commonStarters
    val app = applicationSpecificStarters
    require(common.keySet.intersect(app.keySet).isEmpty, s"Common and application specific starters MUST all have unique names. Not unique: ${common.keySet.intersect(app.keySet)}")
    common ++ app
  }

  /**
   * A def, so the builder Props are rebuilt on each call; with needsUnitModelBuilder false no
   * InformationModelBuilderManager entry exists.
   */
  private[this] def unitModelBuilderProps: Map[String, Props] = if (needsUnitModelBuilder) {
    Map("InformationModelBuilderManager" -> InformationModelBuilderManager.props(informationModelRoot, unitModelBuilderPropsByName))
  } else Map.empty

  /**
   * The MaintenanceAndQualificationStarter below waits for this same SystemReady message.
   */
  protected[this] def systemReady(): Unit = informationModelRoot ! SystemReady

  /**
   * Map ++ keeps the right-hand value on equal keys, so an entry in
   * installedFunctionsOrderingProps with the same name as a common starter replaces it, and
   * namedStarterProps does not check for that.
   */
  private[this] def commonStarters: Map[String, Props] = unitModelBuilderProps ++ Map(
    "EventStreamToBroadcastStarter" -> oneShotActorPropsForReceive {
      case InternalSyncInitialized =>
        startEventStreamToBroadcastActor()
    }, "AndroidPropertyWatcher" -> oneShotActorPropsForReceive {
      case AllUnitModelsReady(_) =>
        startAndroidPropertyWatcher()
    }, "ImmediatePersistenceStarter" -> oneShotActorPropsForReceive {
      case AllUnitModelsReady(_) =>
        startImmediatePersistence()
    }, "HistoryInitStarter" -> oneShotActorPropsForReceive {
      case allUnitsReady@AllUnitModelsReady(_) =>
        historyInitActor ! allUnitsReady
    }, "FunctionDataInitializerStarter" -> oneShotActorPropsForReceive {
      case allUnitsReady@AllUnitModelsReady(_) =>
        functionDataInitializingActor ! allUnitsReady
    }, "KeyFunctionsSyncStarter" -> actorPropsForStopCondition {
      case UnitModelDone(path) =>
        actorSystem.actorOf(keyFunctionSyncProps(path), "KeyFunctionsUpdate_" + path.last.toString)
        false
      case AllUnitModelsReady(_) =>
        true
    }, "EventLogStarter" -> oneShotActorPropsForReceive {
      case allUnitsReady@AllUnitModelsReady(_) =>
        eventLogActor ! allUnitsReady
    }, "FatalErrorScreenUpdaterStarter" -> oneShotActorPropsForReceive {
      case AllUnitModelsReady(_) =>
        startFatalErrorScreenUpdater()
    }, "RemoteAccessManagerStarter" -> oneShotActorPropsForReceive {
      case AllUnitModelsReady(_) =>
        remoteAccessServiceManager ! StartRemoteAccessServiceManager
    }, "SystemClockStarter" -> oneShotActorPropsForReceive {
      case AllUnitModelsReady(_) =>
        startSystemClock()
    }, "NTPServerSettingSync" -> oneShotActorPropsForReceive {
      case AllUnitModelsReady(_) =>
        startNTPServerSettingSyncActor()
    }, "AllUnitModelsReadySetter" -> oneShotActorPropsForReceive {
      case AllUnitModelsReady(_) =>
        // Once set, isUnitModelReady returns true; it is never reset to false in this trait.
        _areAllUnitsReady = true
    }, "ApplicationUpdateChecker" -> oneShotActorPropsForReceive {
      // ImmediatePersistenceInitialized carries a config and a flag telling whether a new database
      // file was created; several starters below react to the same message, each using only the
      // part it needs.
      case ImmediatePersistenceInitialized(_, newDatabaseFileCreated) =>
        checkApplicationVersion(newDatabaseFileCreated)
    }, "ExternalLogicStarter" -> oneShotActorPropsForReceive {
      case ImmediatePersistenceInitialized(config, _) =>
        startExternalSynch(config)
    }, "UnitStateStarter" -> oneShotActorPropsForReceive {
      case ImmediatePersistenceInitialized(_, _) =>
        // Each map key becomes the name of a new top-level actor built from its Props.
        unitStateLogicProps.foreach { case (name, props) => actorSystem.actorOf(props, name) }
    }, "UnitAggregateAlarmsStarter" -> oneShotActorPropsForReceive {
      case ImmediatePersistenceInitialized(_, _) =>
        aggregateAlarmLogicProps.foreach { case (name, props) => actorSystem.actorOf(props, name) }
    }, "PeriodicFunctionsStarter" -> Props(new DefaultSystemInitializationSequence.PeriodicFunctionsStarter(informationModelRoot, actorSystem, periodicFunctions)(loggerFactory)),
    "SystemSetup" -> oneShotActorPropsForReceive {
      // Device information and EEPROM persistence are started before SystemReady is sent, so the
      // maintenance and qualification logic starts only after both calls have returned.
      case ImmediatePersistenceInitialized(_, _) =>
        setupDeviceInformationInIM()
        startEepromPersistence()
        systemReady()
    }, "IncarnationIdStarter" -> oneShotActorPropsForReceive {
      case ImmediatePersistenceInitialized(_, _) =>
        startIncarnationIdLogic()
    }, "CloudConnectivityStarter" -> oneShotActorPropsForReceive {
      case ImmediatePersistenceInitialized(_, _) =>
        cloudLogicPropsByName.foreach { case (name, props) => actorSystem.actorOf(props, name) }
    }, "SystemIdLogicStarter" -> oneShotActorPropsForReceive {
      case EEPROMPersistenceInitialized =>
        startSystemIdLogic()
    }, "MaintenanceAndQualificationStarter" -> oneShotActorPropsForReceive {
      case SystemReady =>
        startMaintenanceAndQualificationLogic()
    }) ++ installedFunctionsOrderingProps
}

object DefaultSystemInitializationSequence {
  /**
   * Holds the object lock so it cannot interleave with PeriodicFunctionsStarter: either the
   * schedules already exist and are cancelled here, or the starter later sees the flag set and
   * creates none.
   */
  protected def onTerminate(): Unit = synchronized {
    isTerminated.set(true)
    scheduleControl.foreach(_.cancel())
  }

  private val isTerminated = new AtomicBoolean(false)
  /**
   * Replaced as a whole rather than appended to, and only ever written under the object lock.
   */
  private[this] var scheduleControl: Seq[ScheduleControl] = Seq.empty

  /**
   * Unlike the table-built starters, this is a plain actor that waits for InitializationComplete,
   * schedules every periodic function definition against informationModelRoot, and then stops
   * itself.
   */
  private class PeriodicFunctionsStarter(informationModelRoot: ActorRef, actorSystem: ActorSystem, periodicFunctions: Seq[PeriodicFunctionDefinition])(implicit val loggerFactory: LoggerFactory) extends Actor {

    def receive: Receive = {
      case InitializationComplete =>
        DefaultSystemInitializationSequence.synchronized {
          if (!isTerminated.get) {
            scheduleControl = periodicFunctions.map { definition =>
              PeriodicFunctionScheduler.schedulePeriodically(informationModelRoot, definition)(actorSystem)
            }
          }
        }
        // Stops after the first InitializationComplete, including when termination was already
        // flagged and nothing was scheduled.
        context.stop(self)
    }
  }
}
