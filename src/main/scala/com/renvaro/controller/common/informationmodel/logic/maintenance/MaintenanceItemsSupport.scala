package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}

/**
  * Megafactory. KeyPath is a path to [[Seq]] of the [[Path]] to Items to Qualify (ItemsToQualifyPaths)
  * @tparam T type of data to store
  */
trait MaintenanceItemsSupport[T]  {

  // implement if u want
  protected[this] def onMaintenanceItemsRemoved(removedItems: Map[Path, T]):Unit = {}
  protected[this] def onMaintenanceItemsAdded(addedItems: Map[Path, T]):Unit = {}
  protected[this] def onMaintenanceItemsUpdated(updatedItems: Map[Path, T]):Unit = {}

  // implement in inherit
  /**
    * Get key path - path to Control Element that keeps all Maintenance Tasks items paths.
    * If keyPath points to MaintenanceElement path has to be "ItemsToQualify"
    * If keyPath points to SubUnit, whole logic could be dedicated to staff of SubUnit
    */
  protected[this] def maintenanceItemsKeyPath: CanonicalPath

  protected[this] def createMaintenanceItem(itemPath: Path): T

  private[this] var maintenanceItems: Map[Path, T] = Map.empty
  final protected[this] def currentMaintenanceItems: Map[Path, T] = maintenanceItems

  final protected[this] def updateMaintenanceItems(newItems: Seq[Path]): Unit = {
    // Entries are relative to the parent of the key path. For key path A/B/ItemsToQualify, entry C
    // resolves to A/B/C.
    val maintenancePath = maintenanceItemsKeyPath.init

    // Canonicalizing into a set merges duplicate entries, and different spellings of one path,
    // into a single item.
    val resolvedNewItems = newItems
      .map(maintenancePath ++ _)
      .map(_.canonicalized)
      .toSet[Path]
    // Items still listed keep their existing instance, so createMaintenanceItem runs only for
    // newly listed paths.
    val (existedItems, itemsToRemove) = maintenanceItems.partition{ case (taskPath, _) => resolvedNewItems.contains(taskPath) }
    val itemsToAdd: Map[Path, T] =
      (resolvedNewItems -- maintenanceItems.keySet)
        .map(itemPath => itemPath -> createMaintenanceItem(itemPath))
        .toMap

    // Stored before the callbacks fire, so they already see the new state through
    // currentMaintenanceItems.
    maintenanceItems = existedItems ++ itemsToAdd

    if(itemsToRemove.nonEmpty) {
      onMaintenanceItemsRemoved(itemsToRemove)
    }
    if(itemsToAdd.nonEmpty) {
      onMaintenanceItemsAdded(itemsToAdd)
    }
    // Called on every update, even when nothing changed. An empty list removes every item.
    onMaintenanceItemsUpdated(maintenanceItems)
  }
}
