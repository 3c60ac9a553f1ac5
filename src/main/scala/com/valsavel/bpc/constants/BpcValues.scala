/*
 * Collects the bpc controller's constants: actor names and the "/user/" paths built from them,
 * child references and a small model tree for the hardware components, the symbol list and value
 * type registries, suspend durations, and metadata for the process timer setpoint. That metadata
 * clamps values to between 60 seconds and four days minus 60 seconds (345540 s), in steps of 60
 * seconds.
 */
package com.valsavel.bpc.constants

import com.renvaro.controller.cloud.api.CloudActorConstants.{CloudMaster => cmaster}
import com.renvaro.controller.common.informationmodel.constants.BaseElements.NameElement
import com.renvaro.controller.common.informationmodel.constants.UnitClassification.BioReactor.BenchScale._
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements
import com.renvaro.controller.common.informationmodel.device.{GeneralInformation, SimpleComponentModel}
import com.renvaro.controller.common.informationmodel.patterns.{AiControllerModuleComponent, ComponentModel}
import com.renvaro.controller.common.informationmodel.structure.PathElement.elementToPath
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference, Path}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.time._
import com.valsavel.bpc.model.BpcValueTypeRegistryComponent
import org.joda.time.Duration

import scala.concurrent.duration._

/**
  * Value class holding all configuration constants like server addresses, port numbers, ...
  */
object BpcValues extends BpcValueTypeRegistryComponent with com.renvaro.controller.common.informationmodel.IMRegistry {

  val ICInfoModelSystemAddress: String = "akka.tcp://BpcICSystem@169.254.0.1:29022"

  val RemoteInformationmodelActorName: String = "SciVarioRootDispatcher"
  /**
   * Each path puts its actor name directly under the user guardian, so renaming the name also
   * moves the path.
   */
  val RemoteInformationmodelPath: String = s"/user/$RemoteInformationmodelActorName"

  val CloudMasterActorPath: String = s"/user/${cmaster.Name}"
  /**
   * The authentication actor is a child of the cloud master, so its path nests under the master's
   * path.
   */
  val CloudAuthenticationActorPath: String = s"$CloudMasterActorPath/${cmaster.Children.Auth}"

  val ExportServiceActorName: String = "SciVarioSystemExportService"
  val ExportServicePath: String = s"/user/$ExportServiceActorName"

  //TODO: What if there are two bioreactors? Conflict with HistoryService path?
  val HistoryServiceActorName: String = "SciVarioHistoryService"
  val HistoryServicePath: String = s"/user/$HistoryServiceActorName"

  val RemoteSettingsActor: String = "DateTimeSettingsActor"
  val DateTimeSettingsPath: String = s"/user/$RemoteSettingsActor"

  val LeftProcessServiceName: String = "SciVarioLeftProcessService"
  val LeftProcessPath: String = s"/user/$LeftProcessServiceName"

  val RightProcessServiceName: String = "SciVarioRightProcessService"
  val RightProcessPath: String = s"/user/$RightProcessServiceName"

  val MainPCBName: ChildReference = ChildReference("MainPCB")
  val SensorBoardName: ChildReference = ChildReference("SensorBoard")
  val CondenserElement = ChildReference("Condenser")

  // Create symbol list and value type registries
  override val symbolListRegistry = new BpcSymbollistRegistry()
  /**
   * These override the registries required by the mixed-in traits.
   */
  override val valueTypeRegistry = new BpcValueTypeRegistry()

  private[bpc] val SystemNamePath: CanonicalPath = NameElement.canonicalized

  private[bpc] val AudibleAlarmSuspendDuration: Duration = 5.minute.asJoda
  /**
   * The overlay suspension ends five seconds before the audible alarm suspension: 300 s minus 5 s
   * gives 295 s.
   */
  private[bpc] val OverlaySuspendDuration: Duration = AudibleAlarmSuspendDuration - 5.seconds.asJoda

  // Metadata for the process timer
  private[bpc] val TimerSPMetadata: DefaultVariableMetadata[Duration] = VariableMetadata[Duration](
    constraint           = ValueRange[Duration](Duration.standardSeconds(60), Duration.standardSeconds(60 * 60 * 24 * 4 - 60))(DurationIsNumeric),
    delta                = Some(Seq(Duration.standardSeconds(60))),
    immediatePersistence = true,
    validation           = ClampingPolicy
  )(ValueType.DurationValueType)

  /**
   * Empty, so no preventive maintenance tasks are defined.
   */
  private[bpc] val PreventiveMaintenanceTasks: Seq[Path] = Seq.empty

  /**
   * The argument is ignored, and every call returns the same three classes.
   */
  def defaultClasses(availableFunctions: Seq[Path]): Seq[String] = {
    Seq(CellCulture, Microbial, Fermentation)
  }

  private[bpc] def mainPcb: (ChildReference, ComponentModel) = MainPCBName -> {
    // The sensor board appears only as this PCB's child, never at the top level.
    SimpleComponentModel(
      identity = MainPCBName,
      name = "The bpc main PCB.",
      generalInformation = GeneralInformation(documentation = Some(""), website = Some("")),
      children = Map(sensorBoard)
    )
  }

  private[bpc] def sensorBoard: (ChildReference, ComponentModel) = SensorBoardName -> {
    SimpleComponentModel(
      identity = SensorBoardName,
      name = "The bpc sensor board.",
      generalInformation = GeneralInformation(website = Some(""))
    )
  }

  /**
   * Two top-level entries: the main PCB subtree and the AI controller module.
   */
  private[bpc] def staticComponents: Map[ChildReference, ComponentModel] = Map(
    mainPcb,
    ComponentElements.AIControllerModuleElement -> AiControllerModuleComponent
  )

  /**
   * The installed functions are ignored, so every call returns the static map.
   */
  private[bpc] def components(installedFunctions: Seq[Path]): Map[ChildReference, ComponentModel] = staticComponents
}
