package com.renvaro.controller.opcxmldabinding

import akka.pattern.ask
import akka.pattern.AskTimeoutException
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, DomainInfo, ItemInfo, PathNotFound, SessionData}
import com.renvaro.controller.common.informationmodel.messages.{Browse => BrowseV2}
import com.renvaro.controller.common.informationmodel.messages.{BrowseResponse => BrowseResponseV2}
import com.renvaro.controller.common.informationmodel.messages.{Read => ReadV2}
import com.renvaro.controller.common.informationmodel.messages.{ReadResponse => ReadResponseV2}
import com.renvaro.controller.common.informationmodel.messages.{Write => WriteV2}
import com.renvaro.controller.common.informationmodel.messages.{WriteResponse => WriteResponseV2}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.variables.{ValidationReport, VariableValue}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.opcxmlda._
import com.renvaro.opcxmlda.messages._
import scala.concurrent.{ExecutionContext, Future}
import java.util.concurrent.TimeoutException
import org.joda.time.DateTime

/**
 * Contains an [[OpcXmlDaService]]
 */
trait InformationModelOpcXmlDaServiceComponent extends OpcXmlDaServiceComponent with InformationModelOpcXmlDaServiceHelperComponent with InformationmodelConfigComponent {
    // The component only works when mixed with these components; the information model root,
    // subscriptions, the actor system and path prohibition all come from them.
    this: InformationModelComponent
            with Logging
            with SubscriptionComponent
            with ActorSystemComponent
            with PathProhibitionComponent =>

  class InformationModelOpcXmlDaService extends OpcXmlDaService {
    // Any instance must also be mixed with PathProhibition.
    this: PathProhibition=>
    import InformationModelOpcXmlDaServiceHelper._

    /**
     * An Execution Context on which actions can be sheduled
     */
    implicit def executor: ExecutionContext = actorSystem.dispatcher

    /**
     * Retrieves the Status of the OPC Server
     * @param request The Request
     * @return The Response
     */
    def getStatusF(request: GetStatus): Future[GetStatusResponse] = {
      // Taken once, before the status future runs, so the reply reports when the request arrived
      // and not when it was built.
      val rcvTime = DateTime.now()

      def status(state: ServerState.Value, statusInfo: Option[String]): Future[GetStatusResponse] = {
        Future {
          GetStatusResponse(
            makeReplyBase(request, rcvTime, state),
            status = Some(ServerStatus(
              statusInfo = statusInfo,
              vendorInfo = vendorInfo,
              supportedLocaleIDs = myLocales,
              startTime = startTime
            ))
          )
        }
      }

      // When isOnline is false the server still answers, but as Suspended rather than failing the
      // request.
      if(isOnline) status(ServerState.Running, Some("Up and running"))
      else         status(ServerState.Suspended, Some("Database not available"))
    }

    private[this] case class BrowsesWithOptErrors(
      elems: Seq[BrowseElement] = Seq.empty,
      errors: Seq[OPCError] = Seq.empty)

