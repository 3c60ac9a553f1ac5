/*
 * Describes the sensor board as an information-model domain: domain joins a component pattern and
 * description with the children from Children.all. Each child couples a board element, a Monocle
 * lens into SensorBoard and the access domain for that part. The pH and DO sensors go through
 * universal, which picks their element from a universal sensor index, while the other parts name
 * their element directly. The position is passed down so that each child's access is built for the
 * same board position.
 */
package com.valsavel.bpc.hal.access

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import IMaccess.Domain
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.valsavel.bpc.hal.access.sns._
import com.valsavel.bpc.hal.api.common.elements.SensorBoardElements
import com.valsavel.bpc.hal.components.SensorBoard
import com.valsavel.bpc.hal.components.sns._
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.sensor.api.access.dosensor.DOSensorIMAccess
import com.valsavel.bpc.sensor.api.access.phsensor.PHSensorIMAccess
import com.valsavel.bpc.sensor.api.data.{DOSensor, PHSensor}
import com.valsavel.bpc.symbollists.SensorTechnology
import monocle.Lens
import monocle.macros.GenLens

object SensorBoardAccess {
  val Name = "SensorBoard"

  def domain(position: Position): Domain[SensorBoard] =
    Domain[SensorBoard](ComponentPattern,
      "Sensor board component managing most of the connectable sensors. Exception: Temperature sensors",
      Children.all(position))

  object Children {
    /**
     * Children come in this order: the name, readiness read from the board's own
     * operationalReadiness field, aggregated readiness, an empty general section, then seven
     * sub-components in one static collection. The pH and DO slots take their indices from their
     * own access objects, while the disconnected slot is given 3.
     */
    def all(position: Position): Seq[Domain.Child[SensorBoard, _]] = Seq(
      ComponentAccess.itemName(Name),
      ComponentAccess.operationalReadiness(GenLens[SensorBoard](_.operationalReadiness)),
      ComponentAccess.aggregatedOperationalReadiness,
      ComponentAccess.emptyGeneral,
      ComponentAccess.staticComponentsCollection(
        phSensor(position, PHSensorIMAccess.universalSensorIndex),
        doSensor(position, DOSensorIMAccess.universalSensorIndex),
        disconnected(position, 3),
        levelSensors(position),
        egc(position),
        ei(position),
        od(position)
      )
    )
  }

  /**
   * phSensor and doSensor both use this helper. The element comes from
   * universalSensorElementForIndex, so the index passed in decides a sensor's slot, not the
   * sensor's type.
   */
  def universal[SensorType, SensorAccess <: IMaccess[SensorType]](lens: Lens[SensorBoard, SensorType], access: SensorAccess, universalSensorIndex: Int):
  IMaccess.Domain.Child[SensorBoard, SensorType] = {
    Domain.Child(SensorBoardElements.universalSensorElementForIndex(universalSensorIndex), lens, access)
  }

  def phSensor(position: Position, universalSensorIndex: Int): Domain.Child[SensorBoard, PHSensor] = {
    universal(GenLens[SensorBoard](_.phSensor), PHSensorIMAccess.forMsp(position), universalSensorIndex)
  }

  def doSensor(position: Position, universalSensorIndex: Int): Domain.Child[SensorBoard, DOSensor] = {
    universal(GenLens[SensorBoard](_.doSensor), DOSensorIMAccess.forMSP(position), universalSensorIndex)
  }

  /**
   * The element is always UniversalSensor3Element. universalSensorIndex reaches only
   * UniversalSensorAccess.domain, which is built with technology Unknown; Children.all passes 3,
   * which matches that element's name.
   */
  def disconnected(position: Position, universalSensorIndex: Int): Domain.Child[SensorBoard, UniversalSensor] = {
    Domain.Child(SensorBoardElements.UniversalSensor3Element,
      GenLens[SensorBoard](_.disconnected),
      UniversalSensorAccess.domain(SensorTechnology.Unknown, position, universalSensorIndex))
  }

  def levelSensors(position: Position): Domain.Child[SensorBoard, LevelSensors] = {
    Domain.Child(SensorBoardElements.LevelSensorsElement,
      GenLens[SensorBoard](_.levelSensors), LevelSensorsAccess.domain(position))
  }

  def egc(position: Position): Domain.Child[SensorBoard, ExhaustGasCondenser] = {
    Domain.Child(SensorBoardElements.ExhaustGasCondenserElement,
      GenLens[SensorBoard](_.egc), ExhaustGasCondenserAccess.domain(position))
  }

  def ei(position: Position): Domain.Child[SensorBoard, ExternalInterface] = {
    Domain.Child(SensorBoardElements.ExternalInterfaceElement,
      GenLens[SensorBoard](_.ei),
      ExternalInterfaceAccess.domain)
  }

  def od(position: Position): Domain.Child[SensorBoard, OpticalDensity] = {
    Domain.Child(SensorBoardElements.OpticalDensityElement,
      GenLens[SensorBoard](_.od), OpticalDensityAccess.domain)
  }
}
