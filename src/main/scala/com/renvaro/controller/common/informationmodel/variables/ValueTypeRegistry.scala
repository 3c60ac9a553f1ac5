/*
 * Lists the known value types, both as a set and keyed by name.
 */
package com.renvaro
package controller.common.informationmodel.variables

trait ValueTypeRegistry {
  def all: Set[ValueType[_ <: Any]]

  def byName: Map[String, ValueType[_ <: Any]]
}
