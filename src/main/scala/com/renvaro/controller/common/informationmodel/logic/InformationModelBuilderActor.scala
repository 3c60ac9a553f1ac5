/*
 * Builds one unit's part of the information model in two message-driven phases. On
 * InternalSyncInitialized it reads every availability path and collects those that answer
 * Installed. It then asks the subclass hooks for definitions, writes the class list, and sends the
 * resulting node definitions back to itself as CreateNodes. It sends one Create per node and waits
 * until every expected child path is accounted for. Finally it writes the ordered
 * installed-function list, reports UnitModelDone to the root, hands config to the parent and
 * stops, keeping all progress in the parameters of the behaviours it installs with context become.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{Actor, ActorRef, PoisonPill}
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.constants.{GeneralElements, FunctionSubElements, BaseElements, UnitElements}
import com.renvaro.controller.common.informationmodel.factory.DefinitionsFactory
import com.renvaro.controller.common.informationmodel.logic.InformationModelBuilderActor.CreateNodes
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.{UnitModelDone, SystemConfig, EmptyConfig, InternalSyncInitialized}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.patterns.UnitFunctionsData
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.structure.PathElement._
import com.renvaro.controller.common.informationmodel.symbollists.Availability
import com.renvaro.controller.utils.logging.{LoggerFactory, DefaultLogging}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue, ValueOnly}
import com.renvaro.controller.utils.akka._
import com.renvaro.controller.utils.performance.Maybe
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Success}
import concurrent.ExecutionContext.Implicits.global

/**
 * This Actor investigates which elements need to be added to the Information Model.
 */
abstract class InformationModelBuilderActor extends Actor with DefaultLogging {

  /**
   * Implicit one-second timeout, picked up by any ask-style helper in scope that needs one.
   */
  implicit protected[this] val askTimeout: Timeout = 1.second

  implicit def loggerFactory: LoggerFactory

  protected[this] def informationModelRoot : ActorRef

  /**
   * Each path here must get exactly one reply (a value or PathNotFound), because the definitions
   * phase starts only once every path has been removed from the remaining list.
   */
  protected[this] def availablePaths : Seq[CanonicalPath]

  protected[this] def unitPath : Path
  /**
   * Lazy, so the abstract unitPath is not evaluated while the base class is being constructed.
   */
  private[this] lazy val unitFunctionsPath = unitPath / UnitElements.FunctionsElement

  protected[this] def unitFunctionsData : UnitFunctionsData

  protected[this] def definitionsFactory(availableFunctions : Seq[Path]) : Future[DefinitionsFactory]

  protected[this] def installedFunctions(availableFunctions : Seq[Path]) : Seq[Path]

  protected[this] def classes(availableFunctions : Seq[Path]) : Seq[String]

  protected[this] def components(installedFunctions : Seq[Path]) : Seq[(Path, ChildDefinition)]

  /**
   * Sent to the parent once all creates are resolved; subclasses override it to pass a real
   * configuration.
   */
  protected[this] def config: SystemConfig = EmptyConfig

  override def receive = {
    case InternalSyncInitialized =>
      logger debug "Builder Triggered! starting with read: " + availablePaths
      availablePaths foreach {
        path =>
          // All reads go out at once, and replies may arrive in any order; receiveAvailable
          // matches each reply by its path.
          informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Read)
      }
      // With no availability paths this goes straight to building definitions for an empty
      // function list.
      processRemainingAvailables(availablePaths, Seq.empty)

