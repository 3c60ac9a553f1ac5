/*
 * Persistency levels form a closed set of three case objects, each with a fixed string name; the
 * companion's apply maps such a name back to its object.
 */
package com.renvaro.controller.common.informationmodel.internalmodel

sealed trait Persistency

object Persistency
{
  case object Transient extends Persistency
  {
    override val toString = "transient"
  }

  case object PersistentInSlave extends Persistency
  {
    override val toString = "persistentInSlave"
  }

  case object PersistentInMaster extends Persistency
  {
    override val toString = "persistentInMaster"
  }

  /**
   * Matching is exact and case-sensitive, so "Transient" throws UndefinedPersistencyException.
   */
  def apply(fromString: String): Persistency =
  {
    fromString match
    {
      case p: String if p == Transient.toString => Transient
      case p: String if p == PersistentInSlave.toString => PersistentInSlave
      case p: String if p == PersistentInMaster.toString => PersistentInMaster
      case _ => throw new UndefinedPersistencyException(fromString)
    }
  }
}
