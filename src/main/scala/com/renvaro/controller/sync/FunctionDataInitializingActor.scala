/*
 * Collects data for the functions installed in one unit of the information model and publishes it
 * as it grows. Once all unit models are ready, it browses the unit's installed-functions list and
 * queues the resulting function paths. It then browses them one at a time. For each function it
 * records whether it is read-only and which metadata its PV carries, then passes the accumulated
 * vector to listSetter. The actor stops when no paths remain.
 */
package com.renvaro.controller.sync

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.constants.{FunctionSubElements, UnitElements, BaseElements}
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.AllUnitModelsReady
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{Path, CanonicalPath}
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType, VariableMetadata}
import com.renvaro.controller.utils.FunctionData

import scala.collection.breakOut

/**
  * Reads available functions and calls listSetter each time a function has been added.
  *
  * @param listSetter sets the list with the data
  * @param unitPath path of the unit, where the function are located
  * @param informationModelRoot reference to the information model root
  */
class FunctionDataInitializingActor(listSetter: (Vector[FunctionData[_]]) => Unit,
                                    unitPath: Path, informationModelRoot: ActorRef) extends Actor {

  private[this] lazy val GeneralPath = unitPath / BaseElements.GeneralElementName
  private[this] lazy val InstalledFunctionsPath = (GeneralPath / UnitElements.UnsortedInstalledFunctionsElement).canonicalized

  /**
   * Function paths still to browse. Only one browse is outstanding at a time, so the head is the
   * function currently being handled.
   */
  private[this] val remainingPaths = scala.collection.mutable.ListBuffer[Path]()

  private[this] var installedFunctions = Vector[FunctionData[_]]()

  /**
   * Per-function state: the domain browse fills it, and the PV browse completes it when there is
   * one. This is sound only because functions are browsed strictly one after another.
   */
  private[this] var currentReadOnly: Boolean = _
  private[this] var currentPath: Path = _
  private[this] var currentMetaData: VariableMetadata[_] = _
  private[this] var functionHasPV: Boolean = _

  override def receive: Receive = {

    case AllUnitModelsReady(_) =>
      informationModelRoot ! AddressedV2(InstalledFunctionsPath, SessionData.defaultSystem, Browse)

    // This case matches only the answer for the installed-functions path and sits before the
    // general cases, so the list is never taken for a function. Each relative path is appended to
    // the general path and canonicalized.
    case BrowseResponse(InstalledFunctionsPath, VariableInfo(ValueOnly(ValueType.PathValueType.seqType(relativePaths)), _)) =>
      val functionPaths: Vector[CanonicalPath] = relativePaths.map(relativePath => (GeneralPath ++ relativePath).canonicalized)(breakOut)

      remainingPaths ++= functionPaths
      browseNextExistingFunction()

    case BrowseResponse(path, DomainInfo(_, children, _)) =>
      // A function with no SP child is recorded as read-only.
      currentReadOnly = !children.contains(FunctionSubElements.SPElement)
      functionHasPV = children.contains(FunctionSubElements.PVElement)
      currentPath = path

      if(functionHasPV) {
        informationModelRoot ! AddressedV2(path / FunctionSubElements.PVElement,
          SessionData.defaultSystem, Browse)
      } else {
        // functions without a PV get default metadata
        currentMetaData = VariableMetadata[Path]()(ValueType.PathValueType)
        updateInstalledFunctions()
      }

    // The guard keeps this case to answers for PV paths, which are requested only in the branch
    // above.
    case BrowseResponse(path, VariableInfo(_, metadata: VariableMetadata[_])) if path.contains(FunctionSubElements.PVElement) =>
      currentMetaData = metadata
      updateInstalledFunctions()
  }

  private[this] def browseNextExistingFunction(): Unit = {
    // An empty function list stops the actor without ever calling listSetter.
    if (remainingPaths.isEmpty) {
      context.stop(self)
    }
    else {
      informationModelRoot ! AddressedV2(remainingPaths.head, SessionData.defaultSystem, Browse)
    }
  }

  private[this] def updateInstalledFunctions(): Unit = {
    installedFunctions = installedFunctions :+
      FunctionData[Any](currentPath.canonicalized, currentMetaData.asInstanceOf[VariableMetadata[Any]], currentReadOnly)

    // listSetter gets the whole accumulated vector each time; three functions give three calls,
    // with 1, 2 and 3 entries.
    listSetter(installedFunctions)

    // Dropping the finished path makes the next browse target the following queued function.
    remainingPaths -= currentPath
    browseNextExistingFunction()
  }

}

object FunctionDataInitializingActor {
  def props(listSetter: (Vector[FunctionData[_]]) => Unit, unitPath: Path, informationModelRoot: ActorRef): Props =
    Props(new FunctionDataInitializingActor(listSetter, unitPath, informationModelRoot))
}
