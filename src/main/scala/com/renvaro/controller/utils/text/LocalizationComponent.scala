/*
 * Declares a localization service that a mixing-in class must supply, plus a conversion that turns
 * strings into resource keys.
 */
package com.renvaro.controller.utils.text

import java.util.Locale

import scala.language.implicitConversions

trait LocalizationComponent {
  import ResourceKey._

  trait Localization {
    def fallBackLocale: Locale = Locale.ROOT
    def defaultLocale: Locale = Locale.getDefault
    def hasLocalization(key: ResourceKey): Boolean
    /**
     * A missing translation falls back to the key's own name.
     */
    def localized(key: ResourceKey, locale: Locale = defaultLocale): String = localizedWithDefault(key, key.name, locale)
    def localizedWithDefault(key: ResourceKey, default: => String, locale: Locale = defaultLocale): String
  }

  implicit def stringToResourceKey(in: String): StringToResourceKey = new StringToResourceKey(in)
  implicit def localization: Localization
}
