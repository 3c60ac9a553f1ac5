package com.renvaro.controller.common.informationmodel.logic

import com.renvaro.controller.common.informationmodel.binding.BoundVariable
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.constants.AlarmMonitorElements._

/**
 * Data necessary for an invertible transformation on a value. This includes paths to the SP, PV, and alarm values, as well as the variables bound
 * to the transformation itself (i.e. X in PV = mX +b)
 * @tparam A value type being transformed.
 */
sealed trait ValueInvertibleTransformationData[A] {
  /**
    *                       base path of the transform (ex: /Objects/Tanks/TT101/Level for PV etc.)
    * */
  def basePath: CanonicalPath
  /**
   * Implementations must keep this a def, not a val: the require below calls it while the trait
   * initializes, before a subclass val would be set.
   */
  def transformationVariables: Seq[BoundVariable[_]]
  //Ensure that all transformation variables are in the base domain
  require(transformationVariables.forall(_.path.init.canonicalized == this.basePath), "Transformation parameters should be variables of the transformation domain! Parameters: " +
    transformationVariables.collect { case variable if variable.path.init.canonicalized != this.basePath => variable.path }.toString + ", failed with a base path " + this.basePath)

  /**
   * Lazy so basePath is read on first access, not during trait initialization. Each path is a
   * direct child of basePath.
   */
  lazy val TransformationSPPath: Path = basePath/SPElement
  lazy val TransformationPVPath: Path = basePath/PVElement
  lazy val TransformationAlarmHighPath: Path = basePath/AlarmHighElement
  lazy val TransformationWarnHighPath: Path = basePath/WarnHighElement
  lazy val TransformationWarnLowPath: Path = basePath/WarnLowElement
  lazy val TransformationAlarmLowPath: Path = basePath/AlarmLowElement

}

final case class OffsetTransformationData[A](basePath: CanonicalPath, offset: BoundVariable[A], enabled: BoundVariable[Boolean]) extends ValueInvertibleTransformationData[A] {
  /**
   * Listing enabled here also forces its path to sit directly under basePath.
   */
  override def transformationVariables: Seq[BoundVariable[_]] = Seq(offset, enabled)
}

/**
 * Both slope and offset must be direct children of basePath, or construction fails.
 */
final case class CalibrationTransformationData[A](basePath: CanonicalPath, slope: BoundVariable[A], offset: BoundVariable[A]) extends ValueInvertibleTransformationData[A] {
  override def transformationVariables: Seq[BoundVariable[_]] = Seq(slope, offset)
}
