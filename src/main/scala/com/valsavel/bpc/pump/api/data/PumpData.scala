/*
 * Holds an immutable snapshot of one pump's variables and keeps the values derived from them
 * consistent whenever a source value changes. Each with-method returns a copy in which the changed
 * value and the values computed from it are updated together. The pump state drives the overall
 * and per-mode control-function states, and the dispense mode selects the mode path. The pump type
 * marks the unused tube diameter as NotApplicable, and the communication PV together with raw
 * availability decides calculated availability, readiness and PV quality. Nested mode classes
 * derive their own fields, such as speed limits from motor limits and gear ratio, and hand-written
 * lenses expose the calibration-and-priming block and the volume mode.
 */
package com.valsavel.bpc.pump.api.data

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.imaccess.common.data.{MultiModalControlFunction, SubordinateControlFunction}
import com.renvaro.controller.common.informationmodel.imaccess.{Component, InitialVariableValue}
import com.renvaro.controller.common.informationmodel.structure.PathElement.elementToPath
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, Cmd, OperationalReadiness, Quality, State}
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.types.ADT
import com.valsavel.bpc.pump.api.data.PumpData.MainMode.CalibrationAndPriming
import com.valsavel.bpc.symbollists.{Direction => TCUDirection, _}
import monocle.PLens

import scala.util.{Failure, Success, Try}
import scalaz.Functor

/**
 * Immutable, so every change goes through copy. Values that depend on others stay consistent only
 * when callers use the with-methods rather than a plain copy of a single field.
 */
