package com.renvaro.controller.utils

import java.util.Locale

/**
 * Aggregate localization related utils and constants
 */
package object l10n {

  /**
   * Language Code: "en"
   * Country Code: "US"
   * Variant Code: "POSIX"
   * UNIX Canonical name: en_US_POSIX
   */
  val PosixLocale = new Locale("en", "US", "POSIX")

  /**
   * Charset names.
   */
  val UsAscii = "US-ASCII"
  /**
   * Plain names for APIs that take a charset name rather than a Charset.
   */
  val Utf8 = "UTF-8"

}
