/*
 * Describes how cascade data appears in the information model: read-only values for the
 * X-coordinate, the control output and the control value, plus a domain of writeable X/Y points
 * for an actuator. Every variable's metadata is built by meta. metaRO makes the metadata
 * read-only, and pointChildren makes the point coordinates writeable. Callers pass units,
 * constraints and fractional digits as PartialMetadata.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel._
import com.renvaro.controller.common.informationmodel.imaccess._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.constraint._
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.valsavel.bpc.fbs.imAccess.CascadeIMAccess.PartialMetadata
import com.valsavel.bpc.fbs.imAccess.CommonValues.pointWithRange
import com.valsavel.bpc.fbs.instance.Cascade
import monocle.Lens

trait CascadeIMAccess {

  private[this] type PointChild[A] = IMaccess.Domain.Child[Seq[Cascade.PointWithRange[VariableValue[A]]], VariableValue[A]]

  /**
   * Curried so that callers fix the settings first and give the description last. Every variable
   * built here gets RejectionPolicy and the same fixed trailing arguments; only the writeable flag
   * varies.
   */
  private[this] def meta[A: ValueType](writeable: Boolean, eu: EngineeringUnit, fractionalDigits: Int, constraint: Constraint[A])(desc: String) =
    VariableMetadata[A](desc, eu, constraint, None, Some(fractionalDigits), false, RejectionPolicy, writeable)

  // Read-only values always carry the Anything constraint.
  private[this] def metaRO[A: ValueType](desc: String, eu: EngineeringUnit = EngineeringUnit(""), constraint: Constraint[A], fractionalDigitsOpt: Option[Int] = None) =
    meta[A](writeable = false, eu = eu, fractionalDigits = fractionalDigitsOpt.getOrElse(1), Anything)(desc)

  /**
   * The index is one-based: index 1 reaches sequence element 0 through seqAtLens(index-1). Missing
   * fractional digits become 0 here, while metaRO uses 1.
   */
  private[this] def pointChildren[S, A: ValueType: Ordering](index: Int, partialMetadataX: PartialMetadata[A], partialMetadataY: PartialMetadata[A]): Seq[PointChild[A]]  = {

    pointWithRange(index, UtilityLenses.seqAtLens(index-1)(Lens.id[Seq[Cascade.PointWithRange[VariableValue[A]]]]),
      meta(true, partialMetadataX.eu, partialMetadataX.fractionalDigitsOpt.getOrElse(0), partialMetadataX.constraint)(s"X Coordinate of cascade graph point $index for this actuator."),
      meta(true, partialMetadataY.eu, partialMetadataY.fractionalDigitsOpt.getOrElse(0), partialMetadataY.constraint)(s"Y Coordinate of cascade graph point $index for this actuator."))

  }

  object values {
    /**
     * The level string is placed directly before "imum", so passing Max gives "Maximum
     * X-coordinate of cascade points."
     */
    private[imAccess] def xCoordinate[A: ValueType](level: String) = IMaccess.Value[A](metaRO(s"${level}imum X-coordinate of cascade points.", constraint = Anything))
    private[imAccess] def controlOutput[A: ValueType](actuator: String, meta: PartialMetadata[A]) = IMaccess.Value[A](
      metaRO[A](s"Control output value of this cascade for the $actuator actuator.", eu = meta.eu, constraint = meta.constraint, fractionalDigitsOpt = meta.fractionalDigitsOpt))
    private[imAccess] def control[A: ValueType] = IMaccess.Value[A](metaRO[A](s"Control value.", constraint = Anything))
  }

  object domains {
    /**
     * The index only labels the description. The children always cover points 1 and 2, which are
     * the first two elements of the point sequence.
     */
    private[imAccess] def actuatorPoints[A: ValueType : Ordering](index: Int, metaX: PartialMetadata[A], metaY: PartialMetadata[A]) =
      CommonDomains.genericDomain[Seq[Cascade.PointWithRange[VariableValue[A]]]](s"Actuator $index parameter points.",
        pointChildren(1, metaX, metaY) ++ pointChildren(2, metaX, metaY):_*)

  }

}

object CascadeIMAccess {

  /**
   * Lets callers give only the unit, the constraint and optional fractional digits. The builders
   * add the writeable flag, the description and a default digit count when none is given.
   */
  private[imAccess] case class PartialMetadata[A](eu: EngineeringUnit, constraint: Constraint[A], fractionalDigitsOpt: Option[Int] = None)

}
