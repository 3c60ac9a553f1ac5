/*
 * Defines the static definition tree for an "OS" component model, covering storage, CPU usage and
 * memory. OSElements turns a name into either an immutable domain node or a read-only variable
 * node, and the partition and SD card objects use those two helpers to build their sub-domains.
 * OSInternal bundles preset partition and card lists, and OsInternalFactory places whichever lists
 * the caller passes into a fixed Storage, Cpu and Memory layout under one root domain.
 */
package com.renvaro.controller.common.informationmodel.patterns

import com.renvaro.controller.common.informationmodel.device.{ExtendedComponentModel, GeneralInformation}
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition}
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.variables._

object OSElements {
  val OSElement = ChildReference("OS")
  val StorageElement = ChildReference("Storage")
  val FilesystemElement = ChildReference("Filesystem")
  val CpuElement = ChildReference("Cpu")
  val NetworkElement = ChildReference("Network")
  val MemoryElement = ChildReference("Memory")

  /**
   * Children default to empty, so a call without them yields a leaf domain, as the Memory domain
   * in OsInternalFactory is.
   */
  def simpleDomainFactory(name: ChildReference, description:String,children:Seq[ChildDefinition]=Seq.empty[ChildDefinition]) : ChildDefinition={
    ChildDefinition(name,new DomainDefinition(description, children)(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider))
  }

  /**
   * The metadata is never writeable, and the history kind is picked from the flag. The initial
   * value is tagged with quality BadWaitingForInitialData, so it is marked as not yet measured. A
   * needs a ValueType instance in scope, which is why literals such as 0L or 0.0f fix the
   * variable's type.
   */
  def simpleValue[A:ValueType](name: ChildReference, initialValue : A, description : String, historyPersistence : Boolean = false): ChildDefinition ={
    val metadata = VariableMetadata[A](description = description, writeable = false, historyKind = if (historyPersistence) WithHistoryAvailable else WithoutHistory)
    val value = VariableValue[A](initialValue, quality = com.renvaro.controller.common.informationmodel.symbollists.Quality.BadWaitingForInitialData)
    ChildDefinition(name,VariableDefinition[A](metadata,value)(ItemActorFactoryProvider.variableActorFactoryProvider[A]))
  }
}

object MmcElements{
  val Mmc0Element = ChildReference("mmc0")
  val Mmc1Element = ChildReference("mmc1")
  // Sub
  val Serial = ChildReference("Serial")
  val OEM = ChildReference("OemId")
  val Name = ChildReference("Name")
  val Hwrev = ChildReference("Hwrev")
  val Fwrev = ChildReference("Fwrev")
  val Manfid = ChildReference("Manfid")
  val TotalSize = ChildReference("Size")
  // Names with Element
  val SerialElement = ChildReference("Serial")
  val OemIdElement = ChildReference("OemId")
  val NameElement = ChildReference("Name")
  val HwrevElement = ChildReference("Hwrev")
  val FwrevElement = ChildReference("Fwrev")
  val ManfidElement = ChildReference("Manfid")
  val SizeElement = ChildReference("Size")

  /**
   * Builds one card domain with seven read-only values. All of them are strings starting empty
   * except Size, which is a Long starting at 0L, and none keeps history.
   */
  def mmcTree(name: ChildReference) = OSElements.simpleDomainFactory(name= name,description =  "sdcard details" ,
    children = Seq(
      OSElements.simpleValue(name = NameElement,initialValue = "",description =  "Name as stored on the sdcard"),
      OSElements.simpleValue(name = SerialElement,initialValue = "",description =  "Serial number of sdcard"),
      OSElements.simpleValue(name = SizeElement,initialValue = 0L,description =  "Total size in bytes"),
      OSElements.simpleValue(name = HwrevElement,initialValue = "",description =  "Hardware revision number"),
      OSElements.simpleValue(name = FwrevElement,initialValue = "",description =  "Firmware revision number"),
      OSElements.simpleValue(name = ManfidElement,initialValue = "",description =  "Manufacturer ID"),
      OSElements.simpleValue(name = OemIdElement,initialValue = "",description =  "OEM identification")
    ))
}

object PartitionElements{
  val DataPartitionElement = ChildReference("data")
  val BootPartitionElement = ChildReference("boot")
  val SystemPartitionElement = ChildReference("system")
  val CachePartitionElement = ChildReference("cache")
  val OtaPartitionElement = ChildReference("ota")
  val CertPartitionElement = ChildReference("cert")
  val VarPartitionElement = ChildReference("var")
  val OptPartitionElement = ChildReference("opt")
  val UpdatePartitionElement = ChildReference("update")
  val ApplicationPartitionElement = ChildReference("application")

