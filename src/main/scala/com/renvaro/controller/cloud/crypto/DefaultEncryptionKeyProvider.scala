/*
 * Derives an encryption key by hashing a persisted random key, the CPU serial and the application
 * secret together with SHA-256. When only the serial exists, a random key is first generated,
 * stored and read back. Failures are logged with an error code and replaced by
 * EncryptionKeyProvider.unsafeDefaultKey. The result is cached, so later encryptionKey calls
 * return the same string.
 */
package com.renvaro.controller.cloud.crypto

import java.security.{MessageDigest, NoSuchAlgorithmException}

import com.renvaro.controller.cloud.api.app.ApplicationSecretProvider
import com.renvaro.controller.cloud.crypto.DefaultEncryptionKeyProvider.EmptySecretException
import com.renvaro.controller.servicebinding.EncryptionKeyProvider
import com.renvaro.controller.utils.logging.Logging
import com.valsavel.controller.common.systeminformation.api.SystemInformationAccessProvider
import org.bouncycastle.util.encoders.Base64

import scala.util.Try
import scala.util.control.NonFatal

trait DefaultEncryptionKeyProvider extends EncryptionKeyProvider {
  _: ApplicationSecretProvider with SystemInformationAccessProvider with Logging =>
  import systemInformationAccess._

  /**
   * The 81 characters for generated keys; the digits come from an Int range and render as 0 to 9
   * when joined by mkString.
   */
  private[this] val acceptedChars = ('a' to 'z') ++ ('A' to 'Z') ++ (0 to 9) ++ "!@#%^&*()_+[]{}:;<>"

  // SHA-256 over the persisted random key, the hardware key and the application secret, Base64-encoded
  private[this] def combineKeys(persistedRandomKey: String, hardwareSpecificKey: String): String = {
    if (applicationSecret.isEmpty) {
      throw new EmptySecretException("6176352130")
    }
    val combinedString = persistedRandomKey ++ hardwareSpecificKey ++ applicationSecret
    val digest         = MessageDigest.getInstance("SHA-256")

    val encodedhash = digest.digest(combinedString.getBytes("UTF-8"))
    Base64.toBase64String(encodedhash)
  }
  /**
   * Lazy, so the inputs are read and any new key is written only when encryptionKey is first
   * called; a successful result is then reused.
   */
  private[this] lazy val eepromKey = {

    val randomKeyOpt  = secretKey.map(_.trim).filter(_.nonEmpty)
    val imx6SerialOpt = cpuSerial.map(_.trim).filter(_.nonEmpty)

    (randomKeyOpt, imx6SerialOpt) match {
      // With both inputs present they are hashed; an empty secret or a missing SHA-256 becomes the
      // default key through onCombineError.
      case (Some(key), Some(imx6)) => Try(combineKeys(key, imx6)).recover(onCombineError).getOrElse(???)
      case (None, Some(imx6)) => {
        // no persisted key yet: generate one, store it and read it back
        val key = {
          val size = DefaultEncryptionKeyProvider.RandomKeyLength
          val rnd  = new java.security.SecureRandom()
          (0 until size).map(_ => acceptedChars(rnd.nextInt(acceptedChars.length))).mkString
        }

        // If the write fails, or the read-back is missing or differs, the default key is used, and
        // it is still hashed together with the serial.
        Try {
          writeSecretKey(key)
          secretKey match {
            case Some(retrievedKey) if retrievedKey.trim == key.trim => retrievedKey.trim
            case Some(_) =>
              logger.error("ERRORCODE: 6505401438")
              EncryptionKeyProvider.unsafeDefaultKey
            case None =>
              logger.error("ERRORCODE: 6505401439")
              EncryptionKeyProvider.unsafeDefaultKey
          }

        }.recover {
            case NonFatal(exc) =>
              logger.error("ERRORCODE: 1427270849", exc)
              EncryptionKeyProvider.unsafeDefaultKey
          }
          .map(risultato => combineKeys(risultato, imx6))
          .recover(onCombineError)
          .getOrElse(???)
      }
      // Without a CPU serial the default key is returned unhashed, whether or not a persisted key
      // exists.
      case (_, _) =>
        logger.error("ERRORCODE: 7880721255")
        EncryptionKeyProvider.unsafeDefaultKey
    }

  }

  override def encryptionKey: String = eepromKey

  private[this] def onCombineError: PartialFunction[Throwable, String] = {
    case e: EmptySecretException =>
      logger.error(s"ERRORCODE: ${e.errorCode}")
      EncryptionKeyProvider.unsafeDefaultKey

    case _: NoSuchAlgorithmException =>
      logger.error("ERRORCODE: 6176352131")
      EncryptionKeyProvider.unsafeDefaultKey
  }
}

object DefaultEncryptionKeyProvider {
  /**
   * Each generated key is 127 characters drawn from acceptedChars.
   */
  private[crypto] val RandomKeyLength = 127

  final class EmptySecretException(val errorCode: String) extends RuntimeException(s"ERRORCODE: $errorCode")
}
