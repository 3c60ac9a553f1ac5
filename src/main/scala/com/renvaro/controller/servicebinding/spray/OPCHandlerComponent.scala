/*
 * Turns incoming OPC XML-DA SOAP requests into service calls. A map from SOAP action names to
 * Operation objects pairs each name with a reader for the request envelope, a writer for the
 * response envelope and an execute step that yields either an OPCError or the response.
 * executeOperation parses the body with a namespace-aware pull parser, reads the envelope with the
 * chosen operation's reader and runs its execute step with the request timeout. The polled-refresh
 * operation first checks the hold and wait times against that timeout.
 */
package com.renvaro.controller.servicebinding.spray

import java.io.ByteArrayInputStream

import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.xml.ElementDeclaration
import com.renvaro.controller.utils.xml.xmlpull.{DefaultXmlPullComponent, DefaultXmlWriterComponent, XmlReading, XmlSerializer, XmlWriting}
import com.renvaro.opcxmlda.OpcXmlDaServiceComponent
import com.renvaro.opcxmlda.format.{Declarations, SoapWriting}
import com.renvaro.opcxmlda.messages._
import org.joda.time.{DateTime, Duration}
import org.xmlpull.v1.XmlPullParser

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

trait OPCHandlerComponent extends DefaultXmlWriterComponent with DefaultXmlPullComponent {
  this: SprayOpcServiceComponent with OpcXmlDaServiceComponent =>

  val declarations: Declarations = new Declarations(OpcXMLDAXmlSchemaTypeExtension)
  import declarations._

  /**
   * Anchored and requires the surrounding double quotes, so an unquoted header value does not
   * match; a quoted value ending in /1.0/Read captures Read, a key of soapOperationsMapping.
   */
  protected[this] val SOAPActionValue = """^"http://opcfoundation.org/webservices/XMLDA/1.0/(.*)"$""".r

  /**
   * Picks the writer by side: a Left is written with A's writer and a Right with B's, so an error
   * and a response can share one output path.
   */
  implicit def eitherXmlWriting[A: XmlWriting, B: XmlWriting]: XmlWriting[Either[A,B]] = {
    new XmlWriting[Either[A,B]] {
      override def write(serializer: XmlSerializer, value: Either[A, B]): Unit = {
        value.fold(implicitly[XmlWriting[A]].write(serializer,_),implicitly[XmlWriting[B]].write(serializer,_))
      }
    }
  }

  /**
   * Built the same way as the response writers in OperationWithDeclarations, so a Fault is written
   * inside a SOAP envelope.
   */
  val faultWriting: XmlWriting[Soap[Fault]] =
    new SoapWriting[Fault]()(XmlWriting[Soap[Fault]](SoapEnvelopeDeclaration(implicitly[ElementDeclaration[Fault]])))

  trait OpcHandling {

    protected[this] def logger: Logger
    def soapOperations: Map[String, Operation]
    def opcXmlDaService: OpcXmlDaService

    abstract class Operation {

      /**
       * Abstract type members let each operation tie its reader, writer and execute signature to
       * one request/response pair, which executeOperation exposes as the path-dependent
       * op.ResponseType.
       */
      type RequestType <: Message
      type ResponseType <: Message

      def requestReading: XmlReading[Soap[RequestType]]

      def responseWriting: XmlWriting[Soap[ResponseType]]

      def execute(request: RequestType)(implicit requestTimeout: Duration): Future[Either[OPCError, ResponseType]]
    }

    abstract class OperationWithDeclarations[A <: Message : ElementDeclaration, B <: Message : ElementDeclaration] extends Operation {
      type RequestType = A
      type ResponseType = B
      /**
       * Both vals are built once per operation instance from the implicit element declarations
       * given for A and B.
       */
      val requestReading: XmlReading[Soap[RequestType]] =
        XmlReading[Soap[A]](SoapEnvelopeDeclaration(implicitly[ElementDeclaration[A]]))
      val responseWriting: XmlWriting[Soap[ResponseType]] =
        new SoapWriting[B]()(XmlWriting[Soap[B]](SoapEnvelopeDeclaration(implicitly[ElementDeclaration[B]])))
    }

