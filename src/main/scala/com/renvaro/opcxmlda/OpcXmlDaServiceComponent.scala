/*
 * Declares the asynchronous OPC XML-DA service: each operation takes its request message and
 * returns a Future of the matching response. OPCErrorException carries an OPCError as an exception
 * whose message is the error's toString.
 */
package com.renvaro.opcxmlda

import messages._
import scala.concurrent.Future

trait OpcXmlDaServiceComponent
{
  case class OPCErrorException ( error : OPCError ) extends Exception ( error.toString )

  trait OpcXmlDaService
  {
    def getStatusF ( request : GetStatus ) : Future[GetStatusResponse]

    def browseF ( request : Browse ) : Future[BrowseResponse]

    def getPropertiesF ( request : GetProperties ) : Future[GetPropertiesResponse]

    def readF ( request : Read ) : Future[ReadResponse]

    def writeF ( request : Write ) : Future[WriteResponse]

    def subscribeF ( request : Subscribe ) : Future[SubscribeResponse]

    def subscriptionCancelF ( request : SubscriptionCancel ) : Future[SubscriptionCancelResponse]

    /**
     * Polling, unlike the other operations, returns an OPCError as a Left value inside the Future.
     */
    def pollF ( request : SubscriptionPolledRefresh ) : Future[Either[OPCError, SubscriptionPolledRefreshResponse]]
  }
}
