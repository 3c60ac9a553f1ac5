/*
 * Keeps an insertion-ordered map from path to bound variable inside an actor and keeps the binding
 * set of BindingSupport in step with it through addBinding and removeBinding. The map is reseeded
 * from initialBoundVariables when initializeBindings runs. After that, callers can add, remove or
 * replace variables.
 */
package com.renvaro.controller.common.informationmodel.binding

import scala.collection.breakOut
import scala.collection.generic.CanBuildFrom
import scala.collection.immutable.{IndexedSeq, ListMap}
import com.renvaro.controller.common.informationmodel.structure.Path
import akka.actor.Actor
import com.renvaro.controller.utils.logging.Logging

trait InboundVariablesSupport extends BindingSupport {
  this: Actor with Logging ⇒

  protected def boundVariables : Seq[VariableWithBinding[_]] = boundVariablesMap.values.toList
  protected def initialBoundVariables : Seq[VariableWithBinding[_]] = Seq.empty
  protected def inBindings : IndexedSeq[InBinding] = boundVariablesMap.values.map(_.binding)(breakOut)
  protected def getInBinding(path: Path): Option[InBinding] = boundVariablesMap.get(path).map(_.binding)

  /**
   * Keyed by path, so each path holds at most one variable; ListMap keeps the order in which paths
   * were first added.
   */
  private var boundVariablesMap: ListMap[Path, VariableWithBinding[_]] = ListMap()

  /** Binds the variables not bound yet and returns those whose paths were already bound. */
  protected def addBoundVariables(variables : Seq[VariableWithBinding[_]], includeOwnChanges: Boolean = true) : Seq[VariableWithBinding[_]] = {
    // Computed before the map is updated, otherwise every new variable would count as a duplicate;
    // it holds the variables already in the map, not the passed ones.
    val duplicateVariables = filterExistentVariables(variables.map(_.path))
    val newVariables = filterNewVariables(variables)
    boundVariablesMap ++= newVariables.map { v ⇒ (v.path,v) }
    addBinding(newVariables.map(_.binding), includeOwnChanges)
    duplicateVariables
  }

  /** Unbinds the given paths and returns those that were not bound. */
  protected def removeBoundVariables(variablesPath: Seq[Path]) : Seq[Path] = {
    // Taken before removal: with a and b bound, removing [b, c] returns [c] and unbinds b.
    val newPaths = filterNewPaths(variablesPath)
    val removedBindings = filterExistentVariables(variablesPath)
    boundVariablesMap --= removedBindings.map(_.path)
    removeBinding(removedBindings.map(_.binding))
    newPaths
  }

  protected def replaceAllBoundVariables(variables: Seq[VariableWithBinding[_]], includeOwnChanges: Boolean = true)
  {
    // Old bindings are dropped before the map is rebuilt, because boundVariables reads the map.
    removeBinding(boundVariables.map(_.binding))
    // If two variables share a path, the later one stays in the map.
    boundVariablesMap = variables.map{ v ⇒ (v.path, v)}(breakOutBoundVariablesMap)
    addBinding(variables.map(_.binding), includeOwnChanges)
  }

  private def filterNewPaths(variables: Seq[Path]) : Seq[Path] = {
    variables.filterNot(boundVariablesMap.keys.toSet)
  }

  private def filterNewVariables(variables: Seq[VariableWithBinding[_]]) : Seq[VariableWithBinding[_]] = {
    variables.filterNot(v ⇒ boundVariablesMap.isDefinedAt(v.path))
  }

  private def filterExistentVariables(variablesPath: Seq[Path]) : Seq[VariableWithBinding[_]]= {
    variablesPath.flatMap (v ⇒ boundVariablesMap.get(v))
  }

  /**
   * Fixes the types of breakOut so that mapping a Seq builds a ListMap directly, with no
   * intermediate collection.
   */
  private def breakOutBoundVariablesMap : CanBuildFrom[Seq[VariableWithBinding[_]], (Path, VariableWithBinding[_]), ListMap[Path, VariableWithBinding[_]]] =
    breakOut

  override protected def initializeBindings(includeOwnChanges : Boolean = true, retryIfUnsuccessful: Boolean = true, writeOutputs: Boolean = true)
  {
    // Reseeding before the super call means any reads of the map during it see the initial
    // variables.
    boundVariablesMap = initialBoundVariables.map{ variable ⇒ variable.path -> variable}(breakOutBoundVariablesMap)
    super.initializeBindings(includeOwnChanges, retryIfUnsuccessful, writeOutputs)
  }

}
