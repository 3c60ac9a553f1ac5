/*
 * Actor that keeps one Mapping per bound variable and sends each change of a variable to the
 * mapping found by that variable's path, along with the information model root. An UpdateMappings
 * message swaps the whole mapping set at runtime: mappings that were dropped are cleaned up, the
 * path index is rebuilt and the observed variables are replaced. When binding completes, each
 * mapping gets an initial sync that includes its conflicting back references. On stop, every
 * current mapping is cleaned up.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.binding.{BoundVariable, InboundVariablesActorWithLifeCycle}
import com.renvaro.controller.common.informationmodel.logic.InformationModelFunctionsActor.UpdateMappings
import com.renvaro.controller.common.informationmodel.messages.Changed
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.akka.AkkaLogging

class SingleSourceMappingsActor (
  val informationModelRoot: ActorRef,
  initialMappings: Map[BoundVariable[_], Mapping]
) extends InboundVariablesActorWithLifeCycle with AkkaLogging {

  override def postStop(): Unit = {
    super.postStop()
    currentMappings.foreach { case (bv, mapping) =>
      mapping.cleanup()
    }
  }

  private[this] var currentMappings: Map[BoundVariable[_], Mapping] = initialMappings
  /**
   * Path-keyed index over currentMappings. If two bound variables share a path, only one of their
   * mappings survives here.
   */
  private[this] var _byPath: Map[Path, Mapping] = currentMappings.map {
    case (boundVariable, mapping) => (boundVariable.path, mapping)
  }

  def receive: Receive = receiveUpdateMappings orElse receiveBoundVariable

  def receiveUpdateMappings: Receive = {
    case UpdateMappings(newMappings) => {
      // non-preserved mappings are cleaned up:
      val discardedMappings = currentMappings.values.toSeq.diff(newMappings.values.toSeq)
      discardedMappings.foreach(_.cleanup())

      // update internal structures:
      currentMappings = newMappings
      _byPath = currentMappings.map {
        case (boundVariable, mapping) => (boundVariable.path, mapping)
      }

      // update the sequence of BoundVariables that we want to observe:
      replaceAllBoundVariables(newMappings.keys.toSeq)
    }
  }

  override val initialBoundVariables: Seq[BoundVariable[_]] = initialMappings.keys.toSeq

  override def afterBoundVariableChanged(changed: Changed[VariableValue[_]]): Unit = {
    super.afterBoundVariableChanged(changed)
    // The changed path must belong to a mapped variable, since a plain Map lookup throws on a
    // missing key.
    this._byPath(changed.path).onChange(changed.oldState, changed.newState, informationModelRoot)(self)
  }

  protected[this] def byPath: PartialFunction[Path, Mapping] = _byPath

  override protected def onBindingComplete(): Unit = {
    super.onBindingComplete()
    currentMappings.foreach { case (bv, mapping) =>
      // Casts the existentially typed bound variable to a concrete T so that variableValue can be
      // called on it.
      def v[T] = { variableValue(bv.asInstanceOf[BoundVariable[T]]) }
      mapping.initialSync(v, bv.path, conflictingBackRefs(bv), informationModelRoot)(self, implicitLogger)
    }
  }

  /**
    * Returns all back references originating from the BoundVariable __bv__, i.e.,
    * BackRefs having the form "bv.path -> some.path" and additionally, there must be a
    * BackRef "some.path -> bv.path". Furthermore, "some.path" must currently point to
    * a BoundVariable with good quality.
    *
    * @return the list of back ref paths from bv.path to some.path
    */
  private[logic] def conflictingBackRefs(bv: BoundVariable[_]): Seq[Path] = {
    val targets: Seq[Path] = this._byPath(bv.path).targetPaths
    def boundVarForPath(searchPath: Path): Option[BoundVariable[_]] = {
      currentMappings.collectFirst {
        case (bv, _) if bv.path == searchPath => bv
      }
    }
    val targetBVs = targets.flatMap(path => boundVarForPath(path))
    def isDirectBackRef(srcPath: Path, trgPath: Path) =
      _byPath.contains(trgPath) && _byPath(trgPath).targetPaths.contains(srcPath)
    // For example, if a's mapping targets b, b's mapping targets a and b's quality is good, the
    // result for a is [b.path].
    val backRefs = targetBVs.collect {
      case variable if Quality.QualityClassification(variableValue(variable).quality).isGood &&
          isDirectBackRef(bv.path, variable.path) => variable.path
    }
    backRefs
  }

  val includeOwnChanges: Boolean = false

  // Runs in the constructor after includeOwnChanges is assigned, so false is what gets passed.
  initializeBindings(includeOwnChanges)

}
