/*
 * Builds an EventCreator that compares a pump's data before and after a change. It emits a
 * pump-calibrated event on one transition only: the calibration state moving from
 * Calibration.Finishing to CleaningUp. Every other pair of states yields an empty sequence, so the
 * creator can run on each update without producing repeats.
 */
package com.valsavel.bpc.hal.events

import com.renvaro.controller.common.informationmodel.events.euWithBlank
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor.SideEffect
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator.RichPathOpt
import com.renvaro.controller.common.informationmodel.imaccess.{IMAccessActor, IMaccess}
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.valsavel.bpc.BpcEvents
import com.valsavel.bpc.pump.api.data.PumpData
import com.valsavel.bpc.pump.api.paths.PumpPaths
import com.valsavel.bpc.symbollists.PumpSymbollists.State

/**
  * Creates an event when a pump calibration has finished
  */
object PumpCalibrated {

  def apply(processPathOpt: Option[CanonicalPath], halPaths: PumpPaths)(implicit localization: ItemLocalizationComponent#ItemLocalization): EventCreator[PumpData] = new EventCreator[PumpData] {

    override def apply(imAccess: IMaccess[PumpData], stateFrom: PumpData, stateTo: PumpData): Seq[SideEffect] = {

      val calStateTo = stateTo.calibrationAndPriming.state
      // Both sides of the test are needed; checking only the target CleaningUp would fire on any
      // entry into CleaningUp.
      val justFinished = stateFrom.calibrationAndPriming.state.value == State.Calibration.Finishing && calStateTo.value == State.CleaningUp

      if (justFinished) {

        val pumpName = localization.localizedPath(halPaths.basePath.canonicalized)
        // Read from stateFrom, the data before the transition, so the event carries the fsp value
        // held while calibration was finishing.
        val flowRate = stateFrom.calibrationAndPriming.fsp.value

        // The unit comes from the FSP variable's metadata through euWithBlank. subjectId is
        // wrapped with Option, so a null id becomes None.
        val ev = BpcEvents.pumpCalibrated.apply(
          pumpName,
          flowRate,
          euWithBlank(halPaths.imAccess.Extensions.Pump.Extensions.Calibration.FSP.variableMetadata.eu),
          processPathOpt.positionName,
          halPaths.calState.path.canonicalized,
          Option(calStateTo.subjectId),
          processPathOpt
        )
        Seq(IMAccessActor.SideEffect.Reaction.Event(ev))

      } else  {
        // Not the finishing transition, so no reaction is produced.
        Seq.empty
      }

    }
  }
}
