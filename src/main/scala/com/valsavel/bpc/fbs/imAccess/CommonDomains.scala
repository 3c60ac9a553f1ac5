/*
 * Wraps information-model children in IMaccess Domain values, pairing a fixed pattern with a
 * description. genericDomain and controlFunction take the description from the caller, and every
 * other helper fixes its own text.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.imaccess._
import com.renvaro.controller.common.informationmodel.patterns._
import com.valsavel.bpc.fbs.patterns._

object CommonDomains {

  import IMaccess.Domain
  import IMaccess.Domain.Child

  def genericDomain[A](description: String ,children: Child[A, _]*) = Domain(UnspecificPattern, description, children)

  /**
   * These four section domains all use UnspecificPattern and differ only in their description
   * text.
   */
  def inputAccess[A](children: Child[A, _]*) = Domain(UnspecificPattern, "Inputs", children)
  def outputAccess[A](children: Child[A, _]*) = Domain(UnspecificPattern, "Outputs", children)
  def parameterAccess[A](children: Child[A, _]*) = Domain(UnspecificPattern, "Parameters", children)
  def memoryAccess[A](children: Child[A, _]*) = Domain(UnspecificPattern, "Memory", children)

  /**
   * Unlike the section helpers, each of these three uses its own pattern: ExtensionCollection,
   * FunctionBlockPattern or FunctionBlockCollection.
   */
  def functionExtension[A](children: Child[A, _]*) = Domain(ExtensionCollection, "Collection domain containing function extensions.", children)
  def functionBlock[A](children: Child[A, _]*) = Domain(FunctionBlockPattern , "A puzzle piece extension to the control function exposing internals of the function block", children)
  def functionBlocks[A](children: Child[A, _]*) = Domain(FunctionBlockCollection , "Function blocks nested below another function block", children)

  def controlFunction[A](description: String, children: Child[A, _]*) = Domain(ControlFunctionPattern, description, children)

}