case class PumpData(operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                    multiModalControlFunction: MultiModalControlFunction,
                    rawAvailable: VariableValue[Availability.Symbol],
                    communicationPV: VariableValue[Double],
                    calculatedAvailable: VariableValue[Availability.Symbol],
                    pumpType: VariableValue[PumpType.Symbol],
                    pumpState: VariableValue[PumpState.Symbol],
                    direction: PumpData.Direction,
                    volumeTotalizer: VariableValue[Double],
                    dispenseMode: VariableValue[DispenseMode.Symbol],
                    speedRegularMode: PumpData.MainMode.Regular.Speed,
                    flowRegularMode: PumpData.MainMode.Regular.Flow,
                    volumeRegularMode: PumpData.MainMode.Regular.Volume,
                    calibrationAndPriming: PumpData.MainMode.CalibrationAndPriming
                   ) extends Component {
  /**
   * Each regular mode receives the dispenseMode field currently stored on this instance. Only the
   * mode matching it gets a state derived from newPumpState, and the other two are forced to Off.
   * withDispenseMode does not redo this, so after switching modes the per-mode states stay as they
   * were until withPumpState is called again.
   */
  def withPumpState(newPumpState: VariableValue[PumpState.Symbol]): PumpData = {
    copy(pumpState = newPumpState,
      multiModalControlFunction = multiModalControlFunction.copy(state = PumpData.pumpStateToDefaultState(newPumpState)),
      speedRegularMode = speedRegularMode.withPumpState(newPumpState, dispenseMode),
      flowRegularMode = flowRegularMode.withPumpState(newPumpState, dispenseMode),
      volumeRegularMode = volumeRegularMode.withPumpState(newPumpState, dispenseMode)
    )
  }

  def withDispenseMode(dispenseMode: VariableValue[DispenseMode.Symbol]): PumpData = {
    // The mode path is the modes element followed by a child reference named by the symbol's name.
    // initial uses the child "Flow" together with DispenseMode.Flow, which keeps the two aligned
    // from the start.
    val path: Path = elementToPath(FunctionSubElements.ModesElement) / ChildReference(dispenseMode.value.name)
    val modePath: VariableValue[Path] = VariableValue[Path](path)
    copy(
      multiModalControlFunction = multiModalControlFunction.copy(mode = modePath),
      dispenseMode = dispenseMode
    )
  }

  /**
   * Only the diameter belonging to the other pump size is reset. For example, BigPump clears
   * smallTubeInnerDiameter and leaves bigTubeInnerDiameter as it was. Any other type, such as
   * Unknown, resets both, and the last* calibration diameters are never touched.
   */
  def withPumpType(pumpType: VariableValue[PumpType.Symbol]): PumpData = {
    val naSmall = VariableValue(SmallTubeID.NotApplicable)
    val naBig = VariableValue(BigTubeID.NotApplicable)

    pumpType.value match{
      case PumpType.BigPump =>
        copy(
          pumpType = pumpType,
          calibrationAndPriming = calibrationAndPriming.copy(smallTubeInnerDiameter = naSmall))
      case PumpType.SmallPump =>
        copy(
          pumpType = pumpType,
          calibrationAndPriming = calibrationAndPriming.copy(bigTubeInnerDiameter = naBig))
      case _ =>
        copy(
          pumpType = pumpType,
          calibrationAndPriming = calibrationAndPriming.copy(smallTubeInnerDiameter = naSmall, bigTubeInnerDiameter = naBig))
    }
  }

  def withAvailable(newAvailable: VariableValue[Availability.Symbol]): PumpData = {
    // Only Installed counts as available. Every other symbol gives Bad readiness and
    // BadNotConnected PV quality on all three regular modes. The calibration block and the
    // multi-modal function are left unchanged in both branches.
    if(newAvailable.value == Availability.Installed) {
      copy(calculatedAvailable = newAvailable,
        operationalReadiness = VariableValue(OperationalReadiness.Good),
        speedRegularMode = speedRegularMode.copy(controlFunction= speedRegularMode.controlFunction.withPVQuality(Quality.Good)),
        flowRegularMode = flowRegularMode.copy(controlFunction = flowRegularMode.controlFunction.withPVQuality(Quality.Good)),
        volumeRegularMode = volumeRegularMode.copy(controlFunction = volumeRegularMode.controlFunction.withPVQuality(Quality.Good))
      )
    } else {
      copy(calculatedAvailable = newAvailable,
        operationalReadiness = VariableValue(OperationalReadiness.Bad),
        speedRegularMode = speedRegularMode.copy(controlFunction= speedRegularMode.controlFunction.withPVQuality(Quality.BadNotConnected)),
        flowRegularMode = flowRegularMode.copy(controlFunction = flowRegularMode.controlFunction.withPVQuality(Quality.BadNotConnected)),
        volumeRegularMode = volumeRegularMode.copy(controlFunction = volumeRegularMode.controlFunction.withPVQuality(Quality.BadNotConnected))
      )
    }

  }
  def withCommunicationPV(newPV: VariableValue[Double]) = {

    // Calculated availability is re-derived from the stored rawAvailable. A PV of 0.5 is below
    // 0.8, so the raw value is copied with its symbol replaced by Absent and its other fields
    // kept; a PV of 0.8 passes rawAvailable through unchanged. rawAvailable itself is never
    // overwritten, so once the PV recovers, the raw symbol returns.
    copy(communicationPV = newPV).withAvailable {
      if(newPV.value < PumpData.CommunicationThreshold) rawAvailable.copy(value = Availability.Absent)
      else rawAvailable
    }
  }

  def withRawAvailable(newAvailable: VariableValue[Availability.Symbol]) = {
    // The threshold test reads communicationPV from this instance, because the copy only replaces
    // rawAvailable. The raw value is stored exactly as given, while the calculated value may
    // become Absent.
    copy(rawAvailable = newAvailable).withAvailable {
      if(communicationPV.value < PumpData.CommunicationThreshold) newAvailable.copy(value = Availability.Absent)
      else newAvailable
    }
  }

  /**
   * Computed when an instance is built. Because copy builds a new instance, this value follows
   * every change to pumpState.
   */
  val defaultState: VariableValue[State.Symbol] = PumpData.pumpStateToDefaultState(pumpState)

  /**
   * A pump has no child components.
   */
  override val components: Seq[Component] = Seq.empty
}

object PumpData {

  // a communication PV below this value marks the pump as absent
  val CommunicationThreshold = 0.8

  /**
   * Unknown, Off and Idle map to Off; Continuous and Pulse map to On; Error maps to Error. The
   * result is a fresh VariableValue that keeps only the mapped symbol and none of ps's other
   * fields.
   */
  def pumpStateToDefaultState(ps: VariableValue[PumpState.Symbol]): VariableValue[State.Symbol] = ps.value match {
    case PumpState.Unknown => VariableValue(State.Off)
    case PumpState.Off => VariableValue(State.Off)
    case PumpState.Idle => VariableValue(State.Off)
    case PumpState.Continuous => VariableValue(State.On)
    case PumpState.Pulse => VariableValue(State.On)
    case PumpState.Error => VariableValue(State.Error)
  }

