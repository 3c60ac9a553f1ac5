/*
 * Builds the akka-http routes of an OPC XML-DA SOAP endpoint in two variants. The limited-access
 * route redirects every path to the same path under /static on a secure port. The full route takes
 * POST requests that carry a SOAPAction header and looks up the matching operation. It runs that
 * operation through executeOperation inside a circuit breaker. It answers with a SOAP fault or the
 * operation's SOAP response, written in the request's charset.
 */
package com.renvaro.controller.servicebinding.spray

import java.io.ByteArrayInputStream
import java.nio.charset.UnsupportedCharsetException

import akka.event.Logging
import akka.http.scaladsl.marshalling.{Marshaller, ToEntityMarshaller}
import akka.http.scaladsl.model.MediaTypes._
import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.`Content-Type`
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.directives.LoggingMagnet
import akka.http.scaladsl.server.{ExceptionHandler, Route}
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.xml.xmlpull.XmlWriting
import com.renvaro.opcxmlda.messages._
import com.renvaro.opcxmlda.OpcXmlDaServiceComponent
import org.joda.time.Duration

import scala.concurrent.ExecutionContext

trait OpcRouteComponent extends AbstractServiceRouteComponent {
	this : AbstractSprayComponent
		with OpcXmlDaServiceComponent
		with OPCHandlerComponent
		with ActorSystemComponent =>

	trait OpcRouting extends AbstractServiceRouting {
		this : SprayService =>

		protected[this] val requestTimeout : Duration

		implicit def executor : ExecutionContext = actorSystem.dispatcher

		def extendedLogging : Boolean = false

		trait OpcLimitedAccess extends AbstractServiceRoute {
			this : Binding with OpcHandling =>

			def securePort : Int
			def redirectScheme : String

			val routeDefinition : Route =
				path(Remaining) { pathRest =>
					extractHost { hn =>
						val uri = Uri.from(scheme = redirectScheme, host = hn, port = securePort, path = s"/static/$pathRest")
						redirect(uri, StatusCodes.TemporaryRedirect)
					}
				}
		}

		trait OpcRoute extends AbstractServiceRoute {
			this : Binding with OpcHandling with CircuitBreaking =>

			def routeDefinition : Route = {
				// Request/response logging is raised to info level only when extendedLogging is
				// overridden to true.
				val i = if (extendedLogging) Logging.InfoLevel else Logging.DebugLevel

				// Sealing applies the implicit customExceptionHandler below, so an
				// UnsupportedCharsetException thrown inside the route becomes a 400 reply and does
				// not escape the route.
				Route.seal(
					logRequestResult(LoggingMagnet.forRequestResponseFromFullShow(request => commonLog(i)(request))) {
						headerValueByName("SOAPAction") {
							// A header value that the SOAPActionValue extractor does not match
							// falls through to the last case and gets the same 400 reply as an
							// unknown action.
							case SOAPActionValue(soapAction) =>

								optionalHeaderValueByType[`Content-Type`](()) { contentType =>
									post {
										// Charset of the Content-Type header, UTF-8 if none is given
										val charset = contentType.flatMap(_.contentType.charsetOption).getOrElse(HttpCharsets.`UTF-8`)

										// Implemented OPC-XML services
										soapOperations.get(soapAction) match {
											case Some(op) =>
												// Found matching OPC service: its response is written with the operation specific marshaller.
												val faultToResponseMarshaller = Marshaller.liftMarshallerConversion(marshallerByXmlWriting(charset, faultWriting))
												val opResponseTypeToResponseMarshaller = Marshaller.liftMarshallerConversion(marshallerByXmlWriting(charset, op.responseWriting))

												// The body is taken as raw bytes so that decoding
												// happens in executeOperation with the charset named
												// in the header.
												entity(as[Array[Byte]]) { bytes =>
													completeWithCircuitBreaker {
														val inStream = new ByteArrayInputStream(bytes)
														executeOperation(
															inStream
															, op
															, charset.value
															, requestTimeout
														).map(_.left.map(opcError => Fault(opcError.id, opcError.text.getOrElse(opcError.id.toString))))
													}(Marshaller.eitherMarshaller(faultToResponseMarshaller, opResponseTypeToResponseMarshaller))
												}
											case None =>
												complete(BadRequest -> "Bad request. Wrong SOAPAction header.")
										}
									}
								}
							case _ =>
								complete(BadRequest -> "Bad request. Wrong SOAPAction header.")
						}
					}
				)
			}

			private[this] implicit def customExceptionHandler: ExceptionHandler = ExceptionHandler {
				// A request with an unsupported charset is answered with Bad Request
				case e : UnsupportedCharsetException =>
					extractClientIP { ip =>
						logger.warn(s"Bad Charset [${e.getCharsetName}] IP [${ip.toIP.map(_.ip.getHostAddress).getOrElse("unknown")}]")
						complete(HttpResponse(StatusCodes.BadRequest, entity = HttpEntity("Bad charset")))
					}
			}

			/**
			 * Wraps the message in Soap(Body(...)), serializes it as a string in the given charset
			 * and labels it application/soap+xml with that charset.
			 */
			private def marshallerByXmlWriting[A <: Message](charset : HttpCharset, xmlWriting : XmlWriting[Soap[A]]) : ToEntityMarshaller[A] = {
				val contentType = `application/soap+xml`.toContentType(charset)

				Marshaller.withFixedContentType(contentType) { message =>
					val soapResponse = Soap(Body(`message` = message))
					val string = xmlWriter.documentToString(soapResponse, charset.value)(xmlWriting)
					HttpEntity(contentType, string)
				}
			}
		}
	}
}

object OpcRouteComponent
