package com.renvaro.controller.cloud.api.certificate

import java.security.cert.CertificateException

import akka.Done

import scala.concurrent.{ExecutionContext, Future}

/**
  * Public information of a certificate.
  * Should be able to get the public and private key as well as the certificates of the signer.
  */
trait Certificate {

  /**
    * Public PEM that certifies this application.
    * Should match [[leafPrivateKey]].
    *
    * @return public PEM as a [[String]]
    */
  def leafPublicPem: String

  /**
    * Private key to decrypt messages encrypted with the public key [[leafPublicPem]].
    *
    * @return private key as a [[String]]
    */
  def leafPrivateKey: String

  /**
    * Certificates of the signer in a list.
    *
    * @return the certificates as a [[Seq]]
    */
  def signerCertificates: Seq[String]

  /**
    * The common name found in the leaf public beaming certificate.
    *
    * @return common name as a [[String]]
    */
  def leafPublicCommonName: String

  /**
    * Verifies if the public private key are a pair, if the certificate is valid under the given systemId.
    * Future failes when not valid.
    *
    * @param  systemId that must be in public pem certificate
    * @return the future success or fail given the validity of the certificate
    */
  def verify(systemId: String)(implicit ec: ExecutionContext): Future[Done]
}

/**
 * Every exception here extends CertificateException, so one handler for CertificateException
 * catches all three.
 */
object Certificate {
  final class CommonNameEmptyException extends CertificateException(s"Common name is empty, this is not allowed") {

  }

  /**
   * The message carries both the common name found and the expected systemId, so a failure shows
   * which one did not match.
   */
  final class CommonNameInvalidException(commonName: String, systemId: String) extends CertificateException(s"Common name '$commonName' is invalid for this device (systemId=$systemId)") {

  }

  /**
   * The no-argument constructor supplies a default message; the cause-only one passes an empty
   * message, not one taken from the cause.
   */
  final class PublicPrivateKeyMismatchException(message: String, cause: Throwable) extends CertificateException(message, cause) {
    def this(message: String) {
      // A null cause means no cause is recorded.
      this(message, null)
    }

    def this(cause: Throwable) {
      this("", cause)
    }

    def this() {
      this("The given private and public keys don't match")
    }
  }
}