  /**
   * Pairs two direction values, pv and sp; initial sets both to CW.
   */
  case class Direction(pv: VariableValue[TCUDirection.Symbol], sp: VariableValue[TCUDirection.Symbol])
  sealed trait MainMode extends ADT
  object MainMode {
    /**
     * The shared controlFunction member lets PumpData handle the three regular modes alike when
     * setting state or PV quality.
     */
    sealed trait Regular extends MainMode {
      val controlFunction: SubordinateControlFunction
    }
    object Regular {
      /**
       * min and max are derived as motorMin and motorMax divided by gearRatio. Update them through
       * withMotorMin, withMotorMax or withGearRatio so the derived and motor limits stay in step.
       */
      final case class Speed(controlFunction: SubordinateControlFunction,
                       gearRatio: VariableValue[Double],
                       motorMin: VariableValue[Double],
                       motorMax: VariableValue[Double],
                       min: VariableValue[Double],
                       max: VariableValue[Double]
                      ) extends Regular {
        def withPumpState(newPumpState: VariableValue[PumpState.Symbol], dispenseMode: VariableValue[DispenseMode.Symbol]) = {
          // The state follows the pump only while the dispense mode is Speed; otherwise it is Off.
          val value = if (dispenseMode.value == DispenseMode.Speed) pumpStateToDefaultState(newPumpState) else VariableValue[State.Symbol](State.Off)
          copy(
            controlFunction = controlFunction.copy(state = value)
          )
        }

        def withMotorMin(newMotorMin: VariableValue[Double]) = {
          // Double division does not throw, so the filter is what turns a bad result into Failure.
          // For example, 3000 / 10 gives min 300.0, but a gearRatio of 0.0 (the initial value)
          // gives Infinity, or NaN for 0 / 0, and that stores 0.0 with BadDeviceFailure quality.
          val value = Try[Double](newMotorMin.value / gearRatio.value).filter(v => !v.isNaN && !v.isInfinity) match {
            case Success(v) => VariableValue[Double](v)
            case Failure(_) => VariableValue[Double](0.0, quality = Quality.BadDeviceFailure)
          }
          copy(min = value, motorMin = newMotorMin)
        }

        def withMotorMax(newMotorMax: VariableValue[Double]) = {
          // Same derivation as withMotorMin, applied to max. For example, motorMax 3000 with ratio
          // 20 gives 150.0.
          val value = Try[Double](newMotorMax.value / gearRatio.value).filter(v => !v.isNaN && !v.isInfinity) match {
            case Success(v) => VariableValue[Double](v)
            case Failure(_) => VariableValue[Double](0.0, quality = Quality.BadDeviceFailure)
          }
          copy(max = value, motorMax = newMotorMax)
        }

        def withGearRatio(newGearRatio: VariableValue[Double]) = {
          // copy must run first so that both divisions use newGearRatio. The stored motor limits
          // are then fed back through the derivations, e.g. changing the ratio from 10 to 20
          // halves both min and max.
          copy(gearRatio = newGearRatio).withMotorMin(motorMin).withMotorMax(motorMax)
        }
      }
      /**
       * Flow limits are stored as given, with nothing derived from them.
       */
      final case class Flow(controlFunction: SubordinateControlFunction,
                      min: VariableValue[Double],
                      max: VariableValue[Double]
                     ) extends Regular {

        def withPumpState(newPumpState: VariableValue[PumpState.Symbol], dispenseMode: VariableValue[DispenseMode.Symbol]) = {
          // The state follows the pump only while the dispense mode is Flow; otherwise it is Off.
          val value = if (dispenseMode.value == DispenseMode.Flow) pumpStateToDefaultState(newPumpState) else VariableValue[State.Symbol](State.Off)

          copy(
            controlFunction = controlFunction.copy(state = value)
          )
        }
      }
      final case class Volume(controlFunction: SubordinateControlFunction) extends Regular {
        def withPumpState(newPumpState: VariableValue[PumpState.Symbol], dispenseMode: VariableValue[DispenseMode.Symbol]) = {
          // The state follows the pump only while the dispense mode is Volume; otherwise it is
          // Off.
          val value = if (dispenseMode.value == DispenseMode.Volume) pumpStateToDefaultState(newPumpState) else VariableValue[State.Symbol](State.Off)
          copy(
            controlFunction = controlFunction.copy(state = value)
          )
        }
      }
    }
    /**
     * Working values for calibration and priming. motorFlow is derived from fCal through withFCal,
     * the recently-used density list is capped by withMediumDensity, and the last* fields hold a
     * snapshot taken by rememberCalibrationValuesAsLastCalibrationValues.
     */
    final case class CalibrationAndPriming(state: VariableValue[PumpSymbollists.State.Symbol],
                                     cmd: VariableValue[PumpSymbollists.Cmd.Symbol],
                                     vsp: VariableValue[Double],
                                     recentlyUsedVSPs: VariableValue[Seq[Double]],
                                     fsp: VariableValue[Double],
                                     recentlyUsedFSPs: VariableValue[Seq[Double]],
                                     mediumDensity: VariableValue[Double],
                                     recentlyUsedMediumDensity: VariableValue[Seq[Double]],
                                     smallTubeInnerDiameter: VariableValue[SmallTubeID.Symbol],
                                     bigTubeInnerDiameter: VariableValue[BigTubeID.Symbol],
                                     initialWeight: VariableValue[Double],
                                     finalWeight: VariableValue[Double],
                                     fCal: VariableValue[Double],
                                     motorFlow: VariableValue[Double],
                                     calRes1: VariableValue[Double],
                                     lastFCal: VariableValue[Double],
                                     lastSmallTubeInnerDiameter: VariableValue[SmallTubeID.Symbol],
                                     lastBigTubeInnerDiameter: VariableValue[BigTubeID.Symbol],
                                     lastCalRes1: VariableValue[Double]
                                    ) {
      /**
       * Copies the current calibration factor, both tube diameters and calRes1 into the last*
       * fields and keeps the current values as they are, so the snapshot only changes when this is
       * called.
       */
      def rememberCalibrationValuesAsLastCalibrationValues = copy(
        lastFCal = fCal,
        lastSmallTubeInnerDiameter = smallTubeInnerDiameter,
        lastBigTubeInnerDiameter = bigTubeInnerDiameter,
        lastCalRes1 = calRes1
      )

      def withMediumDensity(density: VariableValue[Double]) = {
        // Prepends the newest value and keeps at most five, with duplicates not removed. For
        // example, [1.0, 1.2, 0.9, 1.1, 1.3] with density 1.05 becomes [1.05, 1.0, 1.2, 0.9, 1.1].
        // Only the values are carried over, wrapped in a fresh VariableValue.
        val newRecentlyUsed = (density.value +: recentlyUsedMediumDensity.value).take(CalibrationAndPriming.MaxRecentlyUsedEntries)
        copy(
          mediumDensity = density,
          recentlyUsedMediumDensity = VariableValue[Seq[Double]](newRecentlyUsed)
        )
      }

      def withFCal(newFCal: VariableValue[Double]) = {
        // motorFlow is the reciprocal of fCal: fCal 4.0 gives 0.25. An fCal of 0.0 gives Infinity,
        // which the filter rejects, storing 0.0 with BadDeviceFailure quality.
        val value = Try(1 / newFCal.value).filter(v => !v.isNaN && !v.isInfinity) match {
          case Failure(_) => VariableValue[Double](0.0, quality = Quality.BadDeviceFailure)
          case Success(v) => VariableValue[Double](v)
        }
        copy(fCal = newFCal,
          motorFlow = value)
      }
    }

