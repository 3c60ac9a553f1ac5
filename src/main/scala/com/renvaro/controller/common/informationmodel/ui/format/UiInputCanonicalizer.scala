/*
 * Canonicalizes input by parsing it, formatting the result with the given digits and locale, then
 * parsing that text again.
 */
package com.renvaro.controller.common.informationmodel.ui.format

import java.util.Locale

trait UiInputCanonicalizer[Output] { self: UiPresentableFormatter[Output] with UiInputParser[Output] =>
  def canonicalize(valueString: String, fractionalDigitsOpt: Option[Int] = None, locale: Locale = Locale.US): Output =
    fromString(format(fromString(valueString, locale), fractionalDigitsOpt, locale = locale), locale)
}
