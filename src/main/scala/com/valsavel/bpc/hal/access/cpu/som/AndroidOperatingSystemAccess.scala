/*
 * Describes an AndroidOperatingSystem as a tree of Domain nodes that pair element names with
 * lenses into the component. The root domain uses ComponentPattern and exposes the name, readiness
 * entries, an empty general section and an internal branch. The internal branch holds storage, cpu
 * and memory, and storage in turn holds a filesystem group of five partitions plus mmc0 and mmc1.
 */
package com.valsavel.bpc.hal.access.cpu.som

import com.renvaro.controller.common.informationmodel.constants.BaseElements.InternalElement
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.patterns._
import com.renvaro.controller.common.informationmodel.patterns.OSElements.{FilesystemElement, StorageElement}
import com.valsavel.bpc.hal.components.cpu.som.AndroidOperatingSystem
import com.valsavel.bpc.hal.access.ComponentAccess
import monocle.Lens
import monocle.macros.GenLens

object AndroidOperatingSystemAccess {
  /**
   * Passed to ComponentAccess.itemName as the item's name.
   */
  val Name = "OS"

  /**
   * A def, so each call builds the tree anew.
   */
  def domain = Domain(ComponentPattern,
    "Android Operating System information.",
    Children.all)

  object Children {
    def all: Seq[Child[AndroidOperatingSystem, _]] = Seq(
      ComponentAccess.itemName(Name),
      ComponentAccess.operationalReadiness(GenLens[AndroidOperatingSystem](_.operationalReadiness)),
      ComponentAccess.aggregatedOperationalReadiness,
      ComponentAccess.emptyGeneral,
      internal
    )

    /**
     * Lens.id keeps the focus on the whole AndroidOperatingSystem, so this node only groups; its
     * children apply GenLens to fields of that same object.
     */
    def internal: Child[AndroidOperatingSystem, AndroidOperatingSystem] = Child(InternalElement, Lens.id[AndroidOperatingSystem], Domain(UnspecificPattern,
      "Internal Android OS informationmodel.",
      Seq(
        storage,
        OsAccess.cpu(GenLens[AndroidOperatingSystem](_.cpu)),
        OsAccess.memory(GenLens[AndroidOperatingSystem](_.memory))
      )
    ))

    /**
     * Nested under internal; combines the filesystem group with the mmc0 and mmc1 entries.
     */
    def storage: Child[AndroidOperatingSystem, AndroidOperatingSystem] = Child(StorageElement, Lens.id[AndroidOperatingSystem], Domain(UnspecificPattern,
      "File system partitions.",
      Seq(
        fileSystem,
        OsAccess.mmc0(GenLens[AndroidOperatingSystem](_.mmc0)),
        OsAccess.mmc1(GenLens[AndroidOperatingSystem](_.mmc1))
      )
    ))

    /**
     * Deepest level: each of the five partition entries reads one field.
     */
    def fileSystem: Child[AndroidOperatingSystem, AndroidOperatingSystem] = Child(FilesystemElement, Lens.id[AndroidOperatingSystem], Domain(UnspecificPattern,
      "Storage related details.",
      Seq(
        OsAccess.dataPartition(GenLens[AndroidOperatingSystem](_.dataPartition)),
        OsAccess.cachePartition(GenLens[AndroidOperatingSystem](_.cachePartition)),
        OsAccess.bootPartition(GenLens[AndroidOperatingSystem](_.bootPartition)),
        OsAccess.systemPartition(GenLens[AndroidOperatingSystem](_.systemPartition)),
        OsAccess.otaPartition(GenLens[AndroidOperatingSystem](_.otaPartition))
      )
    ))
  }
}
