/*
 * Builds Child entries that attach operating-system sub-models to a parent domain. Each helper
 * takes a lens from any parent type A to the sub-model and pairs it with an element reference and
 * the domain of the matching access object. The partition and network-interface helpers take the
 * reference as a parameter, and the named variants just fix it, so partitions share
 * PartitionAccess.domain and interfaces share NetworkInterfaceAccess.domain. Callers choose the
 * helpers that fit their parent model and put the results in its child list.
 */
package com.valsavel.bpc.hal.access.cpu.som

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.MmcElements._
import com.renvaro.controller.common.informationmodel.patterns.OSElements.{CpuElement, MemoryElement}
import com.renvaro.controller.common.informationmodel.patterns.PartitionElements._
import com.renvaro.controller.common.informationmodel.patterns._
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.valsavel.bpc.hal.access.cpu.som.os._
import com.valsavel.bpc.hal.components.cpu.som.OperatingSystem._
import monocle.Lens

/**
  * Child accessors for the operating system's partitions, storage cards, cpu, memory and network interfaces.
  */
object OsAccess {

  /**
   * A is left open so the same partition domain can sit under any parent type that holds a
   * Partition. The name decides where it appears in the tree.
   */
  def partition[A](name: ChildReference, lens: Lens[A, Partition]) = Child(name, lens, PartitionAccess.domain)

  def networkInterface[A](name: ChildReference, lens: Lens[A, NetworkInterface]) = Child(name, lens, NetworkInterfaceAccess.domain)

  /**
   * Each variant only supplies its fixed element reference. Adding a partition kind means adding
   * an element and a one-line wrapper like these.
   */
  def dataPartition[A](lens: Lens[A, Partition])   = partition(DataPartitionElement, lens)
  def cachePartition[A](lens: Lens[A, Partition])  = partition(CachePartitionElement, lens)
  def varPartition[A](lens: Lens[A, Partition])    = partition(VarPartitionElement, lens)
  def bootPartition[A](lens: Lens[A, Partition])   = partition(BootPartitionElement, lens)
  def optPartition[A](lens: Lens[A, Partition])    = partition(OptPartitionElement, lens)
  def updatePartition[A](lens: Lens[A, Partition]) = partition(UpdatePartitionElement, lens)
  def applicationPartition[A](lens: Lens[A, Partition]) = partition(ApplicationPartitionElement, lens)
  def systemPartition[A](lens: Lens[A, Partition]) = partition(SystemPartitionElement, lens)
  def otaPartition[A](lens: Lens[A, Partition]) = partition(OtaPartitionElement, lens)

  /**
   * Both card slots use SDCardAccess.domain and differ only in their element reference.
   */
  def mmc0[A](lens: Lens[A, SDCard]) = Child(Mmc0Element, lens, SDCardAccess.domain)
  def mmc1[A](lens: Lens[A, SDCard]) = Child(Mmc1Element, lens, SDCardAccess.domain)
  
  def cpu[A](lens: Lens[A, Cpu]) = Child(CpuElement, lens, CpuAccess.domain)

  def memory[A](lens: Lens[A, Memory]) = Child(MemoryElement, lens, MemoryAccess.domain)

  /**
   * Interface references come from NetworkInterfaceElemets rather than from imported element
   * constants.
   */
  def eth0Interface[A](lens: Lens[A, NetworkInterface]) = networkInterface(NetworkInterfaceElemets.eth0, lens)

  def vlan0Interface[A](lens: Lens[A, NetworkInterface]) = networkInterface(NetworkInterfaceElemets.vlan0, lens)

}
