/*
 * Describes a components tree to the information-model access layer as a component collection.
 * Each child pairs an element reference, a Monocle lens from the tree to one sub-component field,
 * and that sub-component's own access domain. This lets nested parts be read and updated through
 * the lenses. Positioned children take their lens and nested domain from the same Position.
 */
package com.valsavel.bpc.hal.access

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentCollection
import com.valsavel.bpc.hal.api.common.elements.ComponentTreeElements._
import com.valsavel.bpc.hal.components.ComponentsTree
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.realm.Position.{Left, Right}
import monocle.macros.GenLens

object ComponentsTreeAccess {

   /**
    * Being a def, this builds a new Domain, and a new child list, on each call.
    */
   def domain: IMaccess.Domain[ComponentsTree] =
      IMaccess.Domain[ComponentsTree](
         patternType = ComponentCollection,
         domainDescription = "All components of this bioprocess controller.",
         children = Children.all
      )

   object Children {
      /**
       * Fixed order: the two single boards first, then the Left and Right sides, giving one sensor
       * and one tMFC child per side.
       */
      def all: Seq[IMaccess.Domain.Child[ComponentsTree, _]] = Seq(
         mainBoardChild,
         cpuBoardChild,
         sensorBoardChild(Left),
         sensorBoardChild(Right),
         tMfcBoardChild(Left),
         tMfcBoardChild(Right)
      )

      def mainBoardChild = Child(
         childReference = MainBoardElement,
         lensFromParentToChild = GenLens[ComponentsTree](_.mainBoard),
         access = MainBoardAccess.domain
      )

      def cpuBoardChild = Child(
         childReference = CpuBoardElement,
         lensFromParentToChild = GenLens[ComponentsTree](_.cpuBoard),
         access = CpuBoardAccess.domain
      )

      /**
       * For example, Right pairs rightSensorBoard with SensorBoardAccess.domain(Right).
       */
      def sensorBoardChild(position: Position) = Child(
         childReference = sensorBoardElement(position),
         lensFromParentToChild = position match {
            case Position.Left => GenLens[ComponentsTree](_.leftSensorBoard)
            case Position.Right => GenLens[ComponentsTree](_.rightSensorBoard)
         },
         access = SensorBoardAccess.domain(position)
      )

      /**
       * Same pattern as sensor boards: Left maps to leftTMfc with TMFCAccess.domain(Left).
       */
      def tMfcBoardChild(position: Position) = Child(
         childReference = tMFCElement(position),
         lensFromParentToChild = position match {
            case Left => GenLens[ComponentsTree](_.leftTMfc)
            case Right => GenLens[ComponentsTree](_.rightTMfc)
         },
         access = TMFCAccess.domain(position)
      )
   }
}
