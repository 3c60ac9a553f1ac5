/*
 * Keeps one data value per current maintenance item in a MaintenanceItemsSupport, and reports the
 * whole map only when every current item has a value.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.structure.Path

trait MaintenanceItemsDataSupport[T] {
  this: MaintenanceItemsSupport[T] =>

  type ItemDataType

  private[this] var maintenanceItemsData: Map[Path, ItemDataType] = Map.empty

  protected[this] def onMaintenanceItemsDataChanged(data: Map[Path, ItemDataType]) {}

  protected[this] final def updateMaintenanceItemData(itemPath: Path, data: ItemDataType) {
    // Unknown items and unchanged values are ignored, so a repeated identical update never
    // notifies; with three items, the call fires only after the third distinct value arrives.
    if (currentMaintenanceItems.contains(itemPath) && !maintenanceItemsData.get(itemPath).contains(data)) {
      maintenanceItemsData = maintenanceItemsData.updated(itemPath, data)
      // notify only once data is known for every current item
      if (maintenanceItemsData.size == currentMaintenanceItems.size) {
        onMaintenanceItemsDataChanged(maintenanceItemsData)
      }
    }
  }

  protected[this] override def onMaintenanceItemsRemoved(removedItems: Map[Path, T]) {
    // Dropping data for removed items keeps the size comparison in line with the current item set.
    maintenanceItemsData --= removedItems.keySet
  }

}