    case CreateNodes(nodes) => createNodes(nodes)
  }

  /**
   * Resolves to the nodes still to create: one child definition under the unit's Functions element
   * for each installed function, followed by the subclass's components.
   */
  protected[this] def processAvailableFunctions(availableFunctions : Seq[Path]) : Future[Seq[(Path, ChildDefinition)]] = {

    val functions = installedFunctions(availableFunctions)
    definitionsFactory(availableFunctions) map {

      factory =>

        // Timer functions get no definition. Each other path must end in a ChildReference; a path
        // that does not match throws inside map and fails the future.
        val functionDefinitions = functions withFilter (_.last != FunctionSubElements.TimerFunctionElement) map {
          case *::(_, name : ChildReference) =>
            factory functionDefinition name
        }

        val functionChildren = functionDefinitions map {
          definition =>
            (unitFunctionsPath, definition)
        }

        // Stores the class names of the available functions as a sequence-of-strings variable
        // under the unit's General element.
        informationModelRoot !<- AddressedV2( unitGeneralPath / GeneralElements.ClassesElement,
                                              SessionData.defaultSystem,
                                              Write(VariableValue(  classes(availableFunctions))(
                                                                    valueType = ValueType.seqValueTypeOf(ValueType.StringValueType))))

        functionChildren ++
        components(functions)
    }
  }

  lazy protected[this] val unitGeneralPath = unitPath / BaseElements.GeneralElementName
  lazy protected[this] val UnsortedInstalledFunctionsPath = unitGeneralPath / UnitElements.UnsortedInstalledFunctionsElement
  /**
   * Reports which functions really exist after creation, in the order given by
   * defaultFunctionsOrder.
   */
  protected[this] def processCreatedNodes(createdNodes : Seq[Path]) {
    object CreatedFunctionPath {
      def unapply(functionSubPath : Path) : Maybe[Path] = {
        // A multi-element sub-path counts as created when any created node ends with its first
        // element. For example, an entry a/b matches a created node .../Functions/a; a
        // single-element entry must match a node's whole ending.
        if(functionSubPath.elements.size > 1 && (createdNodes exists (_ endsWith functionSubPath.elements.head))){
          Maybe(functionSubPath)
        } else if(createdNodes exists (_ endsWith functionSubPath)) {
          Maybe(functionSubPath)
        } else Maybe.Nothing
      }
    }
    val installedFunctions = unitFunctionsData.defaultFunctionsOrder collect {
      case CreatedFunctionPath(path) =>
        // Each matched entry becomes relative to the General element, for example a/b turns into
        // ../Functions/a/b.
        ParentReference / UnitElements.FunctionsElement ++ path
    }
    informationModelRoot !<- AddressedV2(
      UnsortedInstalledFunctionsPath,
      SessionData.defaultSystem,
      Write(VariableValue( value = installedFunctions)(
        valueType = ValueType.seqValueTypeOf(ValueType.PathValueType))))
  }

  private[this] def receiveAvailable(remaining : Seq[CanonicalPath], availableFunctions : Seq[Path]) : Receive = {

    case ReadResponse(path, ValueOnly(Availability.Installed)) =>
      logger debug path + " is " + Availability.Installed.name
      // Installed paths are appended in reply order; any other value or a PathNotFound just
      // removes the path.
      processRemainingAvailables(remaining filterNot (_ == path), availableFunctions :+ path)

    case ReadResponse(path, ValueOnly(value)) =>
      logger debug path + " is " + value
      processRemainingAvailables(remaining filterNot (_ == path), availableFunctions)

    case PathNotFound(path, _, _) =>
      logger debug path + " availability is not implemented! "
      processRemainingAvailables(remaining filterNot (_ == path), availableFunctions)

    case CreateNodes(nodes) => createNodes(nodes)

    // Anything else is logged and ignored, and the actor keeps the current waiting state.
    case other => logger warn "Unexpected message received while waiting for Read(_ / Available): " + other
  }

  /**
   * remaining holds the expected domain/name paths that have no answer yet; createdNodes collects
   * those known to exist.
   */
  private[this] def receiveCreateResponses(remaining : Seq[Path], createdNodes : Seq[Path]) : Receive = {
    case CreateSuccess(domainPath, oldDomInfo, newDomInfo) =>
      // New children are found by comparing the domain's child lists before and after. For
      // example, children {a} before and {a, b} after at /x give /x/b.
      val newChildren = newDomInfo.children filterNot (oldDomInfo.children contains _) map (domainPath / _)
      newChildren foreach { path => logger debug "Successfully created node at " + path }
      val newRemaining = remaining filterNot (newChildren contains _)
      val newCreatedNodes = createdNodes ++ newChildren
      processRemainingCreates(newRemaining, newCreatedNodes)

    case CreateDuplication(path) =>
      logger warn "Unable to create node for " + path + " because it was already there!"
      // An existing node still counts as created, so it can appear in the installed-function list.
      processRemainingCreates(remaining filterNot (_ == path), createdNodes :+ path)

    // The expected path is the parent path plus the requested child name, which is what remaining
    // holds.
    case PathNotFound(path, _, Create(name, _)) =>
      logger warn "Unable to create node for " + path + " because the parent domain does not exist!"
      //Cannot continue with this node because the parent does not exist (which also means that its children would not be made)
      processRemainingCreates(remaining filterNot (_ == path / name), createdNodes)

    case ChildrenImmutable(path, child) =>
      logger error "Unable to create node because " + path + " is immutable! " + child + " could not be created."
      // Stops without sending UnitModelDone or the config, so neither the root nor the parent
      // hears of completion.
      context stop self
  }

  private[this] def createNodes(nodesToCreate : Seq[(Path, ChildDefinition)]) {
    if(nodesToCreate nonEmpty){
      nodesToCreate foreach {
        case (domainPath, child) =>
          // Every Create is sent before any reply is awaited, so replies can arrive in any order.
          informationModelRoot ! AddressedV2(domainPath, SessionData.defaultSystem, Create(child))
      }
      context become receiveCreateResponses(nodesToCreate map {
        case (path, child) =>
          path / child.name
      }, Seq.empty)
    } else {
      // With nothing to create, the finishing steps run at once.
      processRemainingCreates(Seq.empty, Seq.empty)
    }
  }

  private[this] def processRemainingAvailables(remaining : Seq[CanonicalPath], availableFunctions : Seq[Path]){
    if(remaining isEmpty){
      // The future completes on the global execution context, so its result comes back as a
      // CreateNodes message and is handled on the actor's own thread; context must not be used
      // inside the callback. A failure is logged and stops the builder, as an immutable domain does.
      val mySelf = self
      processAvailableFunctions(availableFunctions) onComplete {
        case Success(nodes) => mySelf ! CreateNodes(nodes)
        case Failure(reason) => logger error ("Unable to create the definitions for " + unitPath, reason); mySelf ! PoisonPill
      }
    } else {
      // Keeps waiting for the outstanding availability replies.
      context become receiveAvailable(remaining, availableFunctions)
    }
  }

  private[this] def processRemainingCreates(remaining : Seq[Path], createdNodes : Seq[Path]) {
    if(remaining isEmpty){
      logger debug "All done, set installed functions and send LifeCycleMessage..."
      // The installed list is written before UnitModelDone is sent to the root.
      processCreatedNodes(createdNodes)
      informationModelRoot ! UnitModelDone(unitPath)
      context.parent ! config
      context stop self
    } else {
      context become receiveCreateResponses(remaining, createdNodes)
    }
  }

}

object InformationModelBuilderActor{
  /**
   * Private, so only this actor can deliver it to itself, after its definitions future completes.
   */
  private case class CreateNodes(nodes : Seq[(Path, ChildDefinition)])
}
