/*
 * Mirrors bootloader component update progress into the information model through messages to
 * informationmodelRoot. The actor starts in initializing, where the first aggregated progress
 * either stops it at once (fatal failure or no components) or makes it send one Create per
 * component detail. It then waits in waitingForCreated until every requested child is confirmed or
 * rejected, and either stops (result already decided) or moves to updating. In updating, each
 * aggregated progress writes per-component state and progress plus the aggregate state and
 * progress, and the actor stops itself when the result is final.
 */
package com.valsavel.bpc.sync

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, DeviceElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.factory.DefinitionsFactory._
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, ChildrenImmutable, Create, CreateDuplication, CreateSuccess, InvalidChildPattern, SessionData, Write}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.common.informationmodel.variables.ValueType.{IntValueType, PathValueType}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.progress.Progress
import com.renvaro.controller.utils.progress.Progress.Result._
import com.renvaro.controller.utils.progress.Progress.{Aggregated, Detail}
import com.valsavel.bpc.constants.UpdateElements
import com.valsavel.bpc.modbus.bootloader.Api.BootloaderIdentifier
import com.valsavel.bpc.realm.BpcDeviceRealm

class ComponentUpdateObserver(informationmodelRoot: ActorRef) extends Actor with AkkaLogging {

  import ComponentUpdateObserver.stateFromResult

  /**
   * Switching behaviour before any message arrives makes initializing the first handler; receive,
   * an empty Map, matches nothing.
   */
  override def preStart(): Unit = context.become(initializing)

  override def receive: Receive = Map.empty

  private[this] def initializing: Receive = {

    case error: Aggregated.FailedFatally =>
      writeAggregated(error)
      logger.error("Component updates failed fatally.")
      startSyncAndDie()

    case initialProgress: Aggregated.Default[_]
      if initialProgress.details.nonEmpty =>

      // Children are numbered from 1, so two details become children numbered 1 and 2; each detail
      // is expected to carry a BootloaderIdentifier for this pattern to match.
      val pendingCreates: Map[ChildDefinition, BootloaderIdentifier] = initialProgress.details.zipWithIndex.map {
        case (detail @ Detail(uID: BootloaderIdentifier), index) => createComponentNode(index + 1, uID, detail)
      }(collection.breakOut)

      // Paths reuse each child's name so that writeComponents later addresses exactly the nodes
      // created here.
      val pendingPaths: Map[BootloaderIdentifier, Path] = pendingCreates.map {
        case (child, uid) => uid -> (BpcDeviceRealm.PendingUpdatesPath / DeviceElements.ComponentsElement / child.name)
      }(collection.breakOut)

      context.become(waitingForCreated(initialProgress, pendingCreates, pendingPaths))

    // Reached only with empty details because of the guard on the case above.
    case initialProgress: Aggregated.Default[_] =>
      assert(initialProgress.result == Success, "Aggregated progress with empty child components MUST be a 'SUCCESS'.")
      logger.debug("No updates required.")
      writeAggregated(initialProgress)
      startSyncAndDie()

  }

  /**
   * Progress messages that arrive in this state are not matched here; only replies to the Create
   * messages are handled.
   */
  private[this] def waitingForCreated(initialProgress : Aggregated.Default[_],
                                pendingCreates: Map[ChildDefinition, BootloaderIdentifier],
                                pathByUid : Map[BootloaderIdentifier, Path]) : Receive = {

    case CreateSuccess(domPath, oldDomInfo, newDomInfo) =>
      // The names present after the create but not before are the children this reply confirms.
      val diff = newDomInfo.children.diff(oldDomInfo.children).toSet
      logger.debug(s"Successfully created $diff components into pending updates $domPath.")
      onComponentsProcessed(initialProgress, diff, pendingCreates, pathByUid)

    case CreateDuplication(itemPath) =>
      logger.error(s"Unable to create $itemPath because it already exists.")
      // A duplicate still counts as answered so waiting can finish; the last path element is the
      // child name.
      onComponentsProcessed(initialProgress, Set(itemPath.last), pendingCreates, pathByUid)

    case InvalidChildPattern(domPath, itemName, _, patternType) =>
      logger.error(s"Unable to create $itemName because it does not conform to $domPath pattern type $patternType.")
      onComponentsProcessed(initialProgress, Set(itemName), pendingCreates, pathByUid)

    case ChildrenImmutable(domPath, itemName) =>
      logger.error(s"Unable to create $itemName because $domPath is not a mutable domain.")
      onComponentsProcessed(initialProgress, Set(itemName), pendingCreates, pathByUid)
  }

