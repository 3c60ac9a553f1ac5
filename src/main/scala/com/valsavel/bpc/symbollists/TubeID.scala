/*
 * Groups the tube size symbol lists under one sealed base class with two objects, one for small
 * and one for big tubes. Each name puts inner diameter and wall thickness side by side, and the
 * descriptions spell them out, for example 200x080 is I.D. 2.0 mm with a 0.8 mm wall.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables._

/**
 * Sealed, so TubeID can only be extended in this file; the description goes unchanged to
 * SymbolList.
 */
sealed abstract class TubeID ( description: String )
  extends SymbolList( description: String)

object SmallTubeID extends TubeID("Inner Diameter and wall thickness of used small tubes [10um]") {
  val NotApplicable = Symbol("NotApplicable","No tube of this type possible.")
  /**
   * Backticks let names that begin with a digit be used as identifiers.
   */
  val `025x100`     = Symbol("025x100","I.D. 0.25 mm / Wall 1.0 mm")
  val `050x100`     = Symbol("050x100","I.D. 0.5 mm / Wall 1.0 mm")
  val `100x100`     = Symbol("100x100","I.D. 1.0 mm / Wall 1.0 mm")
  val `200x080`     = Symbol("200x080","I.D. 2.0 mm / Wall 0.8 mm")
}

object BigTubeID extends TubeID("Inner Diameter and wall thickness of used big tubes [16um]") {
  /**
   * Each list has its own NotApplicable entry for when no tube of that type is possible.
   */
  val NotApplicable = Symbol("NotApplicable","No tube of this type possible.")
  val `050x160`     = Symbol("050x160","I.D. 0.5 mm / Wall 1.6 mm")
  val `080x160`     = Symbol("080x160","I.D. 0.8 mm / Wall 1.6 mm")
  val `160x160`     = Symbol("160x160","I.D. 1.6 mm / Wall 1.6 mm")
  val `240x160`     = Symbol("240x160","I.D. 2.4 mm / Wall 1.6 mm")
  val `320x160`     = Symbol("320x160","I.D. 3.2 mm / Wall 1.6 mm")
  val `480x160`     = Symbol("480x160","I.D. 4.8 mm / Wall 1.6 mm")
}
