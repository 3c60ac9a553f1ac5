/*
 * Defines two symbol lists for the PH calibration: State names each step a calibration can be in,
 * and Cmd names each request that can advance or cancel it. Each symbol is built from a name
 * string and a description string, and each list overrides uniqueName so that the two lists have
 * distinct keys. The states fall into a two-point group (setup, then calibrate, evaluate and
 * calibrated for each reference point, then finishing) and an in-process group, with Idle, Error
 * and Cancelling outside both. The code here holds no transition logic, only the names and their
 * descriptions.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/** Symbol list to represent the current state and available commands for the PH calibration. */
object PHCalibration {

  object State extends SymbolList("Symbollist to represent the state of the PH calibration process.") {
    /**
     * Both lists hold symbols named CalibrateFirstPoint and CalibrateSecondPoint, so the name
     * string alone cannot tell a state from a command; uniqueName is what separates the two lists.
     */
    override val uniqueName = "bpc.PHCalibrationState"

    /**
     * Idle is the starting state, and the Cancelling description names it as the state reached
     * again after a cancel.
     */
    val Idle = Symbol("Idle", "Calibration not yet started")
    val PhysicalSetup = Symbol("PhysicalSetup", "Defines the reference points.")

    /**
     * Each reference point has three states declared in sequence: calibrate, evaluate, then
     * calibrated. The second point repeats the same pattern.
     */
    val CalibrateFirstPoint = Symbol("CalibrateFirstPoint", "Calibration of the firste reference point in progress.")
    val EvaluateFirstPoint = Symbol("EvaluateFirstPoint", "Evaluating first reference point and receiving new slope and offset values.")
    val FirstPointCalibrated = Symbol("FirstPointCalibrated", "First point already calibrated. Waiting for continue or for re-calibrating first point")

    val CalibrateSecondPoint = Symbol("CalibrateSecondPoint", "Calibration of the second reference point in progress.")
    val EvaluateSecondPoint = Symbol("EvaluateSecondPoint", "Evaluating second reference point and receiving new slope and offset values.")
    val SecondPointCalibrated = Symbol("SecondPointCalibrated", "Second point already calibrated. Waiting for continue or for re-calibrating second point")

    val Finishing = Symbol("Finishing", "Calibration waits for confirmation.")

    val Error = Symbol("Error", "Calibration procedure is in an erroneous state.")
    val Cancelling = Symbol("Cancelling", "Cancelling the current calibration that is restoring old offset and slope value and become idle again.")

    //In-process calibration states
    val IntroductionOfInProcessCalibration = Symbol("IntroductionOfInProcessCalibration", "State to explain the user the steps for in-process calibration.")
    /**
     * The in-process group is a separate path of five states, from the introduction through
     * initialize, measure and evaluate to its own finishing state.
     */
    val InitializeInProcessCalibration = Symbol("InitializeInProcessCalibration", "Stores current raw values before entering reference buffer.")
    val MeasureInProcessValue = Symbol("MeasureInProcessValue", "Sensor measures reference value and user need to enter the real PH.")
    val EvaluateInProcessCalibrationPoint = Symbol("EvaluateInProcessCalibrationPoint", "Reference value is written to IIM and new offset will be calculated.")
    val FinishingInProcessCalibration = Symbol("FinishingInProcessCalibration", "Displaying new calibration factors and waiting for confirmation.")
  }

  object Cmd extends SymbolList("Symbollist to advance in the PH calibration procedure.") {
    override val uniqueName = "bpc.PHCalibrationCmd"

    /**
     * Nothing is the value that means no command is pending.
     */
    val Nothing = Symbol("Nothing", "No command pending.")

    //Shared Cmds
    val Cancel = Symbol("Cancel", "Cancel calibration procedure.")

    //Multipoint related Cmds
    val StartCalibration = Symbol("StartCalibration", "Starts the calibration procedure.")

    /**
     * Each Continue command moves the procedure to the next step, while the matching bare
     * Calibrate command starts the firmware calibration of that point.
     */
    val ContinueToCalibrateFirstPoint = Symbol("ContinueToCalibrateFirstPoint", "All reference points will be written to IIM and the state will changed to calibrate first reference point.")
    val CalibrateFirstPoint = Symbol("CalibrateFirstPoint", "Send calibration command to firmware to calibrate first reference point.")

    val ContinueToCalibrateSecondPoint = Symbol("ContinueToCalibrateSecondPoint", "All reference points will be written to IIM and the state will changed to calibrate second reference point.")
    val CalibrateSecondPoint = Symbol("CalibrateSecondPoint", "Send calibration command to firmware to calibrate second reference point.")

    val ContinueToFinishing = Symbol("ContinueToFinishing", "Continue to finishing step, where the user has to confirm the calibration results.")
    val FinishCalibration = Symbol("FinishCalibration", "Finish calibration procedure.")

    //In Process Calibration related Cmds
    val StartInProcessCalibration =  Symbol("StartInProcessCalibration", "Starting in process calibration.")
    /**
     * The in-process commands follow the in-process states: start, continue to measuring, then
     * send the entered PH value.
     */
    val ContinueToMeasureInProcessValue = Symbol("ContinueToMeasureInProcessValue", "Continue to measure in process value.")
    val CalibrateInProcessValue = Symbol("CalibrateInProcessValue", "Sending the entered PH value to IIM.")
  }
}
