/*
 * Rules for the event parser: each action has a start callback for attributes, and TextAction gets
 * the text while ElementsAction maps child names to actions.
 */
package com.renvaro.controller.utils.xml.eventparser

import org.xml.sax.Attributes
import com.renvaro.controller.utils.xml.ExpandedName

sealed abstract class Action {
  def start: Attributes=>Unit
}

case class TextAction(val start: Attributes=>Unit, val end: String=>Unit) extends Action

case class ElementsAction(val start: Attributes=>Unit, val rules: Map[ExpandedName, Action] = Map.empty, val end: () => Unit = ()=>()) extends Action

case class Root(val expandedName: ExpandedName, val action: Action)