  /**
   * These names are reused inside every partition domain, so they are unique per partition only
   * through the parent's name.
   */
  val SizeElement = ChildReference("total_space")
  val FreeSizeElement = ChildReference("free_space")
  val UsedSizeElement = ChildReference("used_space")

  /**
   * The partition name serves as both name and description. For example,
   * PartitionElements(DataPartitionElement) yields domain "data" with total_space, free_space and
   * used_space, each a Long starting at 0L. The history flag applies to all three values alike.
   */
  def apply (partitionElement: ChildReference, historyPersistence : Boolean = false) : ChildDefinition = {
    OSElements.simpleDomainFactory(name = partitionElement,description = partitionElement.nameAsString, children =
        Seq(
          OSElements.simpleValue(name = SizeElement, initialValue = 0L, description = "Total size in byte", historyPersistence = historyPersistence),
          OSElements.simpleValue(name = FreeSizeElement, initialValue = 0L, description = "Free size in byte", historyPersistence = historyPersistence),
          OSElements.simpleValue(name = UsedSizeElement, initialValue = 0L, description = "Used size in byte", historyPersistence = historyPersistence)
    ))
  }

}

object  CpuElements {
  val  CpuUsageElement = ChildReference("Cpu_Usage")
  // todo: add historyPersistence!
  val cpuUsageValue = OSElements.simpleValue(name = CpuUsageElement,initialValue = 0.0f, description = "calcualted  Cpu Usage as (1- deltaIdleTime/deltaTotalTime)*100")
}

object NetworkInterfaceElemets {
  val deltaRX=ChildReference("RxBytes")
  val deltaTX= ChildReference("TxBytes")
  val vlan0=ChildReference("vlan0")
  val eth0=ChildReference("eth0")
}

object  MemoryElemets {
  val maxMemory = ChildReference("maxMemory")
  val totalMemory  = ChildReference("totalMemory")
  val freeMemory  = ChildReference("freeMemory")
}

object OSInternal {
  /**
   * Being a def, each call builds fresh definitions: six partitions, none with history.
   */
  def AiModulePartitions : Seq[ChildDefinition] = Seq( PartitionElements(PartitionElements.DataPartitionElement),
    PartitionElements(PartitionElements.CachePartitionElement),
    PartitionElements(PartitionElements.BootPartitionElement),
    PartitionElements(PartitionElements.SystemPartitionElement),
    PartitionElements(PartitionElements.OtaPartitionElement),
    PartitionElements(PartitionElements.CertPartitionElement)
  )

  /**
   * Shares data and boot with the list above and replaces the others with var, opt, update and
   * application.
   */
  def AiControllerModulePartitions : Seq[ChildDefinition] =Seq(PartitionElements(PartitionElements.DataPartitionElement),
    PartitionElements(PartitionElements.VarPartitionElement),
    PartitionElements(PartitionElements.BootPartitionElement),
    PartitionElements(PartitionElements.OptPartitionElement),
    PartitionElements(PartitionElements.UpdatePartitionElement),
    PartitionElements(PartitionElements.ApplicationPartitionElement)
  )

  /**
   * One card domain each for mmc0 and mmc1.
   */
  def SdCards : Seq[ChildDefinition]=Seq(MmcElements.mmcTree(MmcElements.Mmc0Element),
    MmcElements.mmcTree(MmcElements.Mmc1Element)

  )


  /**
   * Resulting shape: OS, then Storage holding Filesystem (with the given partitions) followed by
   * the given card domains, then Cpu holding Cpu_Usage, then an empty Memory domain. Passing empty
   * sequences leaves Filesystem empty and Storage with Filesystem as its only child.
   */
  def OsInternalFactory(partitions:   Seq[ChildDefinition],sdcards:Seq[ChildDefinition]
                         )
  : ExtendedComponentModel = {


    ExtendedComponentModel(
      "OS",
      "Operation system information",
      GeneralInformation("General information about operation system interna."),
      new DomainDefinition(
        description="Operation system interna",
        children = Seq(OSElements.simpleDomainFactory(OSElements.StorageElement,"Storage related details",
          children = Seq(OSElements.simpleDomainFactory(OSElements.FilesystemElement," Filesystem related information",partitions)
          ) ++ sdcards ),
          OSElements.simpleDomainFactory(OSElements.CpuElement,"Cpu related details",Seq(CpuElements.cpuUsageValue)),
          OSElements.simpleDomainFactory(OSElements.MemoryElement,"Memory related details")
        )
      )(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider))




  }
}
