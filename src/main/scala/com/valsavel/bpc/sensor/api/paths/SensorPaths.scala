/*
 * Pattern extractors and a trimming helper that recognise sensor-board and universal-sensor
 * elements in information-model paths by matching element names against regexes.
 */
package com.valsavel.bpc.sensor.api.paths

import com.renvaro.controller.common.informationmodel.constants.DeviceElements.ComponentsElement
import com.renvaro.controller.common.informationmodel.structure.{ Path, PathElement, *:: }
import com.renvaro.controller.utils.performance.Maybe
import com.valsavel.bpc.hal.api.common.elements.SensorBoardElements
import com.valsavel.bpc.realm.Position

import scala.annotation.tailrec

object SensorPaths {
  private[this] val positionRegex = "(\\w+)SensorBoard".r
  private[this] val universalSensorRegex = (SensorBoardElements.UniversalSensorPrefix + "([0-9]+)").r

  object Prefix {
    /**
     * Matches only paths whose last element is Components and whose previous element is named in
     * full as something followed by SensorBoard, with that leading part accepted by Position's
     * extractor; the result is the position.
     */
    def unapply(path: Path): Maybe[Position] = {
      path match {
        case *::(*::(_, PathElement(positionRegex(Position(position)))), ComponentsElement) => Maybe(position)
        case _ => Maybe.Nothing[Position]
      }
    }
  }

  object UniversalSensorElem {
    def unapply(elem: PathElement): Option[Int] = {
      elem match {
        case PathElement(universalSensorRegex(index)) => Some(index.toInt)
        case _ => None
      }
    }
  }

  /**
   * Drops trailing elements until the last one is a universal sensor element, so a sensor path
   * followed by two child elements loses those two; if no such element exists, the result is the
   * empty path.
   */
  @tailrec
  def trimTillSensorElem(pathToTrim: Path): Path = {
    pathToTrim match {
      case _ if pathToTrim.isEmpty => pathToTrim
      case *::(_, PathElement(universalSensorRegex(_))) => pathToTrim
      case *::(initPath, _) => trimTillSensorElem(initPath)
    }
  }
}