    class SynchronousSoapOperation[A <: Message : ElementDeclaration, B <: Message : ElementDeclaration](handler: A => Future[B]) extends OperationWithDeclarations[A, B] {
      def isSynchronous = true

      /**
       * Every result the handler produces is wrapped in Right; a failed handler Future stays a
       * failed Future and is not turned into a Left.
       */
      def execute(request: RequestType)(implicit requestTimeout: Duration): Future[Either[OPCError, ResponseType]] = {
        handler(request).map(Right(_))
      }
    }

    /**
      * Rejects polls whose hold time plus wait time exceeds the request timeout.
      */
    object SubscriptionPolledRefreshOperation extends OperationWithDeclarations[SubscriptionPolledRefresh, SubscriptionPolledRefreshResponse] {
      def isSynchronous = false

      def execute(request: SubscriptionPolledRefresh)(implicit requestTimeout: Duration): Future[Either[OPCError, ResponseType]] = {
        // holdTime is an absolute time, so subtracting now gives the milliseconds still to hold.
        // With a hold time 2000 ms ahead, a waitTime of 3000 and a 4000 ms timeout, the total of
        // 5000 is rejected. Without a holdTime, the poll runs with no check.
        val holdtime = request.holdTime.map(_.getMillis - DateTime.now().getMillis)
        val overallRequestTime = holdtime.map(request.waitTime + _)
        overallRequestTime.fold(opcXmlDaService.pollF(request)) { requestTime =>
          if (requestTime > requestTimeout.getMillis) {
            logger.warn(s"The total request hold time (${holdtime.getOrElse(0)} ms) and " +
              s"wait time (${request.waitTime} ms) of the OPC SubscriptionPolledRefresh is too long.")
            Future.successful(Left(OPCError.E_TOTALTIMETOOLONG))
          } else {
            opcXmlDaService.pollF(request)
          }
        }
      }
    }

    /**
     * Keys must equal the names captured by SOAPActionValue; every entry except the shared
     * polled-refresh object is a fresh synchronous operation.
     */
    protected[this] def soapOperationsMapping(binding: OpcXmlDaService): Map[String, Operation] = Map(
      "GetStatus" -> new SynchronousSoapOperation[GetStatus, GetStatusResponse](binding.getStatusF),
      "Browse" -> new SynchronousSoapOperation[Browse, BrowseResponse](binding.browseF),
      "GetProperties" -> new SynchronousSoapOperation[GetProperties, GetPropertiesResponse](binding.getPropertiesF),
      "Read" -> new SynchronousSoapOperation[Read, ReadResponse](binding.readF),
      "Write" -> new SynchronousSoapOperation[Write, WriteResponse](binding.writeF),
      "Subscribe" -> new SynchronousSoapOperation[Subscribe, SubscribeResponse](binding.subscribeF),
      "SubscriptionCancel" -> new SynchronousSoapOperation[SubscriptionCancel, SubscriptionCancelResponse](binding.subscriptionCancelF),
      "SubscriptionPolledRefresh" -> SubscriptionPolledRefreshOperation
    )
    protected[this] def executeOperation(inStream: ByteArrayInputStream, op: Operation, charset: String, requestTimeout: Duration): Future[Either[OPCError, op.ResponseType]] = {
      val parser = xmlPullFactory.newPullParser()
      // Namespace processing is switched on before setInput; nextTag then moves past the prolog,
      // so reading starts at the first start tag.
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,true)
      parser.setInput(inStream,charset)
      parser.nextTag()
      val soapRequest = op.requestReading.read(parser)

      logger.trace("Received "+soapRequest)

      // Only the message inside the SOAP body is handed to execute; the timeout is passed
      // explicitly.
      op.execute(soapRequest.body.message)(requestTimeout)
    }

  }
}
