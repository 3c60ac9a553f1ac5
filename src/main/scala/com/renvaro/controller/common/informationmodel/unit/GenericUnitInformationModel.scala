/*
 * Defines a unit domain in the information model as a sequence of child definitions: variables for
 * the nickname, the localized item name, associated devices, unit state and aggregate alarm state;
 * a General subdomain of function and class lists; a functions element; and any extra children
 * passed in. modelDefinition wraps children(devicePaths) in a mutable DomainDefinition tagged with
 * UnitPattern. Because it is a def, each call rebuilds the whole sequence. children delegates to
 * genericUnitChildrenDefinitions, which turns the given paths into relative ones before
 * commonModel assembles the sequence. Subclasses add function definitions by overriding functions.
 */
package com.renvaro.controller.common.informationmodel.unit

import akka.actor.ActorPath
import com.renvaro.controller.common.informationmodel.constants.{UnitBranch, BaseElements, UnitElements, GeneralElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.{DomainDefinition => ImmutableDomainDefinition}
import com.renvaro.controller.common.informationmodel.structure.definition.mutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.{ VariableDefinition, ChildDefinition}
import com.renvaro.controller.common.informationmodel.symbollists.{UnitState, AggregateAlarmState, Quality}
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, VariableValue, ValueType}
import com.renvaro.controller.common.informationmodel.patterns.{UnitPattern, UnitModel}
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.MutableDomainActorFactoryProvider
import com.renvaro.controller.common.informationmodel.factory.{ItemActorFactoryProvider, DefinitionsFactory}

/**
 * devicePaths reach children only when modelDefinition is evaluated, and are stored relative to
 * basePath. additionalChildren are appended after every built-in child. The implicit localization
 * supplies the localized item name.
 */
class GenericUnitInformationModel(
  override val basePath: Path,
 unitName:String="",
 unitDescription:String="A Unit domain containing high level function representations.",
 devicePaths: Seq[CanonicalPath]=Seq.empty[CanonicalPath],
 additionalChildren: Seq[ChildDefinition] = Seq.empty[ChildDefinition])
