package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{OneForOneStrategy, SupervisorStrategy, Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.binding.BoundVariable
import com.renvaro.controller.common.informationmodel.constants.{UnitBranch, BaseElements}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.patterns.UnitFunctionsData
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.variables.ValueType.PathValueType
import com.renvaro.controller.common.informationmodel.variables.ValueOnly
import com.renvaro.controller.common.informationmodel.{InformationModelComponent}
import com.renvaro.controller.utils.logging.{DefaultLogging, LoggingComponent}
import scala.concurrent.duration._
import language.postfixOps

/**
 * This InformationModelFunctionsActor is meant as a supervisor for multiple internal logic actors, which perform one or more functions
 * which are represented in the information model.
 * This class reads the installed functions of the unit and starts actors which implement those function blocks.
 * Actors of functions which are no longer installed are stopped, actors of newly installed functions are started.
 * In order to do this there are abstract functions which need to be implemented by the specific machine controller
 */

import InformationModelFunctionsActor._

object InformationModelFunctionsActor {

  /**
   * Base trait for the actor's messages
   */
  sealed trait Message

  /**
   * A message to update the internal mappings actor
   */
  case class UpdateMappings(mappings: Map[BoundVariable[_],Mapping])
}
abstract class InformationModelFunctionsActor extends Actor with LoggingComponent with InformationModelComponent with DefaultLogging {

  //This is a definition of the path on the unit which contains the unsortedinstalledfunctions
  private val InstalledFunctionsPath = (unitPath ++ UnitBranch.UnsortedInstalledFunctionsPath).canonicalized

  //The mappings to synchronize for the given enabled functions
  protected def mappings(enabledFunctions: Seq[CanonicalPath]): Map[BoundVariable[_], Mapping]

  //Path to the element embedding the information model functions. Its the root branch which contains
  //the functionenablingunit
  def unitPath: Path

  /**
   * This function returns Props for the relevant actors we care about enabling or disabling
   * @return New Props for internal logic actors we supervise
   */
  protected def externalLogicActorProps(enabledFunctions: Seq[CanonicalPath]): Map[String, Props]

  //Functions data of the unit, providing the key functions filter
  protected def unitFunctionsData: UnitFunctionsData

  val includeOwnChanges = true

  /**
   * This holds a reference to the single synch child so that later responses update it instead of
   * creating another.
   */
  private var internalSynchActor: Option[ActorRef] = None

  /**
   * This maps each child name to its actor and is the basis for the start/stop diff in
   * updateLogic.
   */
  private var externalLogicActors: Map[String, ActorRef] = Map.empty

  /**
   * Customize supervisor strategy to allow for 5 retries withing 10 seconds, before the supervised child is stopped.
   * @return SupervisorStrategy to use for supervising the child actors.
   */
  override def supervisorStrategy: SupervisorStrategy = {
    // Any child failure leads to a restart. A child that fails more than 5 times within 10 seconds
    // is stopped.
    OneForOneStrategy(maxNrOfRetries = 5, withinTimeRange = 10 seconds) {
      case _ => SupervisorStrategy.restart
    }
  }

  override def preStart() {
    super.preStart()
    // start the child actor updating the key functions
    context.actorOf(Props(new KeyFunctionsUpdater(informationModelRoot, unitPath / BaseElements.GeneralElementName, unitFunctionsData.keyFunctionsFilter)), "KeyFunctionsUpdater")
    //The final step is to request the installed functions, the expected response will lead to an update of the logic components
    informationModelRoot ! AddressedV2(InstalledFunctionsPath, SessionData.defaultSystem, Read)
  }

  override def receive: Receive = {
    // InstalledFunctionsPath is a capitalized stable identifier, so this pattern compares the
    // response path for equality instead of binding a new name. Read responses for any other path
    // go unhandled.
    case ReadResponse(InstalledFunctionsPath, ValueOnly(PathValueType.seqType(installedFunctionsS))) =>
      // An empty list only logs. No logic or synch actors are started and the read is not
      // repeated.
      if (!installedFunctionsS.isEmpty) {
        //When we receive an InstalledFunctionsMessage we take that list and update our external logic
          val installedFunctions = installedFunctionsS.map((fs: Path) => (unitPath ++ UnitBranch.UnitGeneralPath ++ fs).canonicalized)
        // The synch mappings are updated before the logic actors are started or stopped.
        updateSynch(installedFunctions)
        updateLogic(installedFunctions)
      } else {
        //this should not happen! its useless to start internalSynch actor if we dont know which enabling flags to expect
        logger.error("Received read response without installed functions. " +
          "At this point InstalledFunctions MUST NOT be EMPTY!")
      }
  }

  private[this] def updateSynch(installedFunctions: Seq[CanonicalPath]) {
    //The installed functions are passed to the mappings function to obtain only the relevant mappings subset.
    val newMappings = mappings(installedFunctions)

    // With no mappings, no synch actor is created, and an existing one keeps its previous
    // mappings.
    if (!newMappings.isEmpty) {
      internalSynchActor match {
        //Create a new actor with the many mappings as parameter to the props function.
        case None => {
          // The actor is created once and afterwards reused through UpdateMappings, so the fixed
          // child name is never taken twice.
          internalSynchActor = Some(context.actorOf(Props(new SingleSourceMappingsActor(informationModelRoot, newMappings)), "ExternalInternalSynch"))
        }
        //If an actor already exists we only send it a message requesting a model update.
        case Some(synchActor) => {
          synchActor ! UpdateMappings(newMappings)
        }
      }
    }
  }

  /**
   * Children are diffed by name only. With current {A, B} and new {B, C}, A is stopped, C is
   * started and B keeps running with its old props.
   */
  private[this] def updateLogic(installedFunctions: Seq[CanonicalPath]) {
    //Here we first construct the list of props representing the functionblocks which should be present
    val newLogicProps = externalLogicActorProps(installedFunctions)

    //Calculate which, if any of the current actor refs should be stopped
    val actorsToStop = externalLogicActors.filterKeys(!newLogicProps.keySet(_)).keySet

    //Calculate which of the new function blocks must be started
    val actorsToStart = newLogicProps.filterKeys(!externalLogicActors.keySet(_))

    //Stop the actors which are no longer needed
    externalLogicActors.filterKeys(actorsToStop).values.foreach(context.stop)

    //Also remove them from the existing logic actors
    externalLogicActors --= actorsToStop

    //Start and add the newly created actors.
    externalLogicActors ++= actorsToStart map { case (actorName,props) =>

       // Child names must be unique, so a props key must not be "KeyFunctionsUpdater" or
       // "ExternalInternalSynch".
       actorName -> context.actorOf(props, actorName)

    }
  }

}
