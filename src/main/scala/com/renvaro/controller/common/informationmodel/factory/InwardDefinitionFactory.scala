/*
 * Assembles the inward child of a function element. It is a domain holding the internal process
 * value and, optionally, a set-point, a command value and one entry per alarm bound. Every entry
 * is built through internalValueDefinition with the same quality. The domain is given the
 * immutable domain actor factory provider explicitly.
 */
package com.renvaro.controller.common.informationmodel.factory

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, Quality}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import scala.concurrent.ExecutionContext.Implicits.global
import ItemActorFactoryProvider._

object InwardDefinitionFactory extends InternalValueDefinitionFactory {

  def inwardModel[A](
    pvValue: A,
    pvMetadataTemplate: DefaultVariableMetadata[A],
    spValue: Option[A] = None,
    spMetadataTemplate: Option[DefaultVariableMetadata[A]] = None,
    cmdValue: Option[Cmd.Symbol] = None,
    quality: Quality.Symbol = Quality.BadWaitingForInitialData,
    alarmBounds: Seq[ChildReference] = Seq.empty)(implicit e: ValueType[A]) = {

    // The set-point entry reads spMetadataTemplate.get, so the value and template must come
    // together. Supplying only one fails here with an IllegalArgumentException.
    require(spValue.isDefined == spMetadataTemplate.isDefined, s"SP metadata $spMetadataTemplate and value $spValue should be given together.")

    // Children are ordered PV, then SP, then Cmd, then alarm bounds in their given order. An
    // absent option adds nothing.
    ChildDefinition(
      FunctionSubElements.InwardElement,
      DomainDefinition(
        "Internal values. For synchronization with an internal information model or simulation.",
        Seq(internalValueDefinition(FunctionSubElements.PVElement, pvValue, pvMetadataTemplate, "Internal process value before any transformations.", quality)) ++
          spValue.map(spValue => internalValueDefinition(FunctionSubElements.SPElement, spValue, spMetadataTemplate.get, "Internal set-point value after all transformations.", quality)) ++
          cmdValue.map(cmdValue => internalValueDefinition(FunctionSubElements.CmdElement, cmdValue, VariableMetadata[Cmd.Symbol]()(Cmd.ValueType), "Internal command value before validation", quality = quality)(Cmd.ValueType)) ++
          alarmBounds.map { alarmBound =>
            val name = alarmBound.nameAsString
            // Each alarm bound starts at the default of the PV value type and reuses the PV
            // metadata template. Only its description differs.
            internalValueDefinition(alarmBound, pvMetadataTemplate.valueType.default, pvMetadataTemplate, s"Alarm bound $name value before transformations.", quality)
          }
      )(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)
    )
  }
}
