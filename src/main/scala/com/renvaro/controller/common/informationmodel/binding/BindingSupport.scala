package com.renvaro.controller.common.informationmodel.binding

import akka.actor.{Actor, ActorRef}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.logging.Logging

import scala.collection.immutable.IndexedSeq

/**
 * Subscribes the in-bindings at the information model and hands the values it reports to them.
 *
 * Once every binding has its initial value (or, if optional, turned out missing), onBindingComplete runs;
 * every later change runs afterBoundVariableChanged, which by default calls onBoundVariablesChanged.
 */
trait BindingSupport {
  this: Actor with Logging ⇒

  def informationModelRoot: ActorRef

  /** the bindings that initializeBindings subscribes */
  protected def inBindings: IndexedSeq[InBinding]

  private[this] var bindings: Vector[InBinding] = Vector.empty
  /** paths still waiting for their initial value */
  private[this] var pendingPaths: Set[Path] = Set.empty
  private[this] var bindingInitialized = false
  private[this] var retryIfUnsuccessful = true
  private[this] var writeOutputs = true

  protected def isBindingInitialized: Boolean = bindingInitialized

  /**
   * Subscribes all inBindings.
   * @param retryIfUnsuccessful a missing path of a mandatory binding throws a PathNotFoundException (so the actor
   *                            binds again after a restart); otherwise it is only logged
   * @param writeOutputs        whether onBindingComplete calls onBoundVariablesChanged
   */
  protected def initializeBindings(includeOwnChanges: Boolean = true, retryIfUnsuccessful: Boolean = true, writeOutputs: Boolean = true): Unit = {
    this.retryIfUnsuccessful = retryIfUnsuccessful
    this.writeOutputs = writeOutputs
    bindingInitialized = false
    addBinding(inBindings, includeOwnChanges)
  }

  protected def addBinding(newBindings: Seq[InBinding], includeOwnChanges: Boolean): Unit = {
    bindings ++= newBindings
    newBindings.foreach { binding ⇒
      pendingPaths += binding.path
      informationModelRoot ! AddressedV2(binding.path, SessionData.defaultSystem,
        Subscribe(SubscriptionProperties.defaultForAnyVariableValue(includeOwnChanges)))
    }
    if (pendingPaths.nonEmpty) bindingInitialized = false
    completeIfNothingPending()
  }

  protected def removeBinding(removedBindings: Seq[InBinding]): Unit = {
    val removedPaths = removedBindings.map(_.path).toSet
    bindings = bindings.filterNot(binding ⇒ removedPaths(binding.path))
    pendingPaths --= removedPaths
    removedPaths.foreach(path ⇒ informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Unsubscribe))
  }

  private[this] def completeIfNothingPending(): Unit =
    if (pendingPaths.isEmpty && !bindingInitialized) {
      bindingInitialized = true
      onBindingComplete()
    }

  protected def receiveBoundVariable: Actor.Receive = {
    case changed: Changed[_] if bindings.exists(_.path == changed.path) ⇒
      val matching = bindings.filter(_.path == changed.path)
      matching.foreach(binding ⇒ binding.unapply(changed).foreach(boundChange ⇒ binding(boundChange.changed.newState)))
      if (pendingPaths(changed.path)) {
        pendingPaths -= changed.path
        completeIfNothingPending()
      } else {
        afterBoundVariableChanged(changed.asInstanceOf[Changed[VariableValue[_]]])
      }

    case notFound: PathNotFound if pendingPaths(notFound.path) ⇒
      val mandatory = bindings.exists(binding ⇒ binding.path == notFound.path && !binding.isOptional)
      if (mandatory && retryIfUnsuccessful) {
        throw new PathNotFoundException(notFound, "mandatory binding")
      } else {
        if (mandatory) logger.warn(s"Path of a mandatory binding not found: ${notFound.path}")
        pendingPaths -= notFound.path
        completeIfNothingPending()
      }
  }

  /** Called once all bindings have their initial values. */
  protected def onBindingComplete(): Unit = if (writeOutputs) onBoundVariablesChanged()

  /** Called for each change after the initial value of the changed binding. */
  protected def afterBoundVariableChanged(changed: Changed[VariableValue[_]]): Unit =
    if (bindingInitialized) onBoundVariablesChanged()

  /** Called whenever the bound values have changed, e.g. to write values derived from them. */
  protected def onBoundVariablesChanged(): Unit = ()

  protected def value[A](boundVariable: BoundVariable[A]): A = boundVariable.value

  protected def variableValue[A](boundVariable: BoundVariable[A]): VariableValue[A] = boundVariable.get

  protected def valueOption[A](boundVariable: OptionalBoundVariable[A]): Option[A] = boundVariable.valueOption

  protected def option[A](boundVariable: OptionalBoundVariable[A]): Option[VariableValue[A]] = boundVariable.option
}
