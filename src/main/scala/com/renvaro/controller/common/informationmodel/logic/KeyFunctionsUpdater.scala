/*
 * Keeps a unit's internal key-functions list in step with its installed functions and their
 * enabled flags. It first binds to the ordered installed-function list. Once that binding
 * completes, it also binds one optional enabled flag per function that passes the key filter. Each
 * change rewrites the key-functions list with the enabled or not yet known key functions, in
 * installed order. A flag turning false sends that function a Stop command.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.binding._
import com.renvaro.controller.common.informationmodel.constants.{FunctionSubElements, UnitElements}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{*::, CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.Cmd
import com.renvaro.controller.common.informationmodel.patterns.UnitFunctionsData.FunctionsFilter
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, VariableValue}
import com.renvaro.controller.utils.akka.{AkkaLogging, RichActorRef}

class KeyFunctionsUpdater(val informationModelRoot: ActorRef, unitGeneralPath: Path
                         ,keyFunctionsFilter: FunctionsFilter
                         )
  extends InboundVariablesActorWithLifeCycle
  with AkkaLogging {
  def receive: Receive = receiveBoundVariable
  val includeOwnChanges: Boolean = false

  private[this] val InstalledFunctionsPath = unitGeneralPath / UnitElements.InstalledFunctionsElement
  private[this] val KeyFunctionsPath = unitGeneralPath / UnitElements.InternalKeyFunctionsElement

  private[this] val orderedInstalledFunctionsBinding: BoundVariable[Seq[Path]] = BoundVariable[Seq[Path]](InstalledFunctionsPath)(seqValueTypeOf(PathValueType))
  private[this] var enabledBindings: Map[CanonicalPath, OptionalBoundVariable[Boolean]] = Map.empty
  private[this] var functionsOrder: Map[Path, Int] = Map.empty

  override protected def initialBoundVariables: Seq[VariableWithBinding[_]] = Seq(orderedInstalledFunctionsBinding)

  override protected def onBindingComplete(): Unit = {
    super.onBindingComplete()
    // Runs only while no flags are bound; if the filter matches nothing, the map stays empty and
    // this repeats on the next completion.
    if (enabledBindings.isEmpty) {
      val keyFunctions = value(orderedInstalledFunctionsBinding).filter(keyFunctionsFilter)
      enabledBindings = keyFunctions
                        .map(relativePath => {
        // Installed paths are relative to the unit, so the flag path is the unit path joined with
        // the function path and its enabled element.
        val binding = OptionalBoundVariable[Boolean](unitGeneralPath ++ relativePath / FunctionSubElements.EnabledElement)
        val key = binding.path
        (key, binding)
      })(collection.breakOut)

      // The installed list is bound again alongside the flags, so its order keeps feeding
      // functionsOrder.
      replaceAllBoundVariables(enabledBindings.values.toSeq :+ orderedInstalledFunctionsBinding)
    }
  }

  override protected def afterBoundVariableChanged(changed: Changed[VariableValue[_]]): Unit = {
    changed match {
      // a key function being disabled gets stopped
      case Changed(functionPath *:: FunctionSubElements.EnabledElement, _, value @ ValueOnly(BooleanValueType(false))) =>
        // The extractor splits off the enabled element, leaving the function path whose command
        // element is written with Stop under the change's subject.
        informationModelRoot !<- AddressedV2(functionPath / FunctionSubElements.CmdElement, DefaultSessionData(value.subjectId), Write(VariableValue(Cmd.Stop)(Cmd.ValueType, value.subjectIdImplicit)))
      case _ =>
    }
    super.afterBoundVariableChanged(changed)
  }

  override protected def onBoundVariablesChanged(): Unit = {
    super.onBoundVariablesChanged()
    functionsOrder = value(orderedInstalledFunctionsBinding).zipWithIndex.toMap
    if (enabledBindings.nonEmpty) {
      // enabled (or not yet known) key functions, in the order of the installed functions
      val keyFunctions = enabledBindings.collect{
        // An absent flag counts as enabled: None and Some(true) pass, and Some(false) is dropped.
        case (functionEnabledPath, binding) if valueOption(binding).forall(identity) =>
          // Dropping the enabled element and the unit prefix turns unit/f1/enabled into f1,
          // matching the installed list's entries.
          functionEnabledPath.init.relativeTo(unitGeneralPath)
      }(collection.breakOut).sorted(Ordering.by(functionsOrder))

      informationModelRoot ! AddressedV2(KeyFunctionsPath, SessionData.defaultSystem, Write(VariableValue(keyFunctions: Seq[Path])))
    }
  }

  // Called last so that the installed-functions binding is already set when initialBoundVariables
  // reads it.
  initializeBindings()
}