  private[this] def updating(pathByUid : Map[BootloaderIdentifier, Path]) : Receive = {

    case error: Aggregated.FailedFatally =>
      writeAggregated(error)
      logger.error("Component updates failed fatally.")
      startSyncAndDie()

    // Each progress message updates every component node first and then the aggregate values.
    case componentProgress: Aggregated.Default[_] =>

      logger.debug(s"Bootloader update progress at ${componentProgress.value} with ${componentProgress.result}.")

      writeComponents(componentProgress, pathByUid)
      writeAggregated(componentProgress)

      // Unknown means the update is still running; Success, Failure or Canceled is final.
      if (componentProgress.result != Unknown) {
        logger.debug(s"Bootloader update is complete with result ${componentProgress.result}. Starting internal synch now ...")
        startSyncAndDie()
      }

  }

  /**
   * Only stops this actor; no other message is sent here.
   */
  private[this] def startSyncAndDie(): Unit = {
    context.stop(self)
  }

  private[this] def writeComponents(p : Progress.Aggregated.Default[_], pathByIdentifier: Map[BootloaderIdentifier, Path]) : Unit = {
    p.details.foreach {
      case detail @ Detail(identifier: BootloaderIdentifier) =>
        // Map.apply throws if an identifier was not among the details seen at initialization.
        val componentPath = pathByIdentifier(identifier)
        informationmodelRoot ! AddressedV2(componentPath / FunctionSubElements.StateElement, SessionData.defaultSystem, Write(VariableValue(stateFromResult(detail.result))(State.ValueType)))
        informationmodelRoot ! AddressedV2(componentPath / UpdateElements.ProgressElement, SessionData.defaultSystem, Write(VariableValue(detail.value)(IntValueType)))
    }
  }

  private[this] def onComponentsProcessed(initialProgress: Aggregated.Default[_],
                                    processed : Set[PathElement],
                                    pendingCreates: Map[ChildDefinition, BootloaderIdentifier],
                                    pathByUid : Map[BootloaderIdentifier, Path]) : Unit = {

    // Pending entries are removed by child name, the element every reply reports.
    val newPending = pendingCreates.filterNot {
      case (c, _) => processed.contains(c.name)
    }

    // Still waiting keeps the narrowed map; once all are answered, a non-Unknown initial result
    // means the update already ended, so the actor stops instead of tracking progress.
    if(newPending.nonEmpty) {

      context.become(waitingForCreated(initialProgress, newPending, pathByUid))

    } else if (initialProgress.result != Unknown) {

      logger.error(s"Component updates have failures: $initialProgress")
      writeAggregated(initialProgress)
      startSyncAndDie()

    } else {

      writeAggregated(initialProgress)
      context.become(updating(pathByUid))
    }
  }

  private[this] def createComponentNode(index : Int, uid : BootloaderIdentifier, component: Detail[_]): (ChildDefinition, BootloaderIdentifier) = {

    import BaseElements._

    logger.debug(s"Creating progress component: $component")

    // The slave path combines the bus path looked up by the serial port id with a numbered element
    // for the slave.
    val slavePath: Path = BpcDeviceRealm.BusPathBySerialPortId(uid.bus.value) /
                    numberedElement(uid.slave.shortValue)

    // Each node holds the slave path plus state and progress variables that start at Off and 0
    // until the first progress write.
    val theChild = ChildDefinition(
      name = numberedElement(index),
      item = DomainDefinition(
        description = "Component update state and progress.",
        children = Seq(
          constant(PathElement, slavePath, "The path to the slave sub-tree in the internal information model.")(PathValueType),
          calculatedVariable(FunctionSubElements.StateElement, State.Off, "The current update process state.")(State.ValueType),
          calculatedVariable(UpdateElements.ProgressElement, 0, "The current update process progress.")(IntValueType)
        )
      )(ImmutableDomainActorFactoryProvider))

    // The Create goes to the components domain under the pending updates path, and its reply
    // drives waitingForCreated.
    informationmodelRoot ! AddressedV2(
      BpcDeviceRealm.PendingUpdatesPath / DeviceElements.ComponentsElement,
      SessionData.defaultSystem,
      Create(theChild)
    )

    theChild -> uid

  }

  /**
   * Writes the overall state, derived from the result, and the overall progress value to the
   * aggregate paths.
   */
  private[this] def writeAggregated(progress: Aggregated[_]) : Unit = {
    informationmodelRoot ! AddressedV2(BpcDeviceRealm.AggregateStatePath, SessionData.defaultSystem, Write(VariableValue(stateFromResult(progress.result))(State.ValueType)))
    informationmodelRoot ! AddressedV2(BpcDeviceRealm.AggregateProgressPath, SessionData.defaultSystem, Write(VariableValue(progress.value)(IntValueType)))
  }
}

object ComponentUpdateObserver {

  /**
   * Unknown marks a running update as On, Success returns to Off, and Failure or Canceled map to
   * Error.
   */
  private def stateFromResult(result: Progress.Result): State.Symbol =
    result match {
      case Success => State.Off
      case Unknown => State.On
      case Failure | Canceled => State.Error
    }

  def props(informationmodelRoot: ActorRef) = Props(new ComponentUpdateObserver(informationmodelRoot))
}
