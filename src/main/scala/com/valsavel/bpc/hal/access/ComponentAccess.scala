/*
 * Builds the Child entries (element name, lens and access domain) shared by all component types in
 * the information model. Value children pair a lens into the component with a ValueAccess that
 * sets description, history and persistence. The collection builders nest caller-supplied children
 * under a named Components or Extensions domain. Each builder returns a Child value to be composed
 * into a component's domain tree.
 */
package com.valsavel.bpc.hal.access

import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements._
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, DeviceElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.imaccess._
import com.renvaro.controller.common.informationmodel.optics.VariableValueLenses
import com.renvaro.controller.common.informationmodel.patterns.{ComponentCollection, ExtensionCollection}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue, WithoutHistory}
import com.renvaro.controller.utils.lenses.UtilityLenses._
import monocle.Lens

/**
  * Elements found in all component types
  */
object ComponentAccess {

  /**
   * Identity lens with no children, so the General element exists but exposes nothing.
   */
  def emptyGeneral[C <: Component]: Child[C, C] =
    Child(BaseElements.GeneralElementName, Lens.id[C], GeneralAccess.domain[C](Seq.empty))

  /**
   * Children are resolved against the G value that the lens focuses, not against the component
   * itself.
   */
  def general[C <: Component, G](lens: Lens[C, G], children: Child[G, _]*): Child[C, G] =
    Child(BaseElements.GeneralElementName, lens, GeneralAccess.domain(children))

  /**
   * The constant lens always yields the name given here, whatever component it is applied to, and
   * it is exposed as read-only constant access.
   */
  def itemName[C <: Component](itemName: String): Child[C, VariableValue[String]] =
    Child(BaseElements.ItemNameElement,
      VariableValueLenses.constLens[C, String](itemName)(ValueType.StringValueType),
      ValueAccess.constant(
        "The item name of this component."
      )(ValueType.StringValueType)
    )

  /**
   * Calculated value with no history that is not persisted immediately. The caller's lens decides
   * where the value is read from and written to.
   */
  def operationalReadiness[C <: Component](lens: Lens[C, VariableValue[OperationalReadiness.Symbol]]): Child[C, VariableValue[OperationalReadiness.Symbol]] =
    Child(
      OperationalReadinessElement,
      lens,
      ValueAccess.calculated(
        "The operational readiness of this component.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(OperationalReadiness.ValueType)
    )

  /**
    * Aggregated operational readiness, read only
    */
  def aggregatedOperationalReadiness[C <: Component]: Child[C, VariableValue[OperationalReadiness.Symbol]] =
    // Reads the component's own aggregatedOperationalReadiness. ReadOnlyLens gives no way to set
    // it.
    Child(
      AggregateOperationalReadinessElement,
      ReadOnlyLens[C, VariableValue[OperationalReadiness.Symbol]](_.aggregatedOperationalReadiness),
      ValueAccess.calculated(
        "The operational readiness of this component.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(OperationalReadiness.ValueType)
    )

  /**
   * These descriptions are shared by the static and lens-based collection builders, so both kinds
   * of collection read the same.
   */
  val ComponentsDescription = "Components connected to this component or device."
  val ExtensionsDescription = "Non-EAI Extensions to this component."

  /**
   * Identity lens: the children are evaluated on the same object A, so the collection groups
   * existing elements without adding a separate data source.
   */
  def staticComponentsCollection[A](children: Child[A, _]*): Child[A, A] =
    Child(DeviceElements.ComponentsElement, Lens.id[A],
      Domain(
        ComponentCollection,
        domainDescription = ComponentsDescription,
        children
      )
    )

  /**
   * Same as staticComponentsCollection, but under the Extensions element with an
   * ExtensionCollection domain.
   */
  def staticExtensionsCollection[A](children: Child[A, _]*):Child[A, A] =
    Child(FunctionSubElements.ExtensionsElement, Lens.id[A],
      Domain(
        ExtensionCollection,
        domainDescription = ExtensionsDescription,
        children
      )
    )

  /**
   * The lens selects the Seq of components, and each child is expected to pick one B out of that
   * sequence.
   */
  def componentsCollection[A, B <: Component](lens: Lens[A, Seq[B]])(children: Child[Seq[B], B]*): Child[A, Seq[B]] =
    Child(DeviceElements.ComponentsElement, lens,
      components(children: _*)
    )

  /**
    * Component collection domain holding the components connected to the parent component.
    */
  def components[T <: Component](children: Child[Seq[T], T]*): Domain[Seq[T]] =
    // The children are kept in the order they are given.
    Domain(
      ComponentCollection,
      domainDescription = ComponentsDescription,
      children
    )
}
