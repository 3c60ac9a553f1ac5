package com.renvaro.controller.cloud.api.certificate

import scala.concurrent.{ExecutionContext, Future}

/**
  * This abstract class describes an basic ServiceFactory for [[Certificate]]'s
  * All implementations must extend this class,
  * which specifies the returntype as the extending type of [[Certificate]].
  *
  * Two methods are defined, generate() and generateAndVerify(systemId: String),
  * the latter verifying the resulting certificate.
  *
  * @tparam C type extending [[Certificate]]
  */
abstract class CertificateFactory[+C <: Certificate] {

  /**
    * Generates the [[Certificate]]
    * To verify after generation, see `generateAndVerify()`.
    */
  def generate()(implicit ec: ExecutionContext): Future[C]

  /**
    * Generate the certificate and check if it's valid and corresponds to the given systemId.
    *
    * @param systemId equals the Common Name that the certificate should have
    */
  final def generateAndVerify(systemId: String)(implicit ec: ExecutionContext): Future[C] = {
    // If generation fails, verify is never called. If verify fails, its error fails the result and
    // the certificate is dropped. On success the same certificate is returned and Done is
    // discarded.
    generate().flatMap(cert => cert.verify(systemId).map(done => cert))
  }
}
