/*
 * Describes a function as a builder that takes no arguments and returns a ChildDefinition. apply
 * wraps the children and the pattern type in an immutable domain definition under functionName.
 * Subclasses can put extra children in front of the default list.
 */
package com.renvaro.controller.common.informationmodel.factory

import com.renvaro.controller.common.informationmodel.symbollists.AggregateAlarmState
import com.renvaro.controller.common.informationmodel.patterns.PatternType
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.definition._
import com.renvaro.controller.common.informationmodel.constants._

trait FunctionDefinition extends (() => ChildDefinition) {
  def functionName: ChildReference
  def localizedItemName: String
  def patternType: PatternType
  def description: String
  def initialEnabledValueOpt: Option[Boolean]
  def initialAggregateAlarmStateOpt: Option[AggregateAlarmState.Symbol]
  import DefinitionsFactory._
  /**
   * The optional children appear only when their initial value is set. The item-name child is
   * always appended last, so when both options are None the list holds just that one entry.
   */
  def children: Seq[ChildDefinition] = {
    initialEnabledValueOpt.map(enabled(_)).toSeq ++
      initialAggregateAlarmStateOpt.map(value => calculatedVariable(
        FunctionSubElements.AggregateAlarmStateElement,
        value,
        "Aggregates alarm state, representing the alarm state of the whole subtree below the function."
      )(AggregateAlarmState.ValueType)) :+ itemName(localizedItemName)
  }
  override def apply(): ChildDefinition = {
    ChildDefinition(functionName, DomainDefinition(description, children, patternType)(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider))
  }
}
