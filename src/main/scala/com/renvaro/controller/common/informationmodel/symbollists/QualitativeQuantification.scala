package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * SymbolList: QualitativeQuantification
  *
  * <p>
  * The defined enumeration values shall have the semantic meaning as described in the following table:
  * ============ ====================================================================
  * Name         Description
  * ============ ====================================================================
  * VeryLow      Very low
  * Low          Low
  * Ok           Ok
  * High         High
  * VeryHigh     Very high
  * ============ ====================================================================
  */
object QualitativeQuantification extends SymbolList {
  override val uniqueName = "common.QualitativeQuantification"

  /**
   * Five levels, listed from lowest to highest, with Ok as the neutral middle level between the
   * two low and the two high ones.
   */
  val VeryLow = Symbol("VeryLow", "Very low")
  val Low = Symbol("Low", "Low")
  val Ok = Symbol("Ok", "Ok")
  val High = Symbol("High", "High")
  val VeryHigh = Symbol("VeryHigh", "Very high")
}
