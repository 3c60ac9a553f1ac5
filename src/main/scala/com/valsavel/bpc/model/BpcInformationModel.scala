/*
 * Builds the information model for a two-vessel controller: one device model plus a left and a
 * right unit model, each unit pointing back to the device's root path. The device model takes its
 * general information, the actor system's config and an internal tree of ModbusRTU bus domains
 * assembled by the private helpers. A cloud extension is appended to the inherited remote
 * extensions, and two alarm notification channels are declared. mutableModelDefinition derives a
 * second tree from the inherited modelDefinition in which every device domain is made mutable and
 * its components child is removed.
 */
package com.valsavel.bpc.model

import _root_.akka.actor.ActorSystem
import com.renvaro.controller.common.informationmodel.EventCatalogInformation
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements
import com.renvaro.controller.common.informationmodel.device.GeneralInformation
import com.renvaro.controller.common.informationmodel.factory.{ItemActorFactoryProvider, NotificationChannelDomainsFactory}
import com.renvaro.controller.common.informationmodel.patterns.{AbstractSystemModel, DeviceModel, CloudModel, UnitModel, UnspecificPattern}
import com.renvaro.controller.common.informationmodel.programming.ProgrammingDomainDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.{mutable, ChildDefinition}
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference}
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.renvaro.controller.common.informationmodel.unit.GenericUnitInformationModel
import com.renvaro.controller.utils.akka.{ActorSystemComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.collection._
import com.renvaro.controller.utils.logging.DefaultLogging
import com.valsavel.bpc.constants.BpcValues
import com.valsavel.bpc.model.SciVarioTwinType
import com.valsavel.bpc.realm.{BpcLeftUnitRealm, BpcRightUnitRealm, BpcDeviceRealm}
import com.typesafe.config.Config

/**
 * modelType defaults to the SciVarioTwinType singleton, which HardwareModelType also names, so the
 * hardware type is fixed for every instance.
 */
class BpcInformationModel(
                                   val actorSystem: ActorSystem,
                                   val cloudModel: CloudModel,
                                   val typeIdOpt: Option[String] = None,

                                   val serialNumberOpt: Option[String] = None,

                                   override
                                   val modelType: SciVarioTwinType.type = SciVarioTwinType,

                                   val manufacturerOpt: Option[String] = None

                                   )(implicit localization: ItemLocalizationComponent#ItemLocalization)
                                    extends AbstractSystemModel
                                    with AkkaLoggingComponent
                                    with DefaultLogging
                                    with ActorSystemComponent {
  type HardwareModelType = SciVarioTwinType.type

  /**
   * Taken from the actor system's settings and handed to the device model.
   */
  val config: Config = actorSystem.settings.config

  override
  val modelNameOption: Option[String] = None

  override
  protected[this]
  def eventCatalogInformation: Option[EventCatalogInformation] = Some(EventCatalogInformation("SciVario Twin", "0.0.1"))

  /**
   * The added child is named by the cloud model's own node name when it has one, and by
   * CloudElements.CloudElement otherwise.
   */
  override
  protected[this]
  def remoteExtensionsDefinition = super.remoteExtensionsDefinition ++ Seq(ChildDefinition(cloudModel.nodeNameOpt.getOrElse(CloudElements.CloudElement), cloudModel.modelDefinition))

  /**
   * A missing type id or serial number becomes Some of a fixed default string, and a missing
   * manufacturer becomes a fixed manufacturer name, so every optional field reaches
   * GeneralInformation as Some.
   */
  private[this]
  val GeneralBpcInfo = GeneralInformation(
    description = "General information about this 'DASSystem Controller Module'.",

    typeIdOpt = typeIdOpt.orElse(Some("")),
    modelNameOpt = Some(modelName),
    hardwareVersionOpt = Some(SciVarioTwinType.name),
    manufacturerOpt = manufacturerOpt.orElse(Some("Valsavel")),
    serialNumberOpt = serialNumberOpt.orElse(Some(""))
  )

  /**
   * Rooted at the canonicalized left unit realm path; bpcDeviceModel reads its basePath.
   */
  private[this]
  val leftVesselModel =

    new BpcUnitModel(
      BpcLeftUnitRealm.rootPath.canonicalized
    )

  private[this]
  val rightVesselModel =

    new BpcUnitModel(
      BpcRightUnitRealm.rootPath.canonicalized
    )

  import BpcDeviceRealm.BusName._

  /**
   * The device gets both unit base paths, left then right, and an internal subtree with nine bus
   * domains: DM plus a left and a right SNS, BAY, TMFC and TSC bus.
   */
  private[this]
  val bpcDeviceModel = new BpcDeviceModel(
    BpcDeviceRealm.basePath,
    modelType.name,
    GeneralBpcInfo,
    config,
    Seq(leftVesselModel.basePath.canonicalized, rightVesselModel.basePath.canonicalized),
    internal(Seq(
      bus(DM),
      bus(LeftSNS), bus(RightSNS),
      bus(LeftBAY), bus(RightBAY),
      bus(LeftTMFC), bus(RightTMFC),
      bus(LeftTSC), bus(RightTSC)
    ))
  )

  /**
   * Each bus is an empty mutable domain named by the given port node, built with the mutable
   * domain actor factory.
   */
  private[this]
  def bus(portNodeName: ChildReference) = {
    ChildDefinition(portNodeName, mutable.DomainDefinition("ModbusRTU bus.", Seq.empty, UnspecificPattern)(ItemActorFactoryProvider.MutableDomainActorFactoryProvider))
  }

  /**
   * Nests the buses as InternalElement, then ModbusRtuElement, then the buses; both wrapper
   * domains use the immutable domain actor factory.
   */
  private[this]
  def internal(busses: Seq[ChildDefinition]) = {
    import BaseElements.InternalElement
    import com.renvaro.controller.common.informationmodel.constants.BaseElements.ModbusRtuElement
    ChildDefinition(InternalElement,
      item = DomainDefinition(
        description = "Internal firmware synchronization model.",
        children = Seq(
          ChildDefinition(ModbusRtuElement,
            item = DomainDefinition(description = "Synch protocol ModbusRTU.", busses, patternType = UnspecificPattern)(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider))
        ),
        patternType = UnspecificPattern
      )(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Left first, then right, the same order as the unit paths given to the device model.
   */
  override
  val units: Seq[UnitModel] = Seq(
    leftVesselModel,
    rightVesselModel
  )

  override
  val devices: Seq[DeviceModel] = Seq(bpcDeviceModel)

  // the system model with the components removed from every device domain, device domains turned mutable
  val mutableModelDefinition: DomainDefinition = {
    val immutable = modelDefinition
    // Only the child named DevicesElement whose item is a DomainDefinition is rewritten here.
    val children = immutable.children.mapMatching {
      case ChildDefinition(com.renvaro.controller.common.informationmodel.constants.BaseElements.DevicesElement, devicesDefinition: DomainDefinition) =>

        val components = devicesDefinition.children.map {
          // Each device child keeps its name; only its item is replaced.
          case childDef@ChildDefinition(_, domain: DomainDefinition) =>
            // The new mutable domain copies description and pattern type and drops any child named
            // ComponentsElement, so a device with children A, Components and B keeps only A and B.
            childDef.copy(item = mutable.DomainDefinition(description = domain.description, children = domain.children.filterNot(_.name == com.renvaro.controller.common.informationmodel.constants.DeviceElements.ComponentsElement), patternType = domain.patternType)(ItemActorFactoryProvider.MutableDomainActorFactoryProvider))
        }

        // The devices domain itself stays immutable; only its children change.
        ChildDefinition(com.renvaro.controller.common.informationmodel.constants.BaseElements.DevicesElement, devicesDefinition.copy(children = components)(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider))
    }

    // The root keeps all fields but its children, and stays immutable.
    immutable.copy(children = children)(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)
  }

  /**
   * One audible and one visual alarm channel, each with its own suspend duration from BpcValues.
   */
  override
  protected[this]
  def notificationChannels: Seq[ChildDefinition] = Seq[ChildDefinition](
    NotificationChannelDomainsFactory.audibleAlarm(BpcValues.AudibleAlarmSuspendDuration),
    NotificationChannelDomainsFactory.visualAlarm(BpcValues.OverlaySuspendDuration))

  /**
   * Each unit has an empty name and description, the device root as its only device path, and a
   * programming domain whose active program holds run, state, name, start time and runtime
   * children plus an extensions, bioprocess and template chain.
   */
  class BpcUnitModel( basePath: CanonicalPath
                      )
    extends GenericUnitInformationModel(

      basePath = basePath,

      unitName = "",

      unitDescription = "",

      devicePaths = Seq(BpcDeviceRealm.rootPath.canonicalized),

      additionalChildren = Seq(
        ProgrammingDomainDefinition(children =

          Seq(
            BpcActiveProgrammDomainDefinition(children =
              Seq
                (
                  com.renvaro.controller.common.informationmodel.programming.ActiveProgramDomainChildren.runChild,
                  com.renvaro.controller.common.informationmodel.programming.ActiveProgramDomainChildren.stateChild,
                  com.renvaro.controller.common.informationmodel.programming.ActiveProgramDomainChildren.nameChild,
                  com.renvaro.controller.common.informationmodel.programming.ActiveProgramDomainChildren.programStartTimeChild,
                  com.renvaro.controller.common.informationmodel.programming.ActiveProgramDomainChildren.programRuntimeChild,
                  ExtensionsDomainDefinition(
                    BioProcessDomainDefinition(
                      TemplateDomainDefinition()
                    )
                  )
                )
            )
          )

        )
      )
    ) {
    /**
     * Uses the last segment of basePath as the node name when that segment is a ChildReference,
     * and yields None for any other segment type.
     */
    override def nodeNameOpt: Option[ChildReference] = {
      basePath.last match {
        case childReference: ChildReference => Some(childReference)
        case _ => None
      }

    }
  }

}
