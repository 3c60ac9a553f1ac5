/*
 * Shared helpers for the OPC XML-DA service over the information model. They turn request item
 * fields into model paths, pick a property retrieval strategy by item kind, build reply headers
 * and drop duplicate errors. handle notes the receive time, then passes the request and the
 * information model root actor to the online callback, or builds a suspended reply for the offline
 * one. RequestItem instances give a request item's path and name only when the request options ask
 * for them.
 */
package com.renvaro.controller.opcxmldabinding

import com.renvaro.opcxmlda.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.utils.logging.Logging
import akka.actor.ActorRef
import org.joda.time.DateTime

private[opcxmldabinding] trait InformationModelOpcXmlDaServiceHelperComponent {
  self: InformationModelComponent with Logging ⇒

  object InformationModelOpcXmlDaServiceHelper {

    val myLocale = Some("en")

    val myLocales = Seq(myLocale.get)

    val vendorInfo = Some("RENVARO Device Controller")

    val startTime = DateTime.now

    /**
     * The first defined option wins. For (None, Some("plant")) and name "temp" the path is
     * "plant/temp", and with every option None it is "/temp". At least one option must be passed,
     * because reduce fails on an empty list.
     */
    def itemParametersToPath(pathOptions: Option[String]*)(name: String) = {
      val pathAsStringOption = pathOptions.reduce(_ orElse _)
      val pathAsString = pathAsStringOption.map(p => if (p.length > 0) p else "") getOrElse ""
      val combined = pathAsString + "/" + name
      Path(combined)
    }

    def retrieveProperties(path: Path, item: ItemInfo, options: ItemPropertyRetrievalOptions, pathWritable: Boolean) = item match {
      // Only variable items get the path's writability, through their own retrieval class.
      case v:VariableInfo[_] ⇒ ItemPropertyProviding2.getProperties(path, v, options)(ItemPropertyProviding2[VariableInfo[_]]{(p,i,o) ⇒ new VariableInfoPropertyRetrieval(p,i,o, pathWritable)})
      case d:DomainInfo ⇒ ItemPropertyProviding2.getProperties(path, d, options)
      case _ ⇒ ItemPropertyProviding2.getProperties(path, item, options)(ItemPropertyProviding2.Default)
    }

    /**
     * The locale is left out of the reply when the request already asked for the same one.
     */
    def makeReplyBase(request: RequestBase, rcvTime: DateTime, serverState: ServerState.Value) = Some(ReplyBase(rcvTime, DateTime.now, request.clientRequestHandle, if (request.localeID == myLocale) None else myLocale, serverState))

    /**
     * Keeps the first error of each id. The result order follows the grouping, not the input.
     */
    def uniqueErrors(errors: Iterable[OPCError]): Seq[OPCError] = errors.groupBy(_.id).values.map(_.head)(collection.breakOut)

    trait RequestItem[A] {
      def itemPath(a: A): Option[String]

      def itemName(a: A): Option[String]

      /**
       * If the options are missing or the flag is off, the returned getter always yields None.
       */
      private[this] def returned[B](option: RequestOptions ⇒ Boolean)(getter: A ⇒ Option[B]) = {
        requestOptions: Option[RequestOptions] ⇒
          if (requestOptions.exists(option)) getter
          else (_: A) ⇒ None
      }

      val returnedItemPath = returned(_.returnItemPath)(itemPath)

      val returnedItemName = returned(_.returnItemName)(itemName)
    }

    implicit object ReadRequestedItem extends RequestItem[ReadRequestItem] {
      def itemPath(a: ReadRequestItem) = a.itemPath

      def itemName(a: ReadRequestItem) = a.itemName

      def clientItemHandle(a: ReadRequestItem) = a.clientItemHandle
    }

    implicit object ItemValueRequestedItem extends RequestItem[ItemValue[_]] {
      def itemPath(a: ItemValue[_]) = a.itemPath

      def itemName(a: ItemValue[_]) = a.itemName

      def clientItemHandle(a: ItemValue[_]) = a.clientItemHandle
    }

    def handle[A <: RequestBase, B](request: A)(offline: Some[ReplyBase] ⇒ B, online: (ActorRef, A, DateTime) ⇒ B) = {
      val rcvTime = DateTime.now
      if (isOnline) online(informationModelRoot, request, rcvTime)
      else offline(makeReplyBase(request, rcvTime, ServerState.Suspended))

    }
    def isOnline = true
  }

}