(implicit localization:ItemLocalizationComponent#ItemLocalization) extends UnitModel with PathResolving {

 /**
  * Part of the definition of the element in the InformationModel.
  */
 override def modelDefinition: DomainDefinition = DomainDefinition(
  description = unitDescription,
  children = children(devicePaths),
  patternType = UnitPattern
 )(MutableDomainActorFactoryProvider)

 /**
  * Optional method to add functions.
  * @return Sequence of ChildDefinitions
  */
 protected[this] def functions: Seq[ChildDefinition] = Seq.empty

 /**
  * Only device paths are passed on, so the installed-function and class lists stay empty on this
  * route and start with BadWaitingForInitialData quality.
  */
 def children(associatedDevices: Seq[Path]): Seq[ChildDefinition] = {
  genericUnitChildrenDefinitions(associatedDevicePaths=associatedDevices)
 }

 /**
  * Every argument defaults to empty. Callers that already know the installed functions or class
  * URIs can call this directly to get those lists filled in.
  */
 def genericUnitChildrenDefinitions(
                                     associatedDevicePaths:Seq[Path] = Seq.empty[Path],
                                    installedFunctions:Seq[Path] = Seq.empty[Path],
                                    classes: Seq[String] = Seq.empty[String]
                                    ): Seq[ChildDefinition] = {

     // Installed functions are made relative to the unit's General branch, resolved through
     // PathResolving, while devices are made relative to basePath itself. The two lists therefore
     // use different reference points, and a reader must resolve each against its own base.
     val relativeInstalledFunctions: Seq[Path] = installedFunctions.map(_.relativeTo(resolvePath(UnitBranch.UnitGeneralPath)))
     val relativeAssociatedDevicesPaths = associatedDevicePaths.map(_.relativeTo(basePath))

     commonModel(classes, relativeInstalledFunctions, relativeAssociatedDevicesPaths)
 }

 /**
  * Quality follows the inputs only where a condition is written. The unsorted installed-function
  * list and the classes list are Good when non-empty; for example, a one-element classes list
  * gives Good and an empty one gives BadWaitingForInitialData. The ordered installed-function list
  * holds the same paths but always starts as BadWaitingForInitialData, and it is persisted
  * immediately, unlike the unsorted list.
  */
 private def commonModel(classes: Seq[String], relativeInstalledFunctions: Seq[Path], relativeAssociatedDevicesPaths: Seq[Path]):
 Seq[ChildDefinition] = {
  // Unit state starts as Off, waiting for initial data, and aggregate alarm state starts as Idle
  // through a calculated variable. Both key-function lists start empty and waiting for data. The
  // General subdomain is built with the immutable domain factory, while the enclosing unit domain
  // uses the mutable one.
  Seq[ChildDefinition](
   DefinitionsFactory.nickName("", persisted = true),
   DefinitionsFactory.itemName(localization.localizedPath(basePath.canonicalized)),
   UnitElements.AssociatedDevicesElement -> VariableDefinition(
    metadata = VariableMetadata[Seq[Path]](description = "Paths to associated devices which implement/hold functions used by this unit.")(ValueType.seqValueTypeOf(ValueType.PathValueType)),
    value = VariableValue(relativeAssociatedDevicesPaths)(ValueType.seqValueTypeOf(ValueType.PathValueType))
   ),
   UnitElements.UnitStateElement -> VariableDefinition(
    metadata = VariableMetadata[UnitState.Symbol](description="The system's interpretation of what the unit is doing from a process perspective.")(UnitState.ValueType),
    value = VariableValue(value = UnitState.Off, quality = Quality.BadWaitingForInitialData)(UnitState.ValueType)
   ),
   DefinitionsFactory.calculatedVariable(
    name = FunctionSubElements.AggregateAlarmStateElement,
    initialValue = AggregateAlarmState.Idle,
    description = "The system's interpretation of the aggregated state of the individual AlarmMonitors and Functions in all subtrees of the unit.")(
    AggregateAlarmState.ValueType),
   BaseElements.GeneralElementName -> ImmutableDomainDefinition(
    description="General information about the unit.",
    children=Seq[ChildDefinition](
     UnitElements.UnsortedInstalledFunctionsElement -> VariableDefinition(
      metadata = VariableMetadata[Seq[Path]](
       description = "Unsorted List with paths to the unit's functions installed in the device.",
       immediatePersistence=false)(ValueType.seqValueTypeOf(ValueType.PathValueType)),
      value = VariableValue(
       value = relativeInstalledFunctions,
       quality =
        if (relativeInstalledFunctions.nonEmpty)
         Quality.Good
        else Quality.BadWaitingForInitialData)(
       ValueType.seqValueTypeOf(ValueType.PathValueType))),
     UnitElements.InstalledFunctionsElement -> VariableDefinition(
      metadata = VariableMetadata[Seq[Path]](
       description = "Ordered list with paths to the unit's functions installed in the device.",
       immediatePersistence = true)(ValueType.seqValueTypeOf(ValueType.PathValueType)),
      value = VariableValue(
       value = relativeInstalledFunctions,
       quality = Quality.BadWaitingForInitialData)(ValueType.seqValueTypeOf(ValueType.PathValueType)
      )),
     UnitElements.InternalKeyFunctionsElement -> VariableDefinition(
      metadata = VariableMetadata[Seq[Path]](
       description = "Internal list with paths to the unit's enabled key functions (subset of the installed functions)."
      )(ValueType.seqValueTypeOf(ValueType.PathValueType)),
      value = VariableValue(value = Seq.empty[Path],
       quality = Quality.BadWaitingForInitialData)(ValueType.seqValueTypeOf(ValueType.PathValueType))
     ),
     UnitElements.KeyFunctionsElement -> VariableDefinition(
      metadata = VariableMetadata[Seq[Path]](
       description = "List with paths to the unit's enabled key functions (subset of the installed functions)."
      )(ValueType.seqValueTypeOf(ValueType.PathValueType)),
      value = VariableValue(value = Seq.empty[Path],
       quality = Quality.BadWaitingForInitialData)(ValueType.seqValueTypeOf(ValueType.PathValueType))
     ),
     GeneralElements.ClassesElement -> VariableDefinition(
      metadata = VariableMetadata[Seq[String]](
       description = "Sequence of URIs which facilitate the classification of the unit's functionality."
      )(ValueType.seqValueTypeOf(ValueType.StringValueType)),
      value = VariableValue(value = classes,
       quality = if (classes.nonEmpty)
        Quality.Good
       else Quality.BadWaitingForInitialData)(
       ValueType.seqValueTypeOf(ValueType.StringValueType))
     )
    )
   )(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider),
      //Functions element
   DefinitionsFactory.functions(functions)
  ) ++ additionalChildren
 }     

 /**
  * Holds an optional actor path that starts as None. Nothing in the model definition reads or
  * writes it.
  */
 var _functionPathOption: Option[ActorPath] = None
 def functionPathOption = _functionPathOption
 /**
  * Defining this setter next to the getter allows assignment syntax such as functionPathOption =
  * Some(path), which only replaces the stored option.
  */
 def functionPathOption_=(functionPath:Option[ActorPath]) = {
  _functionPathOption = functionPath
 }

}