    /**
     * Browses the Address Space of the OPC Server
     * @param request The Request
     * @return The Response
     */
    def browseF(request: Browse): Future[BrowseResponse] = handle[Browse, Future[BrowseResponse]](request)(
      r => Future(BrowseResponse(r)),
      (database, request, rcvTime) => {
      // With no item name, browsing starts at the root.
      val startUri = request.itemName.getOrElse("/")
      logger.debug(s"starting to browse at $startUri")

      val path = Path(startUri)
      logger.debug(s"path is $path")

      // The start path and each child are checked for readability. Unreadable children are not
      // listed; each listed one is also checked for writeability when its properties are
      // built.
      val response: Future[BrowsesWithOptErrors] = if(isReadableAt(path)) {
        import Future.traverse
        val fStartNode = (informationModelRoot ? AddressedV2(path, SessionData.defaultSystem, BrowseV2))(informationmodelConfig.timeout.informationModelAsk)
        fStartNode flatMap {
          case BrowseResponseV2(path2, info: DomainInfo) =>
            logger.debug(s"enumerating children of $path2")
            // One browse ask per child, all running at once. The results keep the order of
            // info.children. If any single ask fails, for example on a timeout, the whole browse
            // future fails.
            val fChildren = traverse(info.children.filter(child => isReadableAt(path2/child))){ child=>
                (informationModelRoot ? AddressedV2(path2/child, SessionData.defaultSystem, BrowseV2))(informationmodelConfig.timeout.informationModelAsk)
              }
            fChildren.map{responses=>
              val answerSeq = mapResponsesToBrowseElements(responses, request)
              BrowsesWithOptErrors(answerSeq)
            }
          // An unknown start path gives an empty element list and only this error.
          case _: PathNotFound =>
            Future(BrowsesWithOptErrors(Seq.empty, Seq(OPCError.E_UNKNOWNITEMNAME)))
          case _ =>
            Future(BrowsesWithOptErrors(Seq.empty, Seq(OPCError.E_FAIL)))
        }
      } else
        Future(BrowsesWithOptErrors(Seq.empty, Seq(OPCError.E_ACCESS_DENIED)))

      response.map(elements => BrowseResponse(
        makeReplyBase(request, rcvTime, ServerState.Running),
        elements.elems,
        elements.errors
      ))
    })

    /**
     * A DomainInfo becomes a branch node and any other ItemInfo becomes a leaf. Each path here is
     * parent/child, so elements.last is the child name.
     */
    private[this] def mapResponsesToBrowseElements(responses: Seq[Any], request: Browse): Seq[BrowseElement] =
      responses.map{
        case BrowseResponseV2(path, it: ItemInfo) =>
          it match {
            case info: DomainInfo =>
              BrowseElement(
                retrieveProperties(path, info, request, isWriteableAt(path)),
                name = Some(path.elements.last.toString),
                itemName = Some(path.toString),
                isItem = false,
                hasChildren = info.children.nonEmpty
              )
            case info =>
              BrowseElement(
                retrieveProperties(path, info, request, isWriteableAt(path)),
                name = Some(path.elements.last.toString),
                itemName = Some(path.toString),
                isItem = true,
                hasChildren = false
              )
          }
      }

    /**
     * Retrieves the Properties of the requested Items.
     * @param request The Request
     * @return the Response
     */
    def getPropertiesF(request: GetProperties): Future[GetPropertiesResponse] = handle[GetProperties, Future[GetPropertiesResponse]](request)(
      r => Future(GetPropertiesResponse(r)),
      (database, request, rcvTime) => {

        def propertiesForChildF(path: Path): Future[Either[OPCError, Seq[ItemProperty[_]]]] = {
          (informationModelRoot ? AddressedV2(path, SessionData.defaultSystem, BrowseV2))(informationmodelConfig.timeout.informationModelAsk) map {

            //success
            case BrowseResponseV2(path, iInfo) => Right(retrieveProperties(path, iInfo, request, isWriteableAt(path)))

            //There is no item at the specified location
            case _: PathNotFound => Left(OPCError.E_UNKNOWNITEMNAME)

            //something else unexpected happened
            case _ => Left(OPCError.E_FAIL)
          }
        }

        import Future.sequence
        // retrieve all information for all properties for all items
        val resultsF: Future[Seq[(ItemIdentifier, Either[OPCError, Seq[ItemProperty[_]]])]] = sequence{
          // Item IDs without an itemName produce no entry at all in the response.
          for{
            itemID <- request.itemIDs
            itemName <- itemID.itemName
          } yield {
            // Determine the path for the Item
            val childPath = itemParametersToPath(itemID.itemPath, request.itemPath)(itemName)
            logger.debug(s"Getting properties for Path $childPath")
            // Each item is checked separately, so a denied item does not stop the others from
            // being answered.
            if(isReadableAt(childPath))
              propertiesForChildF(childPath).map(itemID -> _)
            else
              Future(itemID -> Left(OPCError.E_ACCESS_DENIED)) //property access not possible
          }
        }
        // handle errors
        val handledF = resultsF.map{results =>
          // if no Errors are wanted, return an empty Error list
          val errors = if (request.returnErrorText) results collect {case (itemid, Left(error)) => error} else Seq.empty
          (results, errors)
        }
        // create the response
        handledF.map{case (results, errors) =>
          GetPropertiesResponse(
            makeReplyBase(request, rcvTime, ServerState.Running),
            for ((id, r) <- results) yield
              r.fold(
                // If an error occurred in an item, return an empty Property list with the error code
                error => PropertyReplyList(itemPath = id.itemPath, itemName = id.itemName, resultID = Some(error.id)),
                properties => PropertyReplyList(itemPath = id.itemPath, itemName = id.itemName, properties = properties)
              ),
            errors = uniqueErrors(errors)
          )}
      }
    )

