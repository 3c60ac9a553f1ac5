/*
 * Wraps a start-tag attribute handler and offers operators that combine it with child rules, an
 * end callback or a text callback to build an action.
 */
package com.renvaro.controller.utils.xml.eventparser

import org.xml.sax.Attributes
import com.renvaro.controller.utils.xml.ExpandedName

case class StartFunction(start: Attributes => Unit) {
  def >>(rule: (ExpandedName, Action)) = StartFunctionWithRules(start, Map(rule))

  def >><</(end: () => Unit) = new NeedsClosing(ElementsAction(start, Map.empty, end))

  def />> = ElementsAction(start, Map.empty)

  /**
   * This overload takes a String parameter, so it builds a TextAction.
   */
  def >><</(end: (String) => Unit) = new NeedsClosing(TextAction(start, end))
}

object StartFunction {
  implicit def functionToStartFunction(start: Attributes => Unit) = new StartFunction(start)
}
