/*
 * Defines two symbol lists for a pump's priming and calibration procedures: State holds the steps
 * a procedure can be in, and Cmd holds the commands that move it forward. Each list keeps a few
 * shared symbols at top level and groups the rest in nested Calibration and Priming objects, which
 * the list's own body initializes. State also provides predicates that sort a state symbol into
 * priming, calibration or both.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.renvaro.controller.utils.compiler.CompilerHelper

object PumpSymbollists {

  object State extends SymbolList("SymbolList to represent the state of the Pump for priming and calibrationprocess.") {
    override val uniqueName = "bpc.PumpStateMachineState"

    /**
     * Idle, Error and CleaningUp sit outside the nested objects, and they are the only three
     * symbols isCommon treats as shared by both procedures.
     */
    val Idle = Symbol("Idle", "Calibration not yet started.")
    val Error = Symbol("Error", "The pump calibration procedure is in an erroneous state.")
    val CleaningUp = Symbol("CleaningUp", "Waiting for the pump to be in its state before calibration / priming (off and previous dispense mode).")

    // Force initialization of the nested objects so their symbols get registered
    CompilerHelper.use(Calibration)
    CompilerHelper.use(Priming)

    /**
     * Each name here carries a Calibration_ prefix, which keeps it distinct from the Priming_
     * names in the same list; for example, Calibration.Priming is named Calibration_Priming, not
     * Priming.
     */
    object Calibration {
      val Initializing = Symbol("Calibration_Initializing", "Calibration: Initialization, that is stopping the pump before calibrating.")
      val CollectingTubingAndMediumData = Symbol("Calibration_CollectingTubingAndMediumData", "Calibration: Collect data of used tubing and medium.")
      val PrepareSetupPriming = Symbol("Calibration_PrepareSetupPriming", "Calibration: Prepare the setup of the priming phase.")
      val SetupPriming = Symbol("Calibration_SetupPriming", "Calibration: Setup the priming phase.")
      val StartingPriming = Symbol("Calibration_StartingPriming", "Calibration: Start priming.")
      val Priming = Symbol("Calibration_Priming", "Calibration: Priming in progress.")
      val PrimingDone = Symbol("Calibration_PrimingDone", "Calibration: Priming phase finished.")
      val SetupInitialWeight = Symbol("Calibration_SetupInitialWeight", "Calibration: Collect the initial weight.")
      val SetupDispensing = Symbol("Calibration_SetupDispensing", "Calibration: Setup the dispensing phase.")
      val StartingDispensing = Symbol("Calibration_StartingDispensing", "Calibration: Start the dispensing phase.")
      val Dispensing = Symbol("Calibration_Dispensing", "Calibration: Dispensing in progress.")
      val DispensingDone = Symbol("Calibration_DispensingDone", "Calibration: The dispensing phase is finished.")
      val Finishing = Symbol("Calibration_Finishing", "Calibration: Pump expects final command after entering the final weight.")

      // With the matching call inside Priming, each nested object also passes its sibling to
      // CompilerHelper.use, whichever one is reached first.
      CompilerHelper.use(Priming)
    }

    object Priming {
      CompilerHelper.use(Calibration)

      val StoppingPump = Symbol("Priming_StoppingPump", "Priming: Stopping pump before engaging priming.")
      val Setup = Symbol("Priming_Setup", "Priming: Setup the priming procedure.")
      val StartingPump = Symbol("Priming_StartingPump", "Priming: Initializing the priming procedure. Waiting for the pump to start.")
      val Pumping = Symbol("Priming_Pumping", "Priming: Priming in progress.")
      val Finished = Symbol("Priming_Finished", "Priming: Pump finished the priming procedure.")
    }

    /**
     * The set is built once, and the function is that set's contains, so only Idle, Error and
     * CleaningUp yield true.
     */
    val isCommon: Symbol => Boolean = Set(Idle,Error,CleaningUp).contains

    /**
     * The set holds only the five symbols of the Priming object; Calibration.Priming is not among
     * them, so isPriming(Calibration.Priming) is false.
     */
    val isPriming: Symbol => Boolean = {
      val primingOnlySymbols = Set(
        Priming.StoppingPump,
        Priming.Setup,
        Priming.StartingPump,
        Priming.Pumping,
        Priming.Finished)
      (symbol: Symbol) => primingOnlySymbols.contains(symbol) || isCommon(symbol)
    }
    /**
     * Every symbol outside the five priming-only ones counts as calibration, and common symbols
     * pass both tests: Priming.Pumping gives false, Calibration.Dispensing gives true, and Idle
     * gives true here as well as in isPriming.
     */
    val isCalibration = { s: Symbol => !isPriming(s) || isCommon(s) }
  }

  /**
   * Commands follow the same prefix scheme as State, so Calibration.Cancel and Priming.Cancel are
   * distinct symbols named Calibration_Cancel and Priming_Cancel.
   */
  object Cmd extends SymbolList("SymbolList to advance in the pump priming and calibration procedure.") {
    override val uniqueName = "bpc.PumpStateMachineCmd"

    val Nothing = Symbol("Nothing", "No command pending")

    // Force initialization of the nested objects so their symbols get registered
    CompilerHelper.use(Calibration)
    CompilerHelper.use(Priming)

    object Calibration {
      val Start = Symbol("Calibration_Start", "Calibration: Start the procedure.")
      val ContinueToPrepareSetupPriming = Symbol("Calibration_ContinueToPrepareSetupPriming", "Calibration: Continue to prepare setup priming.")
      val StartPriming = Symbol("Calibration_StartPriming", "Calibration: Start priming phase.")
      val StopPriming = Symbol("Calibration_StopPriming", "Calibration: Stop priming phase.")
      val ContinueToPrimingDone = Symbol("Calibration_ContinueToPrimingDone", "Calibration: Continue to priming done.")
      val ContinueToInitialWeight = Symbol("Calibration_ContinueToInitialWeight", "Calibration: Continue to initial weight phase.")
      val ContinueToSetupDispensing = Symbol("Calibration_ContinueToSetupDispensing", "Calibration: Continue to setup dispensing.")
      val StartDispensing = Symbol("Calibration_StartDispensing", "Calibration: Start dispensing phase.")
      val ContinueToDispensingDone = Symbol("Calibration_ContinueToDispensingDone", "Calibration: Continue to dispensing done.")
      val StopDispensing = Symbol("Calibration_StopDispensing", "Calibration: Stop dispensing phase.")
      val ContinueToFinish = Symbol("Calibration_ContinueToFinish", "Calibration: Continue to finish.")
      val Finish = Symbol("Calibration_Finish", "Calibration: Finish procedure.")
      val Cancel = Symbol("Calibration_Cancel", "Calibration: Cancel the procedure.")
      CompilerHelper.use(Priming)
    }

    object Priming {
      CompilerHelper.use(Calibration)
      val Setup = Symbol("Priming_Setup", "Priming: Setup the priming procedure.")
      val Start =  Symbol("Priming_Start", "Priming: Start executing the procedure")
      val Restart =  Symbol("Priming_Restart", "Priming: Restart the procedure via going to setup.")
      val Cancel = Symbol("Priming_Cancel", "Priming: Cancel the procedure.")
      val DismissFinished = Symbol("Priming_DismissFinished", "Priming: Leave the finished priming to become idle again.")
    }
  }

}
