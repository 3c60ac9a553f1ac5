/*
 * Collects child rules for a start handler; `||` adds a rule, replacing any rule with the same
 * name.
 */
package com.renvaro.controller.utils.xml.eventparser

import org.xml.sax.Attributes
import com.renvaro.controller.utils.xml.ExpandedName

case class StartFunctionWithRules(start: Attributes => Unit, rules: Map[ExpandedName, Action]) {
  def ||(rule: (ExpandedName, Action)) = copy(rules = rules + rule)

  def <</(end: () => Unit = () => ()) = new NeedsClosing(ElementsAction(start, rules, end))

  def <</>> = ElementsAction(start, rules)
}
