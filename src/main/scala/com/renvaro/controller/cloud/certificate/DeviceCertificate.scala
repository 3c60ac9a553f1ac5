/*
 * Holds a device's leaf certificate, private key and signer chain as PEM strings and checks them
 * against a system id. The leaf common name is parsed eagerly at construction, so an unreadable
 * leaf certificate fails when the object is built. Verification runs asynchronously and checks the
 * key pair before the common name.
 */
package com.renvaro.controller.cloud.certificate

import java.security.cert.{ CertificateException, CertificateParsingException }

import akka.Done
import com.renvaro.controller.cloud.api.DeviceId
import com.renvaro.controller.cloud.api.certificate.Certificate
import com.renvaro.controller.servicebinding.certificates.X509Utilities

import scala.concurrent.{ ExecutionContext, Future }

case class DeviceCertificate(
    leafPublicPem: String,
    leafPrivateKey: String,
    signerCertificates: Seq[String]
) extends Certificate {

  // Subject name of the leaf certificate, without a leading "CN=" prefix
  val leafPublicCommonName: String =
    try {
      val commonName =
        X509Utilities
          .readX509Certificate(leafPublicPem)
          .getSubjectX500Principal
          .getName("RFC2253")
      // For example, a subject of "CN=device-1" yields "device-1".
      if (commonName.startsWith("CN="))
        commonName.substring(3)
      else
        commonName
    } catch {
      // Both parse failures surface to callers as a single CertificateException type.
      case e @ (_: IllegalArgumentException | _: CertificateParsingException) =>
        throw new CertificateException(e)
    }

  override def verify(systemId: String)(implicit ec: ExecutionContext): Future[Done] =
    Future {
      val publicPrivateKeysMatch = X509Utilities.publicPrivateKeyMatch(leafPublicPem, leafPrivateKey)
      // Because && short-circuits, the common name is only compared once the keys match.
      if (publicPrivateKeysMatch && DeviceId(leafPublicCommonName).matchesSystemId(systemId)) {
        Done
      } else if (!publicPrivateKeysMatch) {
        throw new Certificate.PublicPrivateKeyMismatchException
      } else {
        throw new Certificate.CommonNameInvalidException(leafPublicCommonName, systemId)
      }
    }.recoverWith {
      // A parse failure while matching keys is reported as a key mismatch.
      case e @ (_: CertificateParsingException) =>
        Future.failed(new Certificate.PublicPrivateKeyMismatchException("Failed to parse private key", e))
    }

  override def toString(): String =
    classOf[DeviceCertificate].getSimpleName +
    s"""(commonName="$leafPublicCommonName"""" +
    s""", leafPublicPem="\u2026${certTail(leafPublicPem)}"""" +
    s""", leafPrivateKey="\u2026${certTail(leafPrivateKey)}"""" +
    s", signerCertificates=[${signerCertificates.size} entries])"

  // Last characters of the PEM body, without the end marker
  private def certTail(certString: String) =
    // For example, "...abcdefghij\n-----END CERTIFICATE-----" becomes "abcdefghij".
    certString
      .replaceAll("-----END RSA PRIVATE KEY-----", "")
      .replaceAll("-----END CERTIFICATE-----", "")
      .trim
      .takeRight(10)

}
