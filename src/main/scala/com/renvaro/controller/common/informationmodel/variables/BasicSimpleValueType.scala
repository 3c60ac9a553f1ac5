/*
 * Marker subtype of SimpleValueType that declares no members of its own.
 */
package com.renvaro.controller.common.informationmodel.variables

trait BasicSimpleValueType[T] extends SimpleValueType[T]