    object CalibrationAndPriming {
      /**
       * Upper bound on the length of the recently-used density list kept by withMediumDensity.
       */
      val MaxRecentlyUsedEntries = 5

      /**
       * Built directly rather than through withFCal, so the initial motorFlow of 0.0 is not
       * derived from fCal. Both tube diameters start as NotApplicable and the medium density
       * starts at 1.0.
       */
      def initial: CalibrationAndPriming = {
        new CalibrationAndPriming(
          state = VariableValue(PumpSymbollists.State.Idle),
          cmd = InitialVariableValue.notConnected(PumpSymbollists.Cmd.Nothing),
          vsp = VariableValue(0.0),
          recentlyUsedVSPs = InitialVariableValue.notConnected(Seq(0.0)),
          fsp = VariableValue(0.0),
          recentlyUsedFSPs = InitialVariableValue.notConnected(Seq(0.0)),
          mediumDensity = VariableValue(1.0),
          recentlyUsedMediumDensity = InitialVariableValue.notConnected(Seq(1.0)),
          smallTubeInnerDiameter = VariableValue(SmallTubeID.NotApplicable),
          bigTubeInnerDiameter = VariableValue(BigTubeID.NotApplicable),
          initialWeight = VariableValue(0.0),
          finalWeight = VariableValue[Double](0.0),
          fCal = InitialVariableValue.notConnected(0.0),
          motorFlow = InitialVariableValue.notConnected(0.0),
          calRes1 = InitialVariableValue.notConnected(0.0),
          lastFCal = VariableValue(0.0),
          lastSmallTubeInnerDiameter = VariableValue(SmallTubeID.NotApplicable),
          lastBigTubeInnerDiameter = VariableValue(BigTubeID.NotApplicable),
          lastCalRes1 = VariableValue(0.0)
        )
      }

