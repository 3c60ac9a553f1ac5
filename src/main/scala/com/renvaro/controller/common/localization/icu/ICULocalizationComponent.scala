/*
 * Resolves localized strings from the ICU resource bundle named by ICULocalizationBaseName for a
 * given locale, using a caller-supplied default when a key is absent. The item-level component
 * builds on the same bundle lookup in three ways: it returns plain strings as Futures, formats
 * messages with parameters, and resolves path-based defaults by walking up the path before using
 * the inherited hard-coded localization. A single logger for all item localizations is created
 * lazily in the companion object.
 */
package com.renvaro.controller.common.localization.icu

import com.renvaro.controller.utils.text.{ResourceKey, LocalizationComponent}
import java.util.Locale
import com.ibm.icu.text.MessageFormat
import scala.concurrent.Future
import scala.util.Try
import com.ibm.icu.util.UResourceBundle
import com.renvaro.controller.common.informationmodel.structure.{Path, CanonicalPath}
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.renvaro.controller.utils.logging.{LoggerFactory, Logger, Logging, LoggingComponent}

trait ICULocalizationComponent extends LocalizationComponent {
  implicit def localization: ICULocalization

  class ICULocalization extends Localization {

    def resources(locale: Locale) =
      UResourceBundle.getBundleInstance(ICULocalizationComponent.ICULocalizationBaseName, locale)

    def hasLocalization(key: ResourceKey) = {
      false
    }

    /**
     * A missing key makes getString throw, and Option(_) turns a null result into None, so both
     * cases yield the default, which is evaluated only then.
     */
    override def localizedWithDefault(key: ResourceKey, default: => String, locale: Locale) = {
      //todo is this the right default uresourcebundle
      Try(resources(locale).getString(key.name)).toOption.flatMap(Option(_)).getOrElse(default)
    }

  }

}

object ICULocalizationComponent {
  private[icu] val ICULocalizationBaseName = "resources/LocaleElements"
}
trait ICUItemLocalizationComponent extends ICULocalizationComponent with ItemLocalizationComponent {
  self: LoggingComponent =>

  implicit def localization: ICUItemLocalization

  /**
   * A lookup failure becomes a failed Future rather than a thrown exception.
   */
  def localize(key: String)(implicit locale: Locale): Future[String] =
    Future.fromTry(Try(localization.resources(locale).getString(key)))

  def localizeSync(key: String, parameter: Seq[Any])(implicit locale: Locale): Option[String] =
    // Each parameter is cast to AnyRef, boxing primitives into the Object array MessageFormat
    // expects. A missing key or a bad pattern gives None.
    Try(new MessageFormat(localization.resources(locale).getString(key), locale).format(parameter.map(_.asInstanceOf[AnyRef]).toArray)).toOption

  class ICUItemLocalization extends ICULocalization with ItemLocalization with Logging {
    protected[this] val logger = ICUItemLocalizationComponent.logger

    override def defaultPathLocalization(path: CanonicalPath, localizationType: ItemLocalizationComponent.LocalizationType) = {

      // Searches up to the empty path, then falls back to the hard coded localization
      def find(searchPath: CanonicalPath): String = {
        // Lookups here always use defaultLocale, never a caller's locale.
        if (searchPath.isEmpty) {
          logger.warn(s"Unable to find icu localization for $path, falling back to hard coded ItemLocalization.")
          super.defaultPathLocalization(path, localizationType)
        } else
          // A key missing from the bundle throws, and the search goes on at the parent path.
          scala.util.Try(resources(defaultLocale).getString(encodeIMIPathAsKey(searchPath.toString)))
            .getOrElse(find(searchPath.init))
      }

      find(path)
    }
  }

}

object ICUItemLocalizationComponent {
  private[this] var singletonLoggerOpt: Option[Logger] = None

  /**
   * The first call creates the logger from whichever LoggerFactory is in implicit scope, and later
   * calls reuse it while ignoring their factory.
   */
  private def logger(implicit loggerFactory: LoggerFactory) = {
    singletonLoggerOpt = singletonLoggerOpt.orElse(Some(loggerFactory("ICUItemLocalization")))
    singletonLoggerOpt.get
  }
}
