package com.renvaro.controller.common.informationmodel.patterns

import akka.actor.ActorPath
import com.renvaro.controller.common.informationmodel.device._
import com.renvaro.controller.common.informationmodel.device.ComponentDefinitionsFactory.VendorRecurringTask
import com.renvaro.controller.common.informationmodel.realm.DeviceRealm
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, mutable, immutable, AbstractDomainDefinition}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}

/**
 * This model provides the base trait for hardware models.
 * @tparam DomainType type of the model's domain
 */
trait Model[DomainType <: AbstractDomainDefinition] {

  /**
   * Provides the domain definition of the model.
   * @return definition
   */
  def modelDefinition: DomainType

  /**
   * Provides the name of the node, or None if the name is not defined by the model initially.
   * @return name
   */
  def nodeNameOpt: Option[ChildReference] = None
}

/**
 * This trait is currently just used as a marker trait to check if a provided model is actually a system model.
 */
trait SystemModel extends Model[immutable.DomainDefinition] {

  /**
   * Type of the hardware model
   */
  type HardwareModelType <: ModelType

  /**
   * Provides the hardware model type information.
   * @return type information
   */
  val modelType: HardwareModelType

  /**
   * Provides the name of the model, or None if the model has no specific name.
   */
  val modelNameOption: Option[String]

  /**
   * Provides the name of the model. If no specific name is given, then the hardware model name is returned.
   */
  lazy val modelName = modelNameOption.getOrElse(modelType.name) //TODO check if the current handling of default name is the best solution
}

/**
 * This trait is currently just used as a marker trait to check if a provided model is actually a unit model.
 */
trait UnitModel extends Model[mutable.DomainDefinition] {

  /**
   * Provides the base path for the unit.
   * @return base path
   */
  val basePath: Path

  /**
   * Provides component children definitions. The definitions depend on the virtual device installed and the optional installed functions.
   * @param associatedDevicePaths paths of the installed virtual devices
   * @param installedFunctions paths of the installed functions
   * @param classes classes to filter by
   * @return definitions for the components
   */
  def genericUnitChildrenDefinitions(associatedDevicePaths: Seq[Path] = Seq.empty, installedFunctions: Seq[Path] = Seq.empty, classes: Seq[String] = Seq.empty): Seq[ChildDefinition]

  /**
   * Provides the associated function actor path
   * @return actor path
   */
  def functionPathOption: Option[ActorPath]

  /**
   * Sets the associated function actor path
   * @param functionPath actor path
   */
  def functionPathOption_=(functionPath: Option[ActorPath])
}

/**
 * This trait is currently just used as a marker trait to check if a provided model is actually a device component model.
 */
trait ComponentModel extends Model[immutable.DomainDefinition] {

  def itemName: String
  def components: Map[ChildReference, ComponentModel]

  def generalInformation: GeneralInformation

  def maintenanceInformationOpt: Option[MaintenanceInformation]

  /**
   * Defaults to no tasks, while vendorRecurringTaskDefinitions stays abstract and must always be
   * supplied.
   */
  def vendorRecurringTasks: Seq[RecurringTask] = Seq.empty
  def vendorRecurringTaskDefinitions: Seq[VendorRecurringTask]

  def serviceInformationOpt: Option[ServiceInformation]
  def preventiveMaintenanceOpt: Option[PreventiveMaintenance]

  /**
   * Both persistence flags default to true; override to skip storing the last result or calendar
   * entry.
   */
  def persistRecurringTaskLastResult: Boolean = true
  def persistRecurringTaskCalendarLast: Boolean = true
}

/**
 * This trait is currently just used as a marker trait to check if a provided model is actually a device component model.
 */
trait DeviceModel extends ComponentModel {

  /**
   * Provides the base path for the unit.
   * @return base path
   */
  val basePath: Path

  /**
   * Devices default to no maintenance information; other component models must supply their own.
   */
  def maintenanceInformationOpt: Option[MaintenanceInformation] = None

}

trait DeviceModelV2 extends ComponentModel {

  val deviceRealm: DeviceRealm

  /**
   * Initialized when the trait body runs, before the implementing class's body, so deviceRealm
   * must already be available then (a constructor parameter, def or lazy val); a plain val in the
   * class body is still null here and throws.
   */
  val basePath: Path = deviceRealm.rootPath

}

/**
 * Example: ("DeviceModel", "CloudModel") gives "Invalid Model used. Expected DeviceModel, but got
 * CloudModel.".
 */
final class InvalidModelException(target: String, actual: String)
  extends Exception("Invalid Model used. Expected " + target + ", but got " + actual + ".")

/**
 * This model provides the base trait for cloud models.
 */
trait CloudModel extends Model[immutable.DomainDefinition] {}

/**
 * This trait is used to support generic references to hardware model types.
 */
trait ModelType {

  /**
   * Provides the name of the hardware.
   * @return hardware name
   */
  val name: String
}
