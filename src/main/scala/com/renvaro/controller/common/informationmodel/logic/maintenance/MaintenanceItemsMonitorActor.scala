/*
 * Keeps maintenance items in step with a path list in the information model: it binds one
 * sequence-of-paths variable at maintenanceItemsKeyPath, and once binding completes and on each
 * later change of that variable, passes its value to updateMaintenanceItems, which reconciles the
 * items and fires the callbacks.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.binding.{BoundVariable, InboundVariablesActorWithLifeCycle, VariableWithBinding}
import com.renvaro.controller.common.informationmodel.messages.Changed
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLogging

/**
  * Megafactory. KeyPath is a path to [[Seq]] of the [[Path]] to Items to Qualify (ItemsToQualifyPaths)
  * @tparam T type of data to store
  */
trait MaintenanceItemsMonitorActor[T] extends InboundVariablesActorWithLifeCycle
with MaintenanceItemsSupport[T]
with AkkaLogging {

  val includeOwnChanges = false

  override def preStart(): Unit = initializeBindings(includeOwnChanges)
  def receive: Receive = receiveBoundVariable

  /**
   * Lazy so that maintenanceItemsKeyPath, supplied by the concrete actor, is not read during trait
   * initialisation, before the subclass vals have been set.
   */
  private[this] lazy val maintenanceItems = BoundVariable[Seq[Path]](maintenanceItemsKeyPath)(ValueType.seqValueTypeOf(ValueType.PathValueType))
  override protected def initialBoundVariables: Seq[VariableWithBinding[_]] = Seq(maintenanceItems)

  override def afterBoundVariableChanged(changed: Changed[VariableValue[_]]): Unit = {
    super.afterBoundVariableChanged(changed)
    // The upper-case name makes the pattern below an equality check against this path rather than
    // a catch-all variable binding.
    val ItemsPath = maintenanceItemsKeyPath
    changed.path match {
      case ItemsPath => updateMaintenanceItems(value(maintenanceItems))
      case _ =>
    }
  }

  override protected def onBindingComplete(): Unit = {
    super.onBindingComplete()
    updateMaintenanceItems(value(maintenanceItems))
  }
}
