package com.valsavel.bpc.realm

import com.renvaro.controller.common.informationmodel.binding.{PathWithTyped, TypedPath}
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements, ProgrammingElements, UnitElements}
import com.renvaro.controller.common.informationmodel.realm.UnitRealm
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference, Path, PathElement}
import com.renvaro.controller.common.informationmodel.symbollists.UnitState
import com.valsavel.bpc.constants.BpcElements
import com.valsavel.bpc.symbollists.TemplateType

/**
 * Sealed, so the left and right objects in this file are the only units and the only possible
 * results of fromPath.
 */
sealed trait BpcUnitRealm extends UnitRealm {

  // Associated devices
  val associatedSNS: ChildReference
  val associatedTMFC: ChildReference
  val associatedTSC: ChildReference
  val associatedBAY: ChildReference

  /** Element that represents current unit. */
  def name: PathElement = basePath.last

  /**
   * Both name and toString read basePath, which each object sets in its own body. As defs they are
   * evaluated only when called, after basePath is initialised.
   */
  override def toString(): String = s"${name}BpcUnitRealm"

  /**
   * This is a def, so the typed path is rebuilt on every call.
   */
  final def unitStatePath: TypedPath[UnitState.Symbol] = resolvePath(UnitElements.UnitStateElement) typed UnitState.ValueType

  /**
    * @return path to the template of the active program.
    */
  final lazy val templatePath: CanonicalPath = resolvePath(UnitElements.ProgrammingElement / ProgrammingElements.ActiveProgramElement / FunctionSubElements.ExtensionsElement / BpcElements.BioProcessElement / BpcElements.TemplateElement)

  /**
    * @return path to template type.
    */
  final lazy val templateTypePath: TypedPath[TemplateType.Symbol] = templatePath / BpcElements.TemplateTypeElement typed TemplateType.ValueType
}

object BpcUnitRealm {

  /** This element represent the left unit. */
  val LeftElement: ChildReference = ChildReference("Left")

  /** This element represent the right unit. */
  val RightElement: ChildReference = ChildReference("Right")

  // Parameters that are replicated in each unit

  /**
   * The name of the element within a unit that encodes the process state.
   * It can be combined with [[com.renvaro.controller.common.informationmodel.structure.Path Path]]
    * to access unit's process state.
    */
  val ProcessStateElement = ChildReference("ProcessState")

  /**
    * The name of the element within a unit that encodes the cultivation start time.
    */
  val CultivationStartTimeElement = ChildReference("CultivationStartTime")

  /**
    * The name of the element within a unit that encodes the cultivation duration.
    */
  val CultivationDurationElement = ChildReference("CultivationDuration")

  /**
    * Finds the unit realm for a given fully qualified path. <br>
    * Several paths maps to one unit (for instance `/Units/Left` and `/Units/Left/PV/ClosedLoop`).
    * @param path Fully qualified path.
    * @return A unit instance to which this path belongs to.
    * @throws NoSuchElementException When no unit is associated with the path.
    */
  def fromPath(path: Path): BpcUnitRealm = {
    // Left is checked before right, so a path under both roots would resolve to the left unit. Any
    // path below a root maps to that unit, e.g. both /Units/Left and /Units/Left/PV/ClosedLoop.
    if(path.startsWith(BpcLeftUnitRealm.rootPath))
      BpcLeftUnitRealm
    else if(path.startsWith(BpcRightUnitRealm.rootPath))
      BpcRightUnitRealm
    else
      // Callers must expect this for any path outside the two unit roots.
      throw new NoSuchElementException("No unit realm exists for path: " + path + ".")
  }
}

/**
 * Every associated device must come from the Left bus names, matching this unit's side.
 */
object BpcLeftUnitRealm extends BpcUnitRealm {
  import BpcUnitRealm._

  /**
    * Path of the left unit.
    */
  protected val basePath: Path = BaseElements.UnitsElement / LeftElement

  // Associated devices
  val associatedSNS  = BpcDeviceRealm.BusName.LeftSNS
  val associatedTMFC = BpcDeviceRealm.BusName.LeftTMFC
  val associatedTSC  = BpcDeviceRealm.BusName.LeftTSC
  val associatedBAY  = BpcDeviceRealm.BusName.LeftBAY
}

/**
 * Every associated device must come from the Right bus names, matching this unit's side.
 */
object BpcRightUnitRealm extends BpcUnitRealm {
  import BpcUnitRealm._

  /**
    * Path of the right unit.
    */
  protected val basePath: Path = BaseElements.UnitsElement / RightElement

  // Associated devices
  val associatedSNS  = BpcDeviceRealm.BusName.RightSNS
  val associatedTMFC = BpcDeviceRealm.BusName.RightTMFC
  val associatedTSC  = BpcDeviceRealm.BusName.RightTSC
  val associatedBAY  = BpcDeviceRealm.BusName.RightBAY
}