    /**
     * Reads the Items
     * @param request The Request
     * @return The Response
     */
    def readF(request: Read): Future[ReadResponse] = handle[Read, Future[ReadResponse]](request)(
      r => Future(ReadResponse(r)),
      (database, request, rcvTime) => {
        // request.options may be None; these helpers decide whether the item path and name are
        // echoed back.
        val returnedItemPath = ReadRequestedItem.returnedItemPath(request.options)
        val returnedItemName = ReadRequestedItem.returnedItemName(request.options)
        val returnedItemTime: VariableValue[_] => Option[DateTime] =
          // Item timestamps are returned only when options exist and returnItemTime is set.
          if (request.options.exists(_.returnItemTime)) (v:VariableValue[_])=>Some(v.timestamp) else (_:VariableValue[_])=>None

        val resultsF: Future[Seq[ItemValueWithOptError]] = Future.sequence {
          //Iterate over all items in all item sublists
          for {
            itemList <- request.itemList.toSeq
            item <- itemList.items
            itemName <- item.itemName

            // Determine the path for the Item
            childPath = itemParametersToPath(itemList.itemPath, item.itemPath)(itemName)
          } yield {

            //the maxAge parameter is ignored

            //If the path is not readable, return an error instead
            if(isReadableAt(childPath)) {
              // Holds only the echoed identifiers and the client handle; the value, quality and
              // timestamp are added after the read.
              val referringValue: ItemValue[Nothing] = ItemValue(itemName = returnedItemName(item), itemPath = returnedItemPath(item), clientItemHandle = item.clientItemHandle)
              doReadF(
                referringValue,
                returnedItemTime,
                childPath
              )
            }
            else
              // Denied items carry no element, so createResponse leaves them out of the item list
              // and only the error is reported.
              Future(ItemValueWithOptError(elem = None, error = Some(OPCError.E_ACCESS_DENIED)))
          }
        }

        def responseFactory(items: Option[ReplyItemList], errors: Seq[OPCError]): ReadResponse = {
          ReadResponse(makeReplyBase(request, rcvTime, ServerState.Running), items, errors)
        }

        // create a ReadResponse from the returned data
        createResponse(request, rcvTime, resultsF, responseFactory).mapTo[ReadResponse]
      }
    )

    private[this] case class ItemValueWithOptError(
      elem: Option[ItemValue[_]] = None,
      error: Option[OPCError] = None)

    private[this] def createResponse(request: RequestOptionsBase, rcvTime: DateTime, resultsF: Future[Seq[ItemValueWithOptError]], responseFactory: (Option[ReplyItemList], Seq[OPCError]) => Message): Future[Message] = {
      /*
      * Split the pairs of (item, error) into every item and every error that has occurred.
      * Remove all errors that are None from the error sequence
      */
      for {
        resultItems <- resultsF
        // Entries whose elem is None, such as denied items or writes without a value, are dropped
        // from the reply items.
        results = resultItems flatMap (_.elem)
        // Duplicate errors are merged by uniqueErrors. For example, three denied items yield a
        // single E_ACCESS_DENIED.
        errors = resultItems flatMap (_.error)
      } yield responseFactory(
          Some(ReplyItemList(
            items = results
          )),
          uniqueErrors(errors)
      )
      //yield the answer
    }

