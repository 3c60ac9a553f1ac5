package com.renvaro.controller.servicebinding.spray

/**
 * The "op" values of an event filter comparison, written as the ComparisonOperators print
 * themselves.
 */
object FilterOperatorNames {
  val equalsOperator = "=="
  val notEqualsOperator = "!="
  val greaterOperator = ">"
  val lessOperator = "<"
  val greaterOrEqualsOperator = ">="
  val lessOrEqualsOperator = "<="
}
