/*
 * Stands in for an information model root with one domain, Unit, holding one writeable Double
 * variable, Temperature, that starts at 37. It answers Browse for the root, Unit and Temperature,
 * and Read, Write and Subscribe on Temperature; any other external operation gets PathNotFound.
 * Paths are compared in canonical form. A Write replaces the value held in the actor, so later
 * reads and subscriptions see it.
 */
package com.renvaro.controller.servicebinding

import akka.actor.{Actor, Props}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.patterns.UnspecificPattern
import com.renvaro.controller.common.informationmodel.structure.{Path, PathElement}
import com.renvaro.controller.common.informationmodel.variables.ValueType.DoubleValueType
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, VariableValue}

/**
  * Test helper: an information model root holding the domain "Unit" with the double variable "Unit/Temperature".
  */
class FakeInformationModel extends Actor {
  private[this] val unit = Path("Unit")
  private[this] val temperature = Path("Unit/Temperature")
  private[this] val metadata = VariableMetadata[Double](description = "Temperature", writeable = true)
  private[this] var value: VariableValue[Double] = VariableValue(37.0)

  def receive: Receive = {
    // The empty path is the root, which lists Unit as its only child.
    case AddressedV2(path, _, op) if path.canonicalized == Path.empty.canonicalized && op == Browse =>
      sender() ! BrowseResponse(path, DomainInfo("root", Seq(PathElement("Unit")), UnspecificPattern))
    case AddressedV2(path, _, Browse) if path.canonicalized == unit.canonicalized =>
      sender() ! BrowseResponse(path, DomainInfo("unit", Seq(PathElement("Temperature")), UnspecificPattern))
    case AddressedV2(path, _, Browse) if path.canonicalized == temperature.canonicalized =>
      sender() ! BrowseResponse(path, VariableInfo(metadata, value))
    case AddressedV2(path, _, Read) if path.canonicalized == temperature.canonicalized =>
      sender() ! ReadResponse(path, value)
    case AddressedV2(path, _, Write(newValue)) if path.canonicalized == temperature.canonicalized =>
      val old = value
      // The written value is cast to Double from its own value type before it is stored. The
      // response carries both the old and the new value.
      value = VariableValue(DoubleValueType.cast(newValue.value, newValue.valueType))
      sender() ! WriteResponse(path, old, value)
    case AddressedV2(path, _, _: Subscribe) if path.canonicalized == temperature.canonicalized =>
      // Subscribe is answered with one Changed without an old value; later writes are not pushed
      // to subscribers.
      sender() ! Changed(path, None, value)
    // Cases are tried in order, so this one gets only external operations the cases above did not
    // match; messages that are not external operations stay unhandled.
    case AddressedV2(path, _, op: ExternalOperation) =>
      sender() ! PathNotFound(path, Path.empty, op)
  }
}

object FakeInformationModel {
  def props: Props = Props(new FakeInformationModel)
}
