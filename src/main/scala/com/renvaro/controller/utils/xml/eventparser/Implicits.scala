package com.renvaro.controller.utils.xml.eventparser

import com.renvaro.controller.utils.xml.ExpandedName

/**
 * Implicit converters from strings to expanded names and
 * from name/action pairs to roots.
 */
object Implicits {

  /**
   * Gives a name with no namespace; use uri *:* local for a namespaced one.
   */
  implicit def stringToExpandedName(s: String) = new ExpandedName(None, s)

  implicit def stringToStringOps(s: String) = new StringOps(s)

  implicit def assocToRoot(nameToAction: (ExpandedName, Action)) = Root(nameToAction._1, nameToAction._2)
}