    private[this] def doReadF[_](referringValue: ItemValue[_], returnedItemTime: VariableValue[_] => Option[DateTime], childPath: Path) = {
      val vf = (informationModelRoot ? AddressedV2(childPath, SessionData.defaultSystem, ReadV2))(informationmodelConfig.timeout.informationModelAsk) map {
        // The backticks match only a response for exactly this path. A response for any other path
        // falls through to E_FAIL.
        case ReadResponseV2(`childPath`, value) => (
          referringValue.copy(
            value = Some(variableValueToTypedValue(value)),
            quality = opcQualityOption(value),
            timestamp = returnedItemTime(value)
          ),
          None
        )
        // Unlike denied items, a failed read keeps its element, carrying resultID, so the client
        // still sees the item with its handle.
        case _: PathNotFound => (
          referringValue.copy(resultID = Some(OPCError.E_UNKNOWNITEMNAME.id)),
          Some(OPCError.E_UNKNOWNITEMNAME)
        )
        case _ => (
          referringValue.copy(resultID = Some(OPCError.E_FAIL.id)),
          Some(OPCError.E_FAIL)
        )
      }
      // Only ask timeouts are turned into E_FAIL for this one item. Any other failure still fails
      // the whole Future.sequence and so the whole read.
      val recoveredF = vf recover { case _: AskTimeoutException | _: TimeoutException => (
        referringValue.copy(resultID = Some(OPCError.E_FAIL.id)),
        Some(OPCError.E_FAIL)
        )
      }
      recoveredF map {
        case (item, errorOpt) => ItemValueWithOptError(
          elem = Some(item),
          error = errorOpt)
      }
    }

    /**
     * Writes a Value to any writeable Item
     * @param request The Request
     * @return The Response
     */
    def writeF(request: Write): Future[WriteResponse] = handle[Write, Future[WriteResponse]](request)(
      r => Future(WriteResponse(r)),
      (_, request, rcvTime) => {
        val returnedItemPath = ItemValueRequestedItem.returnedItemPath(request.options)
        val returnedItemName = ItemValueRequestedItem.returnedItemName(request.options)
        val resultsF: Future[Seq[ItemValueWithOptError]] = doWriteRequest(request, returnedItemPath, returnedItemName)

        def responseFactory(items: Option[ReplyItemList], errors: Seq[OPCError]): WriteResponse = {
          WriteResponse(makeReplyBase(request, rcvTime, ServerState.Running), items, errors)
        }

        // The factory is typed to return Message, so mapTo restores the concrete response type.
        createResponse(request, rcvTime, resultsF, responseFactory).mapTo[WriteResponse]
      }
    )

    /**
     * Any write that reaches the model returns the value now held together with its quality, even
     * when the write was refused or clamped.
     */
    private[this] def writeResponseWithErrors[A](writeFuture: Future[Any], childPath: Path, referenceValue: ItemValue[A]) = {
      writeFuture map {
        // Write reports a missing path as E_INVALIDITEMPATH with no element, whereas read uses
        // E_UNKNOWNITEMNAME.
        case PathNotFound(`childPath`, _, _) => ItemValueWithOptError(error = Some(OPCError.E_INVALIDITEMPATH))
        // A rejected write keeps the current value and reports E_READONLY.
        case WriteResponseV2(`childPath`, _, newValue, ValidationReport.Rejected) => ItemValueWithOptError (
          elem = Some(referenceValue.copy (
            value = Some(variableValueToTypedValue(newValue)),
            quality = opcQualityOption(newValue)
          )),
          error = Some(OPCError.E_READONLY)
        )
        // This case must stay ahead of the general case below. A clamp is reported as E_RANGE only
        // when the quality is UncertainEUExceeded; any other Clamped result counts as a success.
        case WriteResponseV2(`childPath`, _, newValue, ValidationReport.Clamped) if newValue.quality == Quality.UncertainEUExceeded => ItemValueWithOptError(
          elem = Some(referenceValue.copy (
            value = Some(variableValueToTypedValue(newValue)),
            quality = opcQualityOption(newValue)
          )),
          error = Some(OPCError.E_RANGE)
        )
        case WriteResponseV2(`childPath`, _, newValue, _) => ItemValueWithOptError (
          elem = Some(referenceValue.copy (
            value = Some(variableValueToTypedValue(newValue)),
            quality = opcQualityOption(newValue)
          )),
          error = None
        )
      }
    }