      /**
       * Hand-written lenses over single fields. Each get reads the field, and set, modify and
       * modifyF return a copy with only that field replaced. Because they are defs, each call
       * builds a new lens.
       */
      object Lenses {
        def state = new PLens[CalibrationAndPriming, CalibrationAndPriming, VariableValue[PumpSymbollists.State.Symbol], VariableValue[PumpSymbollists.State.Symbol]] {
          override def get(s: CalibrationAndPriming): VariableValue[PumpSymbollists.State.Symbol] = s.state

          override def set(a: VariableValue[PumpSymbollists.State.Symbol]): (CalibrationAndPriming) => CalibrationAndPriming = _.copy(state = a)

          // Applies f inside the functor F and then rebuilds the block from the result, so the
          // effect of F, such as an Option that may be empty, decides whether a new value comes
          // out.
          override def modifyF[F[_]](f: (VariableValue[PumpSymbollists.State.Symbol]) => F[VariableValue[PumpSymbollists.State.Symbol]])(s: CalibrationAndPriming)(implicit F: Functor[F]): F[CalibrationAndPriming] = {
            F.map(f(s.state)) {
              case a => s.copy(state = a)
            }
          }

          override def modify(f: (VariableValue[PumpSymbollists.State.Symbol]) => VariableValue[PumpSymbollists.State.Symbol]): (CalibrationAndPriming) => CalibrationAndPriming = {
            case s => s.copy(state = f(s.state))
          }
        }

        /**
         * Same pattern as the state lens, focused on cmd.
         */
        def cmd = new PLens[CalibrationAndPriming, CalibrationAndPriming, VariableValue[PumpSymbollists.Cmd.Symbol], VariableValue[PumpSymbollists.Cmd.Symbol]] {
          override def get(s: CalibrationAndPriming): VariableValue[PumpSymbollists.Cmd.Symbol] = s.cmd

          override def set(a: VariableValue[PumpSymbollists.Cmd.Symbol]): (CalibrationAndPriming) => CalibrationAndPriming = _.copy(cmd = a)

          override def modifyF[F[_]](f: (VariableValue[PumpSymbollists.Cmd.Symbol]) => F[VariableValue[PumpSymbollists.Cmd.Symbol]])(s: CalibrationAndPriming)(implicit F: Functor[F]): F[CalibrationAndPriming] = {
            F.map(f(s.cmd)) {
              case a => s.copy(cmd = a)
            }
          }

          override def modify(f: (VariableValue[PumpSymbollists.Cmd.Symbol]) => VariableValue[PumpSymbollists.Cmd.Symbol]): (CalibrationAndPriming) => CalibrationAndPriming = {
            case s => s.copy(cmd = f(s.cmd))
          }
        }

        /**
         * Same pattern as the state lens, focused on fsp. The recently-used FSP list is not
         * updated through this lens.
         */
        def fsp = new PLens[CalibrationAndPriming, CalibrationAndPriming, VariableValue[Double], VariableValue[Double]] {
          override def get(s: CalibrationAndPriming): VariableValue[Double] = s.fsp

          override def set(a: VariableValue[Double]): (CalibrationAndPriming) => CalibrationAndPriming = _.copy(fsp = a)

          override def modifyF[F[_]](f: (VariableValue[Double]) => F[VariableValue[Double]])(s: CalibrationAndPriming)(implicit F: Functor[F]): F[CalibrationAndPriming] = {
            F.map(f(s.fsp)) {
              case a => s.copy(fsp = a)
            }
          }

          override def modify(f: (VariableValue[Double]) => VariableValue[Double]): (CalibrationAndPriming) => CalibrationAndPriming = {
            case s => s.copy(fsp = f(s.fsp))
          }
        }
      }
    }

  }

