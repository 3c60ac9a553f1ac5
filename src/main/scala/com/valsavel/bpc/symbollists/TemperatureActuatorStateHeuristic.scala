/*
 * Declares a symbol list of states that a temperature actuator passes through as its sensor is
 * disconnected and reconnected. Each state is a Symbol built from a name string and a description.
 * The descriptions trace one path: sensor disconnected, overtemperature shutdown by the TC PSoC,
 * reconnection, then no overtemperature. Three further states cover overtemperature while the
 * sensor stays connected.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
 * This symbol list represents a set of states the temperature actuator runs through while connecting/disconnecting.
 */
object TemperatureActuatorStateHeuristic extends SymbolList("A set of states the temperature actuator runs through while connecting/disconnecting") {
  val Unknown = Symbol("Unknown", "The actuator state is currently not known. (Initial state).")
  val Connected = Symbol("Connected", "The actuator is (probably) connected and working.")
  /**
   * Per its description, the TC PSoC is expected to shut down in this state, which leads to
   * SensorDisconnectedAndOvertempShutDown.
   */
  val SensorDisconnected = Symbol("SensorDisconnected", "The actuator sensor is disconnected. This means we expect the TC PSoC to detect an over temperature situation and shut down.")
  val SensorDisconnectedAndOvertempShutDown = Symbol("SensorDisconnectedAndOvertempShutDown", "The actuator sensor has been disconnected. The TC PSoC has detected an over temperature situation and shut down temperature control.")
  val SensorConnectedAfterOvertempShutDown = Symbol("SensorConnectedAfterOvertempShutDown", "The actuator sensor has been reconnected. The TC PSoC is still in over temperature shut down mode and starts reading the actuator sensor PV.")
  val NoOverTempAfterSensorConnected = Symbol("NoOverTempAfterSensorConnected", "The actuator sensor has been reconnected. The TC PSoC has read the actuator sensor PV and decided there is no over temperature situation any more.")
  /**
   * The name string passed here differs from the val name, so anything matching by name sees this
   * string.
   */
  val OverTemperature = Symbol("Overtempemperature", "The temperature actuator is currently detecting an over temperature situation.")
  /**
   * User action is required here; OvertempShutdownResolvable follows once the overtemperature
   * clears and the user may confirm.
   */
  val OvertempShutdown = Symbol("OvertempShutdown", "The temperature actuator has signalled an over temperature situation while the sensor was connected. Therefore, user action is required.")
  val OvertempShutdownResolvable = Symbol("OvertempShutdownResolveable", "The temperature actuator has signalled an over temperature situation while the sensor was connected. However, since then the over temperature situation has been resolved. User may now confirm resolution.")
}
