/*
 * Describes a MainBoard as an information-model domain that uses the component pattern and a fixed
 * list of children. The children combine the standard component entries from ComponentAccess with
 * a static collection of three sub-components: the device manager and the left and right
 * partitions. Each sub-component is reached through a lens that reads one field of the immutable
 * MainBoard and writes it back through copy. Its nested domain comes from DeviceManagerAccess or
 * MainBoardPartitionAccess. Both domain and Children.all are defs, so they build a new description
 * on every call.
 */
package com.valsavel.bpc.hal.access

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess._
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.hal.access.mainboard.{DeviceManagerAccess, MainBoardPartitionAccess}
import com.valsavel.bpc.hal.api.common.elements.ComponentTreeElements
import com.valsavel.bpc.hal.components.MainBoard
import com.valsavel.bpc.hal.components.mainboard.{DeviceManager, MainBoardPartition}
import com.valsavel.bpc.realm.Position
import monocle.{Lens, PLens}

object MainBoardAccess {

  /**
   * The shared component-tree element name, which also serves as the item name in Children.all.
   */
  val Name: String = ComponentTreeElements.MainBoardElement.nameAsString

  def domain: Domain[MainBoard] = Domain(ComponentPattern, "The Mainboard containing the device manager and both sides of the bay connectors, temperature and stirrer control.", Children.all)

  object Children {
    def all: Seq[Child[MainBoard, _]] = Seq(
      ComponentAccess.itemName[MainBoard](Name),
      ComponentAccess.operationalReadiness(Lens[MainBoard, VariableValue[OperationalReadiness.Symbol]](_.operationalReadiness)(a => _.copy(operationalReadiness = a))),
      ComponentAccess.aggregatedOperationalReadiness[MainBoard],
      ComponentAccess.emptyGeneral[MainBoard],
      ComponentAccess.staticComponentsCollection(
        deviceManager,
        partition(Position.Left),
        partition(Position.Right)
      )
    )

    /**
     * The device manager child is found by DeviceManagerAccess.Name, and its lens setter replaces
     * only the deviceManager field.
     */
    def deviceManager: Child[MainBoard, DeviceManager] =
      Child[MainBoard, DeviceManager](ChildReference(DeviceManagerAccess.Name),
        PLens[MainBoard, MainBoard, DeviceManager, DeviceManager](_.deviceManager)(a => _.copy(deviceManager = a)),
        DeviceManagerAccess.domain
      )

    /**
     * The position drives three things: the element name, which field the lens targets, and the
     * partition domain. Position.Left therefore reads and writes only the left field.
     */
    def partition(position: Position): Child[MainBoard, MainBoardPartition] = {
      val s = com.valsavel.bpc.hal.api.common.elements.MainBoardElements.partitionElement(position)
      val lens: Lens[MainBoard, MainBoardPartition] =
        position match {
          case Position.Left => PLens[MainBoard, MainBoard, MainBoardPartition, MainBoardPartition](_.left)(a => _.copy(left = a))
          case Position.Right => PLens[MainBoard, MainBoard, MainBoardPartition, MainBoardPartition](_.right)(a => _.copy(right = a))
        }
      Child[MainBoard, MainBoardPartition](s, lens, MainBoardPartitionAccess.domain(position))
    }
  }

}