  /**
   * Lenses into PumpData. They replace the nested value as given and skip the derivations in the
   * with-methods. For example, setting calibrationAndPriming here does not apply withPumpType's
   * NotApplicable rule.
   */
  object Lens {
    val calibrationAndPriming: monocle.Lens[PumpData, MainMode.CalibrationAndPriming] = new PLens[PumpData, PumpData, MainMode.CalibrationAndPriming, MainMode.CalibrationAndPriming] {
      override def get(s: PumpData): CalibrationAndPriming = {
        s.calibrationAndPriming
      }

      override def set(a: CalibrationAndPriming): (PumpData) => PumpData = _.copy(calibrationAndPriming = a)

      override def modifyF[F[_]](f: (CalibrationAndPriming) => F[CalibrationAndPriming])(s: PumpData)(implicit F: Functor[F]): F[PumpData] = {
        F.map(f(s.calibrationAndPriming)) {
          case a => s.copy(calibrationAndPriming = a)
        }
      }

      override def modify(f: (MainMode.CalibrationAndPriming) => MainMode.CalibrationAndPriming): (PumpData) => PumpData = {
        case s => s.copy(calibrationAndPriming = f(s.calibrationAndPriming))
      }
    }

    /**
     * Replaces volumeRegularMode, including its controlFunction, exactly as supplied, without
     * re-applying pump state or availability quality.
     */
    val volume: monocle.Lens[PumpData, MainMode.Regular.Volume] = new PLens[PumpData, PumpData, MainMode.Regular.Volume, MainMode.Regular.Volume] {
      override def get(s: PumpData): MainMode.Regular.Volume = s.volumeRegularMode

      override def set(a: MainMode.Regular.Volume): (PumpData) => PumpData = _.copy(volumeRegularMode = a)

      override def modifyF[F[_]](f: (MainMode.Regular.Volume) => F[MainMode.Regular.Volume])(s: PumpData)(implicit F: Functor[F]): F[PumpData] = {
        F.map(f(s.volumeRegularMode)) {
          case a => s.copy(volumeRegularMode = a)
        }
      }

      override def modify(f: (MainMode.Regular.Volume) => MainMode.Regular.Volume): (PumpData) => PumpData = {
        case s => s.copy(volumeRegularMode = f(s.volumeRegularMode))
      }
    }
  }

  /**
   * No with-method runs here, so nothing is derived beyond the constructor. defaultState comes
   * from PumpState.Unknown and is therefore Off, while readiness starts Bad and both
   * availabilities start Unknown.
   */
  def initial = {
    // One SubordinateControlFunction value is used as the starting control function of all three
    // regular modes. Each mode's later updates go into its own copy.
    val controlFunction = SubordinateControlFunction.initial
    PumpData(
      InitialVariableValue.notConnected(OperationalReadiness.Bad),
      MultiModalControlFunction(
        InitialVariableValue.notConnected(State.Off),
        InitialVariableValue.notConnected(Cmd.Nothing),
        InitialVariableValue.notConnected(elementToPath(FunctionSubElements.ModesElement) / ChildReference("Flow"))
      ),
      InitialVariableValue.notConnected(Availability.Unknown),
      InitialVariableValue.notConnected(0.0),
      InitialVariableValue.notConnected(Availability.Unknown),
      InitialVariableValue.notConnected(PumpType.Unknown),
      InitialVariableValue.notConnected(PumpState.Unknown),
      Direction(
        InitialVariableValue.notConnected(TCUDirection.CW),
        InitialVariableValue.notConnected(TCUDirection.CW)
      ),
      InitialVariableValue.notConnected(0.0),
      InitialVariableValue.notConnected[DispenseMode.Symbol](DispenseMode.Flow),
      MainMode.Regular.Speed(
        controlFunction = controlFunction,
        gearRatio = InitialVariableValue.notConnected(0.0),
        motorMin = InitialVariableValue.notConnected(0.0),
        motorMax = InitialVariableValue.notConnected(0.0),
        min = InitialVariableValue.notConnected(0.0),
        max = InitialVariableValue.notConnected(0.0)
      ),
      MainMode.Regular.Flow(
        controlFunction = controlFunction,
        min = InitialVariableValue.notConnected(0.0),
        max = InitialVariableValue.notConnected(0.0)
      ),
      MainMode.Regular.Volume(
        controlFunction = controlFunction
      ),
      MainMode.CalibrationAndPriming.initial
    )
  }
}
