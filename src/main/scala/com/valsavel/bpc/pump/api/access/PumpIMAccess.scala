/*
 * Describes the information model tree of one pump as nested domains over PumpData. Each
 * ChildValue ties a path element to a lens into the data and to metadata marking the value as
 * calculated, writeable, copied from the internal model or constant. Lens.id domains only add a
 * path level, while GenLens domains such as the modes, Direction and Calibration narrow the data
 * their children see. Each domain lists its children in childrenV2, which sets the content and
 * order of the tree. The companion holds units, ranges, metadata helpers and the factories that
 * place an access at a pump's internal model path.
 */
package com.valsavel.bpc.pump.api.access

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.BaseElements.numberedElement
import com.renvaro.controller.common.informationmodel.constants.EngineeringUnits.RotationalSpeedUnit
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessV2.RootDomain
import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults
import com.renvaro.controller.common.informationmodel.imaccess.common.access.SubordinateControlFunctionIMAccessDomain
import com.renvaro.controller.common.informationmodel.imaccess.common.data.MultiModalControlFunction
import com.renvaro.controller.common.informationmodel.patterns.{ComponentPattern, ControlFunctionPattern, ExtensionCollection, UnspecificPattern}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, Cmd => CmdList, OperationalReadiness => OperationalReadinessList, State => StateList}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableMetadata, VariableValue, WithoutHistory}
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.renvaro.controller.utils.lenses.UtilityLenses.ReadOnlyLens
import com.valsavel.bpc.hal.api.common.elements.CalibrationElements
import com.valsavel.bpc.hardware.constants.PumpSize
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.pump.api.access.PumpPattern.{CalibrationPattern, HardwareExtensionPattern, PumpExtensionPattern}
import com.valsavel.bpc.pump.api.data.PumpData
import com.valsavel.bpc.pump.api.data.PumpData.MainMode.CalibrationAndPriming
import com.valsavel.bpc.pump.api.data.PumpData.MainMode.Regular.{Flow => FlowData, Speed => SpeedData, Volume => VolumeData}
import com.valsavel.bpc.pump.api.elements.MultiPumpElements
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.symbollists.{BigTubeID => BigTubeIDList, Direction => DirectionList, DispenseMode => DispenseModeList, PumpState => PumpStateList, PumpSymbollists, PumpType => PumpTypeList, SmallTubeID => SmallTubeIDList}
import monocle.Lens
import monocle.macros.GenLens

/**
 * High level access to one pump of a multi pump drawer, built like the sensor accesses: the pump
 * (a multi modal control function with the modes Speed, Flow and Volume), its hardware extension and
 * its calibration and priming. Values taken from the internal model go through PumpData's with...
 * methods, so the values derived from them follow.
 */
