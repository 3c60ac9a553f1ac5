/*
 * Models the two unit positions, left and right, each tied to a unit path under the units element
 * and to fixed bay, TSC, MFC and SNS bus paths. A Position can be recovered from its prefix string
 * through the extractor, from a path by prefix matching, or implicitly from a unit realm.
 */
package com.valsavel.bpc.realm

import BpcDeviceRealm.BusPath._
import BpcUnitRealm._
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference, Path}
import com.renvaro.controller.utils.performance.Maybe
import Maybe._

import scala.language.implicitConversions

sealed abstract class Position(prefix: String) {
  /**
   * For example, Left.name("Temp") yields "LeftTemp".
   */
  def name(suffix: String) = prefix + suffix
  def unitChildReference: ChildReference
  /**
   * fromUnitPath matches paths against this canonicalized unit path.
   */
  def unit: CanonicalPath = (BaseElements.UnitsElement / unitChildReference).canonicalized
  def bayPath: CanonicalPath
  def tscPath: CanonicalPath
  def mfcPath: CanonicalPath
  def snsPath: CanonicalPath
}

object Position {
  val LeftPrefix = "Left"
  val RightPrefix = "Right"
  val all = Seq(Left, Right)

  /**
   * Matching is exact and case-sensitive; any other string yields Nothing.
   */
  def unapply(positionPrefix: String): Maybe[Position] = {
    if (positionPrefix == LeftPrefix) Maybe(Left)
    else if (positionPrefix == RightPrefix) Maybe(Right)
    else Nothing
  }

  // Only an unambiguous match (exactly one position) yields a result
  def fromUnitPath(path: Path): Option[Position] = all.filter(position ⇒ path.startsWith(position.unit)) match {
    // A path that starts with neither unit path, or with both, yields None.
    case Seq(singlePosition) ⇒ Some(singlePosition)
    case _ ⇒ None
  }

  object Left extends Position(LeftPrefix) {
    override def unitChildReference: ChildReference = LeftElement
    override def bayPath: CanonicalPath = LeftBAY
    override def tscPath: CanonicalPath = LeftTSC
    override def mfcPath: CanonicalPath = LeftTMFC
    override def snsPath: CanonicalPath = LeftSNS

    override def toString = LeftPrefix + "-Position"
  }

  object Right extends Position(RightPrefix) {
    override def unitChildReference: ChildReference = RightElement
    override def bayPath: CanonicalPath = RightBAY
    override def tscPath: CanonicalPath = RightTSC
    override def mfcPath: CanonicalPath = RightTMFC
    override def snsPath: CanonicalPath = RightSNS

    override def toString = RightPrefix + "-Position"
  }

  /**
   * Lets a unit realm stand wherever a Position is expected.
   */
  implicit def fromBpcUnitRealm(bpcUnitRealm: BpcUnitRealm): Position = bpcUnitRealm match {
    case BpcLeftUnitRealm ⇒ Left
    case BpcRightUnitRealm ⇒ Right
  }
}
