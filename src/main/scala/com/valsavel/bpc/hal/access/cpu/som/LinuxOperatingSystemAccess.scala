/*
 * Exposes a LinuxOperatingSystem value as a tree of information-model domains. The top component
 * domain holds a name item, operational readiness, aggregated readiness, an empty general section
 * and an internal subtree. That subtree groups storage, cpu, memory and network entries, each
 * reaching one field of LinuxOperatingSystem through a lens. Grouping nodes use the identity lens,
 * so they pass the whole value down unchanged. All members are defs, so each call builds the tree
 * anew.
 */
package com.valsavel.bpc.hal.access.cpu.som

import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.patterns.{ComponentPattern, OSElements, UnspecificPattern}
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.components.cpu.som.LinuxOperatingSystem
import monocle.Lens
import monocle.macros.GenLens

object LinuxOperatingSystemAccess {

  /**
   * Given to ComponentAccess.itemName as this component's item name.
   */
  val Name = "OS"

  def domain: Domain[LinuxOperatingSystem] = Domain(
    ComponentPattern,
    "Linux Operating System information.",
    Children.all
  )

  object Children {
    /**
     * operationalReadiness is read through a lens on its own field, while
     * aggregatedOperationalReadiness takes no lens argument here.
     */
    def all: Seq[Domain.Child[LinuxOperatingSystem, _]] = Seq(
      ComponentAccess.itemName(Name),
      ComponentAccess.operationalReadiness(GenLens[LinuxOperatingSystem](_.operationalReadiness)),
      ComponentAccess.aggregatedOperationalReadiness,
      ComponentAccess.emptyGeneral[LinuxOperatingSystem],
      internal
    )

    /**
     * Lens.id focuses on the whole value, so this node only adds a tree level; its children select
     * the fields.
     */
    def internal = Domain.Child(BaseElements.InternalElement, Lens.id[LinuxOperatingSystem], Domain(
      UnspecificPattern,
      "Internal Android OS informationmodel.",
      Seq(
        storage,
        OsAccess.cpu( GenLens[LinuxOperatingSystem](_.cpu) ),
        OsAccess.memory( GenLens[LinuxOperatingSystem](_.memory) ),
        network
      )
    ))

    /**
     * Nests the fileSystem partitions node beside the two mmc entries, so partitions sit one level
     * deeper than the mmc devices.
     */
    def storage = Domain.Child(OSElements.StorageElement, Lens.id[LinuxOperatingSystem], Domain(
      UnspecificPattern,
      "File system partitions.",
      Seq(
        fileSystem,
        OsAccess.mmc0( GenLens[LinuxOperatingSystem](_.mmc0) ),
        OsAccess.mmc1( GenLens[LinuxOperatingSystem](_.mmc1) )
      )
    ))

    def fileSystem = Domain.Child(OSElements.FilesystemElement, Lens.id[LinuxOperatingSystem], Domain(
      UnspecificPattern,
      "Storage related details.",
      Seq(
        OsAccess.dataPartition( GenLens[LinuxOperatingSystem](_.dataPartition) ),
        OsAccess.varPartition( GenLens[LinuxOperatingSystem](_.varPartition) ),
        OsAccess.bootPartition( GenLens[LinuxOperatingSystem](_.bootPartition) ),
        OsAccess.optPartition( GenLens[LinuxOperatingSystem](_.optPartition) ),
        OsAccess.updatePartition( GenLens[LinuxOperatingSystem](_.updatePartition) ),
      OsAccess.applicationPartition( GenLens[LinuxOperatingSystem](_.applicationPartition) )
      )
    ))

    /**
     * Each interface entry reads its own field, eth0 or vlan0.
     */
    def network = Domain.Child(OSElements.NetworkElement, Lens.id[LinuxOperatingSystem], Domain(
      UnspecificPattern,
      "Network Interface statistics.",
      Seq(
        OsAccess.eth0Interface( GenLens[LinuxOperatingSystem](_.eth0) ),
        OsAccess.vlan0Interface( GenLens[LinuxOperatingSystem](_.vlan0) )
      )
    ))
  }
}