case class PumpIMAccess(internalLinkPath: Path, initialPumpSize: PumpSize) extends RootDomain[PumpData]("High level control interface of a pump.", ComponentPattern) {
  import PumpIMAccess._

  /**
   * Calculated value read through a plain field lens on PumpData.
   */
  val OperationalReadiness = new ChildValue(
    ChildReference("OperationalReadiness"),
    GenLens[PumpData](_.operationalReadiness),
    VariableMetaDataDefaults.calculated("The operational readiness of this pump.")(OperationalReadinessList.ValueType)
  )

  /**
   * Lens.id passes the whole PumpData down, so this domain only adds the Extensions path level.
   */
  case object Extensions extends ChildDomain[PumpData](ExtensionsElement, Lens.id[PumpData], "Extensions", ExtensionCollection) {

    case object HardwareExtension extends ChildDomain[PumpData](ChildReference("HardwareExtension"), Lens.id[PumpData], "Hardware extension.", HardwareExtensionPattern) {
      /**
       * Available is read-only over calculatedAvailable. RawAvailable and the other copied values
       * below take writes through PumpData's with methods.
       */
      val Available = new ChildValue(AvailableElement, ReadOnlyLens(_.calculatedAvailable),
        VariableMetaDataDefaults.calculated("Availability of the pump, absent while the drawer's communication is poor.")(Availability.ValueType))
      val RawAvailable = new ChildValue(ChildReference("RawAvailable"), Lens[PumpData, VariableValue[Availability.Symbol]](_.rawAvailable)(v => _.withRawAvailable(v)),
        VariableMetaDataDefaults.copyFromIIM("Availability as the drawer reports it.", WithoutHistory, immediatePersistence = false)(Availability.ValueType))
      val CommunicationPV = new ChildValue(ChildReference("CommunicationPV"), Lens[PumpData, VariableValue[Double]](_.communicationPV)(v => _.withCommunicationPV(v)),
        VariableMetaDataDefaults.copyFromIIM("Communication quality of the drawer.", WithoutHistory, immediatePersistence = false)(ValueType.DoubleValueType))
      val PumpType = new ChildValue(ChildReference("PumpType"), Lens[PumpData, VariableValue[PumpTypeList.Symbol]](_.pumpType)(v => _.withPumpType(v)),
        VariableMetaDataDefaults.copyFromIIM("Type of the pump drawer.", WithoutHistory, immediatePersistence = false)(PumpTypeList.ValueType))
      /**
       * Reads always return the internalLinkPath given to the constructor, wrapped in a
       * VariableValue.
       */
      val InternalModelLink = new ChildValue(ChildReference("InternalModelLink"), UtilityLenses.constLens[PumpData, VariableValue[Path]](VariableValue(internalLinkPath)),
        VariableMetaDataDefaults.constant[Path]("Link to the pump in the internal model."))

      override val childrenV2 = Children(Available, RawAvailable, CommunicationPV, PumpType, InternalModelLink)
    }

    /**
     * The control function node, whose path element is MultiPumpElements.PumpPrefix.
     */
    case object Pump extends ChildDomain[PumpData](ChildReference(MultiPumpElements.PumpPrefix), Lens.id[PumpData], "Pump control function.", ControlFunctionPattern) {
      /**
       * Lens to the multi modal control function, composed into Cmd, State and Mode.
       */
      private[this] val controlFunction = GenLens[PumpData](_.multiModalControlFunction)

      /**
       * Cmd is set through a plain field lens, while State and Mode are read-only and calculated.
       */
      val Cmd = new ChildValue(CmdElement, controlFunction composeLens GenLens[MultiModalControlFunction](_.cmd),
        VariableMetaDataDefaults.writeable("Command of the pump.", immediatePersistence = false, WithoutHistory)(CmdList.ValueType))
      val State = new ChildValue(StateElement, controlFunction composeLens ReadOnlyLens(_.state),
        VariableMetaDataDefaults.calculated("State of the pump.")(StateList.ValueType))
      val Mode = new ChildValue(ModeElement, controlFunction composeLens ReadOnlyLens(_.mode),
        VariableMetaDataDefaults.calculated("The active mode, set by the dispense mode.")(ValueType.PathValueType))

      case object Modes extends ChildDomain[PumpData](ModesElement, Lens.id[PumpData], "Modes", UnspecificPattern) {

        /**
         * Each mode domain is named after its DispenseMode symbol and narrows the data to that
         * mode's part of PumpData.
         */
        case object Speed extends ChildDomain[SpeedData](ChildReference(DispenseModeList.Speed.name), GenLens[PumpData](_.speedRegularMode), "Speed mode.", ControlFunctionPattern)
          with SubordinateControlFunctionIMAccessDomain[PumpData, SpeedData] {
          /**
           * DefaultChildren receives the mode's control function lens, Some(1), the unit and range
           * from the companion, and WithoutHistory; SP and PV below are taken from it.
           */
          override protected[this] val defaultChildren = DefaultChildren(GenLens[SpeedData](_.controlFunction), Some(1), RotationalSpeedUnit, SpeedRange, WithoutHistory)
          val SP = defaultChildren.SP
          val PV = defaultChildren.PV

          case object Extensions extends ChildDomain[SpeedData](ExtensionsElement, Lens.id[SpeedData], "Extensions", ExtensionCollection) {
            case object SP extends ChildDomain[SpeedData](SPElement, Lens.id[SpeedData], "Setpoint limits.", UnspecificPattern) {
              /**
               * Min and Max are read-only, while the motor values and gear ratio are copied in
               * through SpeedData's with methods.
               */
              val Min = new ChildValue(ChildReference("Min"), ReadOnlyLens(_.min), limit("Minimal speed of the pump.", RotationalSpeedUnit))
              val Max = new ChildValue(ChildReference("Max"), ReadOnlyLens(_.max), limit("Maximal speed of the pump.", RotationalSpeedUnit))
              val MotorMin = new ChildValue(ChildReference("MotorMin"), Lens[SpeedData, VariableValue[Double]](_.motorMin)(v => _.withMotorMin(v)),
                fromIIM("Minimal speed of the motor.", RotationalSpeedUnit))
              val MotorMax = new ChildValue(ChildReference("MotorMax"), Lens[SpeedData, VariableValue[Double]](_.motorMax)(v => _.withMotorMax(v)),
                fromIIM("Maximal speed of the motor.", RotationalSpeedUnit))
              val GearRatio = new ChildValue(ChildReference("GearRatio"), Lens[SpeedData, VariableValue[Double]](_.gearRatio)(v => _.withGearRatio(v)),
                fromIIM("Gear ratio between motor and pump.", EngineeringUnit("")))
              override val childrenV2 = Children(Min, Max, MotorMin, MotorMax, GearRatio)
            }
            override val childrenV2 = Children(SP)
          }
          /**
           * The default children with this mode's Extensions added.
           */
          override val childrenV2 = defaultChildren.children(Extensions)
        }

        case object Flow extends ChildDomain[FlowData](ChildReference(DispenseModeList.Flow.name), GenLens[PumpData](_.flowRegularMode), "Flow mode.", ControlFunctionPattern)
          with SubordinateControlFunctionIMAccessDomain[PumpData, FlowData] {
          override protected[this] val defaultChildren = DefaultChildren(GenLens[FlowData](_.controlFunction), Some(1), FlowUnit, FlowRange, WithoutHistory)
          val SP = defaultChildren.SP
          val PV = defaultChildren.PV

          case object Extensions extends ChildDomain[FlowData](ExtensionsElement, Lens.id[FlowData], "Extensions", ExtensionCollection) {
            case object SP extends ChildDomain[FlowData](SPElement, Lens.id[FlowData], "Setpoint limits.", UnspecificPattern) {
              /**
               * Unlike the speed limits, flow limits are plain fields copied from the internal
               * model.
               */
              val Min = new ChildValue(ChildReference("Min"), GenLens[FlowData](_.min), fromIIM("Minimal flow of the pump.", FlowUnit))
              val Max = new ChildValue(ChildReference("Max"), GenLens[FlowData](_.max), fromIIM("Maximal flow of the pump.", FlowUnit))
              override val childrenV2 = Children(Min, Max)
            }
            override val childrenV2 = Children(SP)
          }
          override val childrenV2 = defaultChildren.children(Extensions)
        }

        case object Volume extends ChildDomain[VolumeData](ChildReference(DispenseModeList.Volume.name), GenLens[PumpData](_.volumeRegularMode), "Volume mode.", ControlFunctionPattern)
          with SubordinateControlFunctionIMAccessDomain[PumpData, VolumeData] {
          override protected[this] val defaultChildren = DefaultChildren(GenLens[VolumeData](_.controlFunction), Some(1), VolumeUnit, VolumeRange, WithoutHistory)
          val SP = defaultChildren.SP
          val PV = defaultChildren.PV
          /**
           * Volume has only the default children and no Extensions.
           */
          override val childrenV2 = defaultChildren.children
        }

        override val childrenV2 = Children(Speed, Flow, Volume)
      }

      case object Extensions extends ChildDomain[PumpData](ExtensionsElement, Lens.id[PumpData], "Extensions", ExtensionCollection) {

        /**
         * Extension holding dispense mode, drive state, totalizer and direction, all read from the
         * whole PumpData.
         */
        case object Pump extends ChildDomain[PumpData](MultiPumpElements.PumpExtensionElement, Lens.id[PumpData], "Pump extension.", PumpExtensionPattern) {
          /**
           * DispenseMode is writeable and is set through withDispenseMode, while PumpState is
           * copied in through withPumpState.
           */
          val DispenseMode = new ChildValue(ChildReference("DispenseMode"), Lens[PumpData, VariableValue[DispenseModeList.Symbol]](_.dispenseMode)(v => _.withDispenseMode(v)),
            VariableMetaDataDefaults.writeable("Dispense mode of the pump.", immediatePersistence = false, WithoutHistory)(DispenseModeList.ValueType))
          val PumpState = new ChildValue(MultiPumpElements.PumpState, Lens[PumpData, VariableValue[PumpStateList.Symbol]](_.pumpState)(v => _.withPumpState(v)),
            VariableMetaDataDefaults.copyFromIIM("State of the pump drive.", WithoutHistory, immediatePersistence = false)(PumpStateList.ValueType))
          val Totalizer = new ChildValue(MultiPumpElements.TotalizerElement, GenLens[PumpData](_.volumeTotalizer),
            VariableMetaDataDefaults.writeable("Total volume pumped; writing 0 resets it.", immediatePersistence = false, WithoutHistory)(ValueType.DoubleValueType).withParams(eu = VolumeUnit))

          /**
           * Narrows the data to PumpData.Direction: SP is writeable and PV is copied from the
           * internal model.
           */
          case object Direction extends ChildDomain[PumpData.Direction](MultiPumpElements.DirectionElement, GenLens[PumpData](_.direction), "Direction of the pump.", UnspecificPattern) {
            val SP = new ChildValue(SPElement, GenLens[PumpData.Direction](_.sp),
              VariableMetaDataDefaults.writeable("Direction setpoint.", immediatePersistence = false, WithoutHistory)(DirectionList.ValueType))
            val PV = new ChildValue(PVElement, GenLens[PumpData.Direction](_.pv),
              VariableMetaDataDefaults.copyFromIIM("Actual direction.", WithoutHistory, immediatePersistence = false)(DirectionList.ValueType))
            override val childrenV2 = Children(SP, PV)
          }
          override val childrenV2 = Children(DispenseMode, PumpState, Totalizer, Direction)
        }

        /**
         * Narrows the data to CalibrationAndPriming through PumpData.Lens.calibrationAndPriming.
         */
        case object Calibration extends ChildDomain[CalibrationAndPriming](CalibrationElements.CalibrationElement, PumpData.Lens.calibrationAndPriming, "Calibration and priming.", CalibrationPattern) {
          val State = new ChildValue(StateElement, ReadOnlyLens(_.state),
            VariableMetaDataDefaults.calculated("State of calibration and priming.")(PumpSymbollists.State.ValueType))
          val Cmd = new ChildValue(CmdElement, GenLens[CalibrationAndPriming](_.cmd),
            VariableMetaDataDefaults.writeable("Command of calibration and priming.", immediatePersistence = false, WithoutHistory)(PumpSymbollists.Cmd.ValueType))
          /**
           * Writeable entry values, each with its unit from the companion.
           */
          val VSP = new ChildValue(ChildReference("VSP"), GenLens[CalibrationAndPriming](_.vsp), entry("Volume to dispense.", VolumeUnit))
          val FSP = new ChildValue(ChildReference("FSP"), GenLens[CalibrationAndPriming](_.fsp), entry("Flow to dispense with.", FlowUnit))
          val MediumDensity = new ChildValue(MultiPumpElements.LiquidDensityElement, GenLens[CalibrationAndPriming](_.mediumDensity), entry("Density of the medium.", DensityUnit))
          val InitialWeight = new ChildValue(ChildReference("InitialWeight"), GenLens[CalibrationAndPriming](_.initialWeight), entry("Weight before dispensing.", WeightUnit))
          val FinalWeight = new ChildValue(ChildReference("FinalWeight"), GenLens[CalibrationAndPriming](_.finalWeight), entry("Weight after dispensing.", WeightUnit))
          /**
           * Read-only lists; RecentlyUsedMediumDensity appears under the element name
           * RecentlyUsedLiquidDensities.
           */
          val RecentlyUsedVSPs = recentlyUsed("RecentlyUsedVSPs", GenLens[CalibrationAndPriming](_.recentlyUsedVSPs))
          val RecentlyUsedFSPs = recentlyUsed("RecentlyUsedFSPs", GenLens[CalibrationAndPriming](_.recentlyUsedFSPs))
          val RecentlyUsedMediumDensity = recentlyUsed("RecentlyUsedLiquidDensities", GenLens[CalibrationAndPriming](_.recentlyUsedMediumDensity))
          /**
           * The two tube diameters are the only values in this tree with immediatePersistence set
           * to true.
           */
          val SmallTubeID = new ChildValue(CalibrationElements.SmallTubeIDElement, GenLens[CalibrationAndPriming](_.smallTubeInnerDiameter),
            VariableMetaDataDefaults.writeable("Inner diameter of the small tube.", immediatePersistence = true, WithoutHistory)(SmallTubeIDList.ValueType))
          val BigTubeID = new ChildValue(CalibrationElements.BigTubeIDElement, GenLens[CalibrationAndPriming](_.bigTubeInnerDiameter),
            VariableMetaDataDefaults.writeable("Inner diameter of the big tube.", immediatePersistence = true, WithoutHistory)(BigTubeIDList.ValueType))
          /**
           * FCal is copied in through withFCal, while MotorFlow is read-only.
           */
          val FCal = new ChildValue(CalibrationElements.FCalElement, Lens[CalibrationAndPriming, VariableValue[Double]](_.fCal)(v => _.withFCal(v)),
            VariableMetaDataDefaults.copyFromIIM("Calibration factor of the pump.", WithoutHistory, immediatePersistence = false)(ValueType.DoubleValueType))
          val MotorFlow = new ChildValue(ChildReference("MotorFlow"), ReadOnlyLens(_.motorFlow),
            VariableMetaDataDefaults.calculated("Flow per motor turn, the inverse of the calibration factor.")(ValueType.DoubleValueType).withParams(eu = BpcEngineeringUnits.MotorFlow))
          /**
           * Exposed as CalRes but placed under the path element CalRes1Element.
           */
          val CalRes = new ChildValue(CalibrationElements.CalRes1Element, GenLens[CalibrationAndPriming](_.calRes1),
            VariableMetaDataDefaults.copyFromIIM("Result of the calibration.", WithoutHistory, immediatePersistence = false)(ValueType.DoubleValueType))

          override val childrenV2 = Children(State, Cmd, VSP, FSP, MediumDensity, InitialWeight, FinalWeight, RecentlyUsedVSPs, RecentlyUsedFSPs,
            RecentlyUsedMediumDensity, SmallTubeID, BigTubeID, FCal, MotorFlow, CalRes)

          /**
           * Wraps only the getter of the given lens, so these lists cannot be written through the
           * model.
           */
          private[this] def recentlyUsed(name: String, lens: Lens[CalibrationAndPriming, VariableValue[Seq[Double]]]) =
            new ChildValue(ChildReference(name), ReadOnlyLens(lens.get),
              VariableMetaDataDefaults.calculated("Recently used values.")(ValueType.seqValueTypeOf(ValueType.DoubleValueType)))
        }
        override val childrenV2 = Children(Pump, Calibration)
      }

      /**
       * Cmd, State and Mode come first, then the mode domains and the extensions.
       */
      override val childrenV2 = Children(Cmd, State, Mode, Modes, Extensions)
    }

    override val childrenV2 = Children(HardwareExtension, Pump)
  }

  /**
   * Top level of the pump: the readiness value and the Extensions tree.
   */
  override val childrenV2 = Children(OperationalReadiness, Extensions)
}