    private[this] def doWriteRequest(request: Write, returnedItemPath: ItemValue[_] => Option[String], returnedItemName: ItemValue[_] => Option[String]) = {
      import Future.sequence
      sequence{
      //Iterate over all Items in all Item sublists
      for {
        itemList <- request.itemList.toSeq
        item <- itemList.items
        itemName <- item.itemName

        // Determine the path for the Item
        childPath = itemParametersToPath(itemList.itemPath, item.itemPath)(itemName)
      } yield {
        // if the Item is not readable and writeable, return an error instead.
        if(isReadableAt(childPath) && isWriteableAt(childPath)) {
          // None when the item carries no value. In that case no ask is sent and the item fails
          // with E_FAIL.
          val writeFutureOpt = for {
            typedValue <- item.value
            variableValue = typedValueToVariableValue(typedValue)
          } yield {
            logger.info(s"An OPC Client is writing ${variableValue.value} of type ${variableValue.valueType} to $childPath");
            (informationModelRoot ? AddressedV2(childPath, SessionData.defaultSystem, WriteV2(variableValue)))(informationmodelConfig.timeout.informationModelAsk)
          }

          val referenceValue = ItemValue(itemName = returnedItemName(item), itemPath = returnedItemPath(item), clientItemHandle = item.clientItemHandle)

          writeFutureOpt.fold(
            //return a failure if the value was not specified
            Future(ItemValueWithOptError(error = Some(OPCError.E_FAIL)))
          ){writeFuture=>
            //pack every new value into the Return type
            writeResponseWithErrors(writeFuture, childPath, referenceValue)
          }
        }
        else
          Future(ItemValueWithOptError(error = Some(OPCError.E_ACCESS_DENIED))) //return the information that writing this is not allowed
      }
      }
    }

    /**
     * Creates a Subscription to changes in the Address Space
     * @param request The Request
     * @return The Response
     */
    def subscribeF(request: Subscribe): Future[SubscribeResponse] = {
      val rcvTime = DateTime.now
      // Items without a name are ignored. Only readability is checked, and a single unreadable
      // item rejects the whole subscription.
      val containsProhibitedPath = request.itemList.fold(false){il => il.items.exists(i => i.itemName.fold(false)(name => !isReadableAt(itemParametersToPath(il.itemPath, i.itemPath)(name))))}
      if(containsProhibitedPath)
        // The rejection carries no item list at all, not even the readable items.
        Future(SubscribeResponse(makeReplyBase(request, rcvTime,ServerState.Running), rItemList = None, errors = Seq(OPCError.E_ACCESS_DENIED)))
      else
        subscriptionManager.subscribe(request)
    }

    /**
     * Cancels an existing Subscription
     * @param request The Request
     * @return The Response
     */
    def subscriptionCancelF(request: SubscriptionCancel): Future[SubscriptionCancelResponse] = {
      (subscriptionManager.cancel(request)).map { eitherErrorOrResponse =>
          // A cancel error becomes a failed future holding an OPCErrorException instead of a
          // response.
          eitherErrorOrResponse.fold(
            error    => throw new OPCErrorException(error),
            identity
          )

      }
    }

    /**
     * Returns the response that Changes have occurred/no Changes have occurred (if the Server has not set an OPCError)
     * @param request The Request
     * @return The Response
     */
    def pollF(request: SubscriptionPolledRefresh): Future[Either[OPCError,SubscriptionPolledRefreshResponse]] = {
      (subscriptionManager.poll(request))
    }

  }
}
