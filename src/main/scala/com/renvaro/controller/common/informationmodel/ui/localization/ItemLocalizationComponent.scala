package com.renvaro.controller.common.informationmodel.ui.localization

import java.util.Locale

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.ui.localization
import com.renvaro.controller.utils.text.LocalizationComponent
import com.typesafe.config.ConfigFactory
import org.apache.commons.collections4.map.LRUMap

import scala.collection.JavaConverters._
import scala.concurrent.Future

object ItemLocalizationComponent {

  private val CacheSizeKey = "com.renvaro.controller.common.informationmodel.ui.localization.cacheSize"

  /**
   * Read once when the object is first used; a missing key throws the ConfigException of Typesafe
   * Config at that point.
   */
  private val CacheSize: Int = ConfigFactory.load().getInt(CacheSizeKey)

  type ResourceIdentifier = (Locale, String)

  type ResourceString = String

  type ResourceBundleBaseName = String

  /**
   * Holds at most CacheSize entries and drops the least recently used one when full.
   */
  private val lruCache = new LRUMap[ResourceIdentifier, Option[ResourceBundleBaseName]](CacheSize).asScala

  /**
   * Prefix for every key given to the localization mechanisms. This hopefully avoids collisions with the keys of other tools' l10n.
   */
  val InformationModelKeyPrefix = "IMI"

  /**
   * replacement for '/', the path separator in the localization key.
   */
  val PathSeparatorInL10n = "__"

  /** what a localization of an item is for */
  sealed trait LocalizationType
  object LocalizationType {
    /** the display name of the item */
    case object Name extends LocalizationType
  }
}

trait ItemLocalizationComponent extends LocalizationComponent {

  implicit def localization: ItemLocalization

  /**
   * Localization of information model items.
   */
  trait ItemLocalization extends Localization {
    /** the display name of the item at the path */
    def localizedPath(path: CanonicalPath): String =
      defaultPathLocalization(path, ItemLocalizationComponent.LocalizationType.Name)

    /** Hard coded localization: the name of the last element of the path, "" for the empty path. */
    def defaultPathLocalization(path: CanonicalPath, localizationType: ItemLocalizationComponent.LocalizationType): String =
      localizationType match {
        case ItemLocalizationComponent.LocalizationType.Name => path.elements.lastOption.fold("")(_.toString)
      }
  }

  /**
   * Return the localized string of the given key
   */
  def localize(key: String)(implicit locale: Locale): Future[String]

  /**
   * Return the localized string of the given key as Option. This method doesn't hit a database anymore.
   */
  def localizeSync(key: String, parameter: Seq[Any])(implicit locale: Locale): Option[String]

  /**
   * encode InformationModelItem-path as le key. use decodeKeyAsIMIPath(encodeIMIPathAsKey(key)) == key
   */
  def encodeIMIPathAsKey(key: String): String = {
    // Keys starting with a digit get no prefix, so isLocalizationKey is false for them and
    // decoding leaves them unchanged. Examples: "1/x" becomes "1__x", and "a/b.c" becomes
    // "IMI__a__b_c".
    val mayBeAValidKey = if (key.matches("""^\d.*""")) {
      key.replace("/", ItemLocalizationComponent.PathSeparatorInL10n)
    } else {
      s"${ItemLocalizationComponent.InformationModelKeyPrefix}${ItemLocalizationComponent.PathSeparatorInL10n}${key.replace("/", ItemLocalizationComponent.PathSeparatorInL10n)}"
    }
    // if a l10n key contains a '.', spray can't unmarshall it properly
    mayBeAValidKey.replace(".", "_")
  }

  def decodeKeyAsIMIPath(key: String): String = {
    if (isLocalizationKey(key)) {
      // The prefix is removed, e.g. "IMI__a__b" gives "a/b".
      key.stripPrefix(s"${ItemLocalizationComponent.InformationModelKeyPrefix}${ItemLocalizationComponent.PathSeparatorInL10n}")
        .replace(ItemLocalizationComponent.PathSeparatorInL10n, "/")
    } else {
      key
    }
  }

  def isLocalizationKey(unlocalizedString: String): Boolean = {
    // Only the prefix is checked, so any string starting with "IMI" counts, e.g. "IMItest".
    unlocalizedString.startsWith(ItemLocalizationComponent.InformationModelKeyPrefix)
  }
}

trait ItemLocalizationPopulatorComponent {

  /**
   * Verifies and populates whether translations exist for string in all locales
   * @param item Item, which should be verified and populated
   * @return true if translations exist for all locales
   */
  def validateAndPopulateTranslations(item: localization.Item): Boolean

}
