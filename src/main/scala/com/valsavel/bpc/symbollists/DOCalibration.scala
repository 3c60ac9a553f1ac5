/*
 * Declares the two symbol lists of the DO calibration procedure: State names each stage the
 * procedure can be in, and Cmd names each request that moves it along. The stages lead from Idle
 * through setting up and calibrating the 100% point to Finishing, with Error and Cancelling as
 * ways out. Each Cmd description names the stage it applies to.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

object DOCalibration {
  object State extends SymbolList("Symbollist to represent the state of the DO calibration process.") {
    /**
     * Each list overrides uniqueName with its own key; Cmd uses bpc.DOCalibrationCmd.
     */
    override val uniqueName = "bpc.DOCalibrationState"

    /**
     * Idle is the starting stage; StartCalibration leaves it, and Cancelling returns to it.
     */
    val Idle                       = Symbol("Idle",                       "Calibration not yet started")
    val PhysicalSetup              = Symbol("PhysicalSetup",              "Select sensor.")
    val InitializeCalibrateHundred = Symbol("InitializeCalibrateHundred", "Write analog manufacturer and initialize reference values for calibrate 100% point.")
    val CalibrateHundred           = Symbol("CalibrateHundred",           "Calibration of 100% point in progress.")
    val EvaluateCalibration        = Symbol("EvaluateCalibration",        "Evaluating data points and receiving new slope and offset values.")
    val PointHundredCalibrated     = Symbol("PointHundredCalibrated",     "Reference point 100% already calibrated.")
    val Finishing                  = Symbol("Finishing",                  "Calibration waits for confirmation.")
    val Error                      = Symbol("Error",                      "Calibration procedure is in an erroneous state.")
    val Cancelling                 = Symbol("Cancelling",                 "Cancelling the current calibration that is restoring old offset and slope value and become idle again.")
  }

  object Cmd extends SymbolList("Symbollist to advance in the DO calibration procedure."){
    override val uniqueName = "bpc.DOCalibrationCmd"

    val Nothing                                  = Symbol("Nothing",                                  "No command pending.")
    /**
     * The symbol's name string is "Cancel", not CancelCalibration, so anything that finds commands
     * by name must use "Cancel".
     */
    val CancelCalibration                        = Symbol("Cancel",                                   "Cancel calibration procedure.")
    val StartCalibration                         = Symbol("StartCalibration",                         "Starts the calibration procedure.")
    val ContinueToInitializeCalibrateHundred     = Symbol("ContinueToInitializeCalibrateHundred",     "Advance from PhysicalSetup to InitializeCalibrateHundred.")
    val ContinueToFinishing                      = Symbol("ContinueToFinishing",                      "Advance from PointHundredCalibrated to Finishing.")
    /**
     * Shares the name CalibrateHundred with the State symbol of the same name; the two belong to
     * different lists, each with its own uniqueName.
     */
    val CalibrateHundred                         = Symbol("CalibrateHundred",                         "Use actual value as calibrate 100% reference point and push to FW.")
    val FinishCalibration                        = Symbol("FinishCalibration",                        "Finish calibration procedure.")
  }

}