object PumpIMAccess {
  /**
   * Units shared by the mode domains and the calibration entries.
   */
  private val FlowUnit = BpcEngineeringUnits.FlowRate
  private val VolumeUnit = BpcEngineeringUnits.MilliLiter
  private val DensityUnit = EngineeringUnit("g/mL")
  private val WeightUnit = EngineeringUnit("g")
  /**
   * Setpoint ranges handed to the Speed, Flow and Volume default children.
   */
  private val SpeedRange = ValueRange(0d, 1000d)
  private val FlowRange = ValueRange(0d, 100000d)
  private val VolumeRange = ValueRange(0d, 100000d)

  /**
   * Metadata helpers for Double values, each attaching the given unit: limit for calculated
   * values, fromIIM for values copied from the internal model without history or immediate
   * persistence, and entry for writeable values.
   */
  private def limit(description: String, eu: EngineeringUnit): VariableMetadata[Double] =
    VariableMetaDataDefaults.calculated(description)(ValueType.DoubleValueType).withParams(eu = eu)

  private def fromIIM(description: String, eu: EngineeringUnit): VariableMetadata[Double] =
    VariableMetaDataDefaults.copyFromIIM(description, WithoutHistory, immediatePersistence = false)(ValueType.DoubleValueType).withParams(eu = eu)

  private def entry(description: String, eu: EngineeringUnit): VariableMetadata[Double] =
    VariableMetaDataDefaults.writeable(description, immediatePersistence = false, WithoutHistory)(ValueType.DoubleValueType).withParams(eu = eu)

  /**
   * Places the access for pump pumpIndex of drawer drawerIndex at the given position. Example:
   * drawerIndex 1 and pumpIndex 2 give bayPath / numberedElement(4) / Pump2 with PumpSize.Big; any
   * other drawer index gives PumpSize.Small.
   */
  def forMSP(position: Position, drawerIndex: Int, pumpIndex: Int) = {
    val InternalLinkPath = position.bayPath / numberedElement(drawerIndex + 3) / ChildReference("Pump" + pumpIndex)
    val pumpSize = if (drawerIndex == 1) PumpSize.Big else PumpSize.Small
    PumpIMAccess(InternalLinkPath, pumpSize)
  }

  /**
   * Builds an access with an empty link path and PumpSize.Big, so InternalModelLink reads an empty
   * path.
   */
  def forRelativePathGeneration() = PumpIMAccess(Path.empty, PumpSize.Big)
}
