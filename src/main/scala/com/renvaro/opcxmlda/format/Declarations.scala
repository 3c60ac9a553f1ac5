/*
 * Declares how each OPC XML-DA message and its parts map to XML elements, attributes and child
 * elements, for use with the pull parser and serializer. Each ElementDeclaration here follows one
 * pattern. newBuffer makes a fresh mutable Buffer, and the attribute and child declarations copy
 * parsed values into it through their setter functions. makeValueFromBuffer then turns the filled
 * Buffer into the immutable message, while on write the getter functions read fields from the
 * message itself. Nested declarations are found as implicits by type, or passed explicitly where
 * one type appears under several element names. SoapEnvelopeDeclaration wraps a top-level message
 * declaration in Envelope, Header and Body elements.
 */
package com.renvaro.opcxmlda.format

import com.renvaro.controller.utils.formatter.EnumerationFormatter
import com.renvaro.controller.utils.xml._
import com.renvaro.controller.utils.xml.format.{TypedValue, ValueFormattingFactory, XmlArraySchemaTypes}
import com.renvaro.controller.utils.xml.xmlpull.{GenericXmlFormatting, XmlFormatting, XmlPullParser, XmlSerializer}
import com.renvaro.opcxmlda.OpcXmlDaNamespaces._
import com.renvaro.opcxmlda.messages.{SubscribePolledRefreshReplyItemList, _}
import org.joda.time.{DateTime, Duration}

/**
 * xmlSchemaTypes supplies the schema types used for Value children and for the Duration conversion
 * in ItemValueFormatting. All the implicit declarations are members of this instance, so code
 * importing them needs a Declarations value in scope.
 */
class Declarations(xmlSchemaTypes: XmlArraySchemaTypes) {
  /**
   * Built once per Declarations and shared by the Value children of ItemPropertyDeclaration and
   * ItemValueDeclaration, so typed item values use the same schema types as the rest of this
   * instance.
   */
  private[this] val formattingFactory = new ValueFormattingFactory(xmlSchemaTypes)

  import com.renvaro.controller.utils.formatter.Formatter._
  import com.renvaro.opcxmlda.messages.ServerState._
  import OPCQualityBits._
  import OPCLimitBits.OPCLimitBitsFormatter
  import xmlSchemaTypes.DurationSchemaType

  /**
   * The BrowseFilter attribute of Browse passes no explicit formatter, so it depends on this
   * implicit being in scope.
   */
  implicit val browseFilterFormatter = new EnumerationFormatter(BrowseFilter)

  /**
   * The SOAP Fault element lives in the SOAP envelope namespace, not the OPC one. faultcode is
   * handled as a qualified name and faultstring as text.
   */
  implicit object FaultDeclaration extends ElementDeclaration[Fault](soapEnvelope *:* "Fault") {
    class Buffer {
      var faultcode:ExpandedName = _
      var faultstring:String = _
    }
    /**
     * Returns a new Buffer on each call, so fields set while reading one Fault never carry over
     * into the next.
     */
    override def newBuffer() = new Buffer
    /**
     * Copies both fields as they are; a field whose child was never set is passed on as null, the
     * Buffer's starting value.
     */
    def makeValueFromBuffer(buffer:Buffer) = Fault(faultcode = buffer.faultcode,faultstring = buffer.faultstring)
    override def attributes: Seq[AttributeDeclaration] = Seq.empty
    // The detail element is written empty and ignored when read
    override val children: List[ChildDeclaration] = qname_!(soapEnvelope *:* "faultcode")(_.faultcode)(_.faultcode = _) ::
      text_!(soapEnvelope *:* "faultstring")(_.faultstring)(_.faultstring = _) ::
      text_!(soapEnvelope *:* "detail")(_ => "")((_,_) => ()) :: Nil
  }

  /**
   * A class rather than an object because the same ReplyBase layout appears under a different
   * element name in each response. Seven instances are built below, from GetStatusResult to
   * SubscriptionPolledRefreshResult. It has attributes only.
   */
  class ReplyBaseDeclaration(name:ExpandedName) extends ElementDeclaration[ReplyBase](name) {
    class Buffer {
      var rcvTime:DateTime = _
      var replyTime:DateTime = _
      var clientRequestHandle:Option[String] = None
      var revisedLocaleID:Option[String] = None
      /**
       * Like the two DateTime fields, serverState starts as null until its attribute is read.
       */
      var serverState:ServerState.Value = _
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer:Buffer) = new ReplyBase(
      rcvTime = buffer.rcvTime,
      replyTime = buffer.replyTime,
      clientRequestHandle = buffer.clientRequestHandle,
      revisedLocaleID = buffer.revisedLocaleID,
      serverState = buffer.serverState)
    /**
     * RcvTime and ReplyTime name UTCDateTimeFormatter explicitly. ServerState passes no formatter
     * and takes one implicitly from the imports at the top of the class.
     */
    override val attributes = Seq(@!(stringToExpandedName("RcvTime"))(_.rcvTime)(_.rcvTime = _)(UTCDateTimeFormatter),
      @!(stringToExpandedName("ReplyTime"))(_.replyTime)(_.replyTime = _)(UTCDateTimeFormatter),
      @?(stringToExpandedName("ClientRequestHandle"))(_.clientRequestHandle)(_.clientRequestHandle = _)(StringFormatter),
      @?(stringToExpandedName("RevisedLocaleID"))(_.revisedLocaleID)(_.revisedLocaleID = _)(StringFormatter),
      @!(stringToExpandedName("ServerState"))(_.serverState)(_.serverState = _))
    override val children: List[ChildDeclaration] = List.empty
  }

  /**
   * Maps one Errors element: an ID attribute holding a qualified name and an optional Text child.
   * The responses below collect these, in document order, into their errors vectors.
   */
  implicit object OPCErrorDeclaration extends ElementDeclaration[OPCError](opcxmlda *:* "Errors") {
    class Buffer {
      var text:Option[String] = None
      var id:ExpandedName = _
    }
    override def newBuffer() = new Buffer

    /**
     * The import makes text and id below refer to the buffer's vars, so the named arguments copy
     * straight from the Buffer.
     */
    override def makeValueFromBuffer(buffer: Buffer): OPCError = {
      import buffer._
      OPCError(
        text = text,
        id = id)
    }

    /**
     * @:! is used for this ExpandedName attribute and for Name in ItemPropertyDeclaration. Other
     * ExpandedName attributes instead pass ExpandedName.Formatter to @! or @?.
     */
    override val attributes = Seq(@:!(stringToExpandedName("ID"))(_.id)(_.id = _))

    override val children: List[ChildDeclaration] = text_?(opcxmlda *:* "Text")(_.text)(_.text = _)(StringFormatter) :: Nil
  }

  /**
   * Both GetStatus fields are optional attributes and the Buffer starts them as None, which is
   * what makeValueFromBuffer passes on for any attribute that is never set.
   */
  implicit object GetStatusDeclaration extends ElementDeclaration[GetStatus](opcxmlda *:* "GetStatus") {
    class Buffer {
      var localeID:Option[String] = None
      var clientRequestHandle:Option[String] = None
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer:Buffer) = GetStatus(localeID = buffer.localeID, clientRequestHandle = buffer.clientRequestHandle)
    override val attributes = Seq(@?(stringToExpandedName("LocaleID"))(_.localeID)(_.localeID = _)(StringFormatter),
      @?(stringToExpandedName("ClientRequestHandle"))(_.clientRequestHandle)(_.clientRequestHandle = _)(StringFormatter))
    override val children: List[ChildDeclaration] = List.empty
  }

  /**
   * Maps the Status element. StartTime and ProductVersion are attributes, StatusInfo and
   * VendorInfo are optional text children, and SupportedLocaleIDs and SupportedInterfaceVersions
   * are repeated text children with one element per entry.
   */
  implicit object ServerStatusDeclaration extends ElementDeclaration[ServerStatus](opcxmlda *:* "Status") {
    class Buffer {
      var statusInfo:Option[String] = None
      var vendorInfo:Option[String] = None
      /**
       * The VectorBuilders collect repeated children in document order; makeValueFromBuffer calls
       * result() on each to produce the Vectors stored in the message.
       */
      val supportedLocaleIDs = new _root_.scala.collection.immutable.VectorBuilder[String]
      val supportedInterfaceVersions = new _root_.scala.collection.immutable.VectorBuilder[InterfaceVersion.Value]
      var startTime:DateTime = _
      var productVersion:Option[String] = None
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer:Buffer) = ServerStatus(
      statusInfo = buffer.statusInfo,
      vendorInfo = buffer.vendorInfo,
      supportedLocaleIDs = buffer.supportedLocaleIDs.result(),
      supportedInterfaceVersions = buffer.supportedInterfaceVersions.result(),
      startTime = buffer.startTime,
      productVersion = buffer.productVersion)
    override val attributes: Seq[AttributeDeclaration] =
      @!(stringToExpandedName("StartTime"))(_.startTime)(_.startTime = _)(UTCDateTimeFormatter) ::
      @?(stringToExpandedName("ProductVersion"))(_.productVersion)(_.productVersion = _)(StringFormatter) :: Nil
    /**
     * Interface versions are sent as enumeration names. Writing maps each value with toString, and
     * reading looks each name up with InterfaceVersion.withName, which throws
     * NoSuchElementException for a name the enumeration does not define. The getters take the
     * finished ServerStatus, so they see Vectors, not builders.
     */
    override val children: List[ChildDeclaration] =
      text_?(opcxmlda *:* "StatusInfo")(_.statusInfo)(_.statusInfo = _)(StringFormatter) ::
      text_?(opcxmlda *:* "VendorInfo")(_.vendorInfo)(_.vendorInfo = _)(StringFormatter) ::
      text_*(opcxmlda *:* "SupportedLocaleIDs")(_.supportedLocaleIDs)(_.supportedLocaleIDs += _) ::
      text_*(opcxmlda *:* "SupportedInterfaceVersions")(_.supportedInterfaceVersions.map(_.toString))((b,v) => b.supportedInterfaceVersions += InterfaceVersion.withName(v)) :: Nil
  }

  /**
   * Both children are optional. The status child finds ServerStatusDeclaration, element Status,
   * implicitly by type.
   */
  implicit object GetStatusResponseDeclaration extends ElementDeclaration[GetStatusResponse](opcxmlda *:* "GetStatusResponse") {
    class Buffer {
      var result:Option[ReplyBase] = None
      var status:Option[ServerStatus] = None
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer:Buffer) = com.renvaro.opcxmlda.messages.GetStatusResponse(result = buffer.result, status = buffer.status)
    override def attributes: Seq[AttributeDeclaration] = Seq.empty
    override val children: List[ChildDeclaration] =
      // The GetStatusResult declaration is passed explicitly here, not held in a private implicit
      // as most other responses do; the layout is the same ReplyBase.
      /-?(_.result)(_.result = _)(new ReplyBaseDeclaration(opcxmlda *:* "GetStatusResult")) ::
      /-?(_.status)(_.status = _) :: Nil
  }

  /**
   * A class so the caller chooses the element name; BrowseElementDeclaration and
   * PropertyReplyListDeclaration each create one named Properties. The value is typed Any because
   * its real type comes with the TypedValue read from the Value child.
   */
  class ItemPropertyDeclaration(name:ExpandedName) extends ElementDeclaration[ItemProperty[Any]](name) {
    class Buffer {
      var value:Option[TypedValue[Any]] = None
      var name:ExpandedName = _
      var description:Option[String] = None
      var itemPath:Option[String] = None
      var itemName:Option[String] = None
      var resultID:Option[ExpandedName] = None
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer:Buffer) = ItemProperty(
      value = buffer.value,
      name = buffer.name,
      description = buffer.description,
      itemPath = buffer.itemPath,
      itemName = buffer.itemName,
      resultID = buffer.resultID)
    override val attributes: Seq[AttributeDeclaration] =
      // Name uses @:! and fills the non-Option name field, while ResultID uses @:? for its Option
      // field.
      @:!(stringToExpandedName("Name"))(_.name)(_.name = _) ::
      @?(stringToExpandedName("Description"))(_.description)(_.description = _)(StringFormatter) ::
      @?(stringToExpandedName("ItemPath"))(_.itemPath)(_.itemPath = _)(StringFormatter) ::
      @:?(stringToExpandedName("ResultID"))(_.resultID)(_.resultID = _) :: Nil
    /**
     * The Value child is formatted through formattingFactory and stored as a TypedValue, so the
     * schema type travels with the value.
     */
    override val children: List[ChildDeclaration] = /-?(opcxmlda *:*  "Value",formattingFactory)(_.value)(_.value = _) :: Nil
  }

  /**
   * Maps the Browse request. Every setting is an attribute, and the only children are repeated
   * PropertyNames, each read as a qualified name.
   */
  implicit object BrowseDeclaration extends ElementDeclaration[Browse](opcxmlda *:* "Browse") {
    class Buffer {
      var localeID: Option[String] = None
      var clientRequestHandle: Option[String] = None
      var itemPath: Option[String] = None
      var itemName: Option[String] = None
      var continuationPoint: Option[String] = None
      /**
       * These starting values (0, All, false) equal the defaults handed to the matching @?
       * declarations below; keep each pair the same when changing either.
       */
      var maxElementsReturned: Int = 0
      var browseFilter: BrowseFilter.Value = BrowseFilter.All
      var elementNameFilter: Option[String] = None
      var vendorFilter: Option[String] = None
      var returnAllProperties: Boolean = false
      var returnPropertyValues: Boolean = false
      var returnErrorText: Boolean = false
      val propertyNames = new _root_.scala.collection.immutable.VectorBuilder[ExpandedName]
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = Browse(
      localeID = buffer.localeID,
      clientRequestHandle = buffer.clientRequestHandle,
      itemPath = buffer.itemPath,
      itemName = buffer.itemName,
      continuationPoint = buffer.continuationPoint,
      maxElementsReturned = buffer.maxElementsReturned,
      browseFilter = buffer.browseFilter,
      elementNameFilter = buffer.elementNameFilter,
      vendorFilter = buffer.vendorFilter,
      returnAllProperties = buffer.returnAllProperties,
      returnPropertyValues = buffer.returnPropertyValues,
      returnErrorText = buffer.returnErrorText,
      propertyNames = buffer.propertyNames.result())

    /**
     * Attributes with a default use the two-argument @? form and fill a plain field; those without
     * a default fill Option fields. BrowseFilter names no formatter and uses browseFilterFormatter
     * from the class scope.
     */
    override val attributes = List(
      @?(stringToExpandedName("LocaleID"))(_.localeID)(_.localeID = _)(StringFormatter),
        @?(stringToExpandedName("ClientRequestHandle"))(_.clientRequestHandle)(_.clientRequestHandle = _)(StringFormatter),
        @?(stringToExpandedName("ItemPath"))(_.itemPath)(_.itemPath = _)(StringFormatter),
        @?(stringToExpandedName("ItemName"))(_.itemName)(_.itemName = _)(StringFormatter),
        @?(stringToExpandedName("ContinuationPoint"))(_.continuationPoint)(_.continuationPoint = _)(StringFormatter),
        @?(stringToExpandedName("MaxElementsReturned"),0)(_.maxElementsReturned)(_.maxElementsReturned = _)(IntFormatter),
        @?(stringToExpandedName("BrowseFilter"),BrowseFilter.All)(_.browseFilter)(_.browseFilter = _),
        @?(stringToExpandedName("ElementNameFilter"))(_.elementNameFilter)(_.elementNameFilter = _)(StringFormatter),
        @?(stringToExpandedName("VendorFilter"))(_.vendorFilter)(_.vendorFilter = _)(StringFormatter),
        @?(stringToExpandedName("ReturnAllProperties"),false)(_.returnAllProperties)(_.returnAllProperties = _)(BooleanFormatter),
        @?(stringToExpandedName("ReturnPropertyValues"),false)(_.returnPropertyValues)(_.returnPropertyValues = _)(BooleanFormatter),
        @?(stringToExpandedName("ReturnErrorText"),false)(_.returnErrorText)(_.returnErrorText = _)(BooleanFormatter))

    /**
     * Each PropertyNames child appends one qualified name, so the order of the names is kept.
     */
    override val children: List[ChildDeclaration] = qname_*(opcxmlda *:* "PropertyNames")(_.propertyNames)(_.propertyNames += _) :: Nil
  }

  /**
   * Maps one Elements entry of a BrowseResponse: name and path attributes, the IsItem and
   * HasChildren booleans, and repeated Properties children holding ItemProperty values.
   */
  implicit object BrowseElementDeclaration extends ElementDeclaration[BrowseElement](opcxmlda *:* "Elements") {
    class Buffer {
      val properties = new _root_.scala.collection.immutable.VectorBuilder[ItemProperty[Any]]
      var name:Option[String] = None
      var itemPath:Option[String] = None
      var itemName:Option[String] = None
      var isItem:Boolean = false
      var hasChildren:Boolean = false
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = BrowseElement(
      properties = buffer.properties.result(),
      name = buffer.name,
      itemPath = buffer.itemPath,
      itemName = buffer.itemName,
      isItem = buffer.isItem,
      hasChildren = buffer.hasChildren)
    override val attributes: Seq[AttributeDeclaration] =
      @?(stringToExpandedName("Name"))(_.name)(_.name = _)(StringFormatter) ::
      @?(stringToExpandedName("ItemPath"))(_.itemPath)(_.itemPath = _)(StringFormatter) ::
      @?(stringToExpandedName("ItemName"))(_.itemName)(_.itemName = _)(StringFormatter) ::
      @!(stringToExpandedName("IsItem"))(_.isItem)(_.isItem = _)(BooleanFormatter) ::
      @!(stringToExpandedName("HasChildren"))(_.hasChildren)(_.hasChildren = _)(BooleanFormatter) :: Nil

    /**
     * Declared above children on purpose. Scala initialises object vals in order, and an implicit
     * read before its own line would still be null. This is the declaration the following /-*
     * picks up for ItemProperty children.
     */
    private implicit val propertiesDecl: ItemPropertyDeclaration = new ItemPropertyDeclaration(opcxmlda *:* "Properties")
    override val children: List[ChildDeclaration] = /-*(_.properties)(_.properties += _) :: Nil
  }

  /**
   * Children come in the order result, elements, errors. ContinuationPoint and MoreElements are
   * attributes, with MoreElements defaulting to false.
   */
  implicit object BrowseResponseDeclaration extends ElementDeclaration[BrowseResponse](opcxmlda *:* "BrowseResponse") {
    class Buffer {
      var result:Option[ReplyBase] = None
      val elements = new _root_.scala.collection.immutable.VectorBuilder[BrowseElement]
      val errors = new _root_.scala.collection.immutable.VectorBuilder[OPCError]
      var continuationPoint:Option[String] = None
      var moreElements:Boolean = false
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = BrowseResponse(
      result = buffer.result,
      elements = buffer.elements.result(),
      errors = buffer.errors.result(),
      continuationPoint = buffer.continuationPoint,
      moreElements = buffer.moreElements)
    override val attributes: Seq[AttributeDeclaration] =
      @?(stringToExpandedName("ContinuationPoint"))(_.continuationPoint)(_.continuationPoint = _)(StringFormatter) ::
      @?(stringToExpandedName("MoreElements"),false)(_.moreElements)(_.moreElements = _)(BooleanFormatter) :: Nil

    /**
     * Names the ReplyBase child BrowseResult. Being private, it is not visible to other responses,
     * and it sits above children for the initialisation-order reason given in
     * BrowseElementDeclaration.
     */
    private implicit val resultDecl: ReplyBaseDeclaration = new ReplyBaseDeclaration(opcxmlda *:* "BrowseResult")

    override val children: List[ChildDeclaration] =
      /-?(_.result)(_.result = _) ::
      /-*(_.elements)(_.elements += _) ::
      /-*(_.errors)(_.errors += _) :: Nil
  }

  /**
   * Maps one ItemIDs entry of GetProperties: optional ItemPath and ItemName attributes and no
   * children. Other code must refer to it by this exact object name.
   */
  implicit object ItemIdentifierDelaration extends ElementDeclaration[ItemIdentifier](opcxmlda *:* "ItemIDs") {
    class Buffer {
      var itemPath:Option[String] = None
      var itemName:Option[String] = None
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer:Buffer) = ItemIdentifier(
      itemPath = buffer.itemPath,
      itemName = buffer.itemName)
    override val children: List[ChildDeclaration] = List.empty
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @?(stringToExpandedName("ItemPath"))(_.itemPath)(_.itemPath = _)(StringFormatter),
      @?(stringToExpandedName("ItemName"))(_.itemName)(_.itemName = _)(StringFormatter))
  }

  /**
   * Maps the GetProperties request. Its flags are attributes defaulting to false; items to query
   * and property names to return are repeated children.
   */
  implicit object GetPropertiesDeclaration extends ElementDeclaration[GetProperties](opcxmlda *:* "GetProperties") {
    class Buffer {
      var localeID:Option[String] = None
      var clientRequestHandle:Option[String] = None
      var itemPath:Option[String] = None
      var returnAllProperties:Boolean = false
      var returnPropertyValues:Boolean = false
      var returnErrorText:Boolean = false
      val itemIDs = new _root_.scala.collection.immutable.VectorBuilder[ItemIdentifier]
      val propertyNames = new _root_.scala.collection.immutable.VectorBuilder[ExpandedName]
    }

    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = GetProperties(
      localeID = buffer.localeID,
      clientRequestHandle = buffer.clientRequestHandle,
      itemPath = buffer.itemPath,
      returnAllProperties = buffer.returnAllProperties,
      returnPropertyValues = buffer.returnPropertyValues,
      returnErrorText = buffer.returnErrorText,
      itemIDs = buffer.itemIDs.result(),
      propertyNames = buffer.propertyNames.result())
    override val attributes: Seq[AttributeDeclaration] =
      @?(stringToExpandedName("LocaleID"))(_.localeID)(_.localeID = _)(StringFormatter) ::
      @?(stringToExpandedName("ClientRequestHandle"))(_.clientRequestHandle)(_.clientRequestHandle = _)(StringFormatter) ::
      @?(stringToExpandedName("ItemPath"))(_.itemPath)(_.itemPath = _)(StringFormatter) ::
      @?(stringToExpandedName("ReturnAllProperties"),false)(_.returnAllProperties)(_.returnAllProperties = _)(BooleanFormatter) ::
      @?(stringToExpandedName("ReturnPropertyValues"),false)(_.returnPropertyValues)(_.returnPropertyValues = _)(BooleanFormatter) ::
      @?(stringToExpandedName("ReturnErrorText"),false)(_.returnErrorText)(_.returnErrorText = _)(BooleanFormatter) :: Nil
    /**
     * ItemIDs entries come before PropertyNames entries, each repeated and appended in order;
     * ItemIDs are read with ItemIdentifierDelaration, found by type.
     */
    override val children: List[ChildDeclaration] =
      /-*(_.itemIDs)(_.itemIDs += _) ::
      qname_*(opcxmlda *:* "PropertyNames")(_.propertyNames)(_.propertyNames += _) :: Nil
  }

  /**
   * Maps one PropertyLists entry of GetPropertiesResponse: the item it describes, an optional
   * ResultID, and its Properties children.
   */
  implicit object PropertyReplyListDeclaration extends ElementDeclaration[PropertyReplyList](opcxmlda *:* "PropertyLists") {
    class Buffer {
      val properties = new _root_.scala.collection.immutable.VectorBuilder[ItemProperty[Any]]
      var itemPath:Option[String] = None
      var itemName:Option[String] = None
      var resultID:Option[ExpandedName] = None
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = PropertyReplyList(
      properties = buffer.properties.result(),
      itemPath = buffer.itemPath,
      itemName = buffer.itemName,
      resultID = buffer.resultID
    )
    /**
     * ResultID is a qualified name here too, but is written with ExpandedName.Formatter through @?
     * instead of the @:? form used in ItemPropertyDeclaration.
     */
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @?(stringToExpandedName("ItemPath"))(_.itemPath)(_.itemPath = _)(StringFormatter),
      @?(stringToExpandedName("ItemName"))(_.itemName)(_.itemName = _)(StringFormatter),
      @?(stringToExpandedName("ResultID"))(_.resultID)(_.resultID = _)(ExpandedName.Formatter))

    /**
     * Same element name and initialisation order as in BrowseElementDeclaration. This is a
     * separate instance because a private implicit is visible only inside its own object.
     */
    private implicit val propertiesDecl: ItemPropertyDeclaration = new ItemPropertyDeclaration(opcxmlda *:* "Properties")
    override val children: List[ChildDeclaration] = /-*(_.properties)(_.properties += _) :: Nil
  }

  /**
   * Children follow the usual response order: result, then repeated PropertyLists, then repeated
   * Errors.
   */
  implicit object GetPropertiesResponseDeclaration extends ElementDeclaration[GetPropertiesResponse](opcxmlda *:* "GetPropertiesResponse") {
    class Buffer {
      var result:Option[ReplyBase] = None
      val propertyLists = new _root_.scala.collection.immutable.VectorBuilder[PropertyReplyList]
      val errors = new _root_.scala.collection.immutable.VectorBuilder[OPCError]
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = GetPropertiesResponse(
      result = buffer.result,
      propertyLists = buffer.propertyLists.result(),
      errors = buffer.errors.result())
    override def attributes: Seq[AttributeDeclaration] = Seq.empty

    /**
     * Unlike its siblings it has no type annotation. Scala 2 considers such an implicit only at
     * use sites after its definition, another reason it must stay above children.
     */
    private implicit val resultDecl = new ReplyBaseDeclaration(opcxmlda *:* "GetPropertiesResult")

    override val children: List[ChildDeclaration] =
      /-?(_.result)(_.result = _) ::
      /-*(_.propertyLists)(_.propertyLists += _) ::
      /-*(_.errors)(_.errors += _) :: Nil
  }

  /**
   * Maps the Options element shared by the Read, Write, Subscribe and SubscriptionPolledRefresh
   * requests. All of it is attributes, and the boolean flags default to false.
   */
  implicit object RequestOptionsDeclaration extends ElementDeclaration[RequestOptions](opcxmlda *:* "Options") {
    class Buffer {
      var localeID:Option[String] = None
      var clientRequestHandle:Option[String] = None
      var returnErrorText:Boolean = false
      var returnDiagnosticInfo:Boolean = false
      var returnItemTime:Boolean = false
      var returnItemPath:Boolean = false
      var returnItemName:Boolean = false
      var requestDeadline:Option[DateTime] = None
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = RequestOptions(
      localeID = buffer.localeID,
      clientRequestHandle = buffer.clientRequestHandle,
      returnErrorText = buffer.returnErrorText,
      returnDiagnosticInfo = buffer.returnDiagnosticInfo,
      returnItemTime = buffer.returnItemTime,
      returnItemPath = buffer.returnItemPath,
      returnItemName = buffer.returnItemName,
      requestDeadline = buffer.requestDeadline)
    /**
     * RequestDeadline passes no formatter and takes the implicit DateTime formatter from the
     * imports, unlike the ReplyBase times, which name UTCDateTimeFormatter.
     */
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @?(stringToExpandedName("LocaleID"))(_.localeID)(_.localeID = _)(StringFormatter),
      @?(stringToExpandedName("ClientRequestHandle"))(_.clientRequestHandle)(_.clientRequestHandle = _)(StringFormatter),
      @?(stringToExpandedName("ReturnErrorText"),false)(_.returnErrorText)(_.returnErrorText = _)(BooleanFormatter),
      @?(stringToExpandedName("ReturnDiagnosticInfo"),false)(_.returnDiagnosticInfo)(_.returnDiagnosticInfo = _)(BooleanFormatter),
      @?(stringToExpandedName("ReturnItemTime"),false)(_.returnItemTime)(_.returnItemTime = _)(BooleanFormatter),
      @?(stringToExpandedName("ReturnItemPath"),false)(_.returnItemPath)(_.returnItemPath = _)(BooleanFormatter),
      @?(stringToExpandedName("ReturnItemName"),false)(_.returnItemName)(_.returnItemName = _)(BooleanFormatter),
      @?(stringToExpandedName("RequestDeadline"))(_.requestDeadline)(_.requestDeadline = _))
    override val children: List[ChildDeclaration] = List.empty
  }

  /**
   * Maps one Items entry of a Read item list. ItemPath, ReqType and MaxAge appear here per item
   * and again as list-level attributes on ReadRequestItemList.
   */
  implicit object ReadRequestItemDeclaration extends ElementDeclaration[ReadRequestItem](opcxmlda *:* "Items") {
    class Buffer {
      var itemPath:Option[String] = None
      var reqType:Option[ExpandedName] = None
      var itemName:Option[String] = None
      var clientItemHandle:Option[String] = None
      var maxAge:Option[Int] = None
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = ReadRequestItem(
      itemPath = buffer.itemPath,
      reqType = buffer.reqType,
      itemName = buffer.itemName,
      clientItemHandle = buffer.clientItemHandle,
      maxAge = buffer.maxAge)
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @?(stringToExpandedName("ItemPath"))(_.itemPath)(_.itemPath = _)(StringFormatter),
      @?(stringToExpandedName("ReqType"))(_.reqType)(_.reqType = _)(ExpandedName.Formatter),
      @?(stringToExpandedName("ItemName"))(_.itemName)(_.itemName = _)(StringFormatter),
      @?(stringToExpandedName("ClientItemHandle"))(_.clientItemHandle)(_.clientItemHandle = _)(StringFormatter),
      @?(stringToExpandedName("MaxAge"))(_.maxAge)(_.maxAge = _)(IntFormatter))
    override val children: List[ChildDeclaration] = List.empty
  }

  /**
   * Several declarations in this class share the element names Items, ItemList and RItemList. The
   * parent's Scala field type picks the declaration, not the name; here each Items child is read
   * with ReadRequestItemDeclaration.
   */
  implicit object ReadRequestItemListDeclaration extends ElementDeclaration[ReadRequestItemList](opcxmlda *:* "ItemList") {
    class Buffer {
      var itemPath:Option[String] = None
      var reqType:Option[ExpandedName] = None
      var maxAge:Option[Int] = None
      val items = new _root_.scala.collection.immutable.VectorBuilder[ReadRequestItem]
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = ReadRequestItemList(
      itemPath = buffer.itemPath,
      reqType = buffer.reqType,
      maxAge = buffer.maxAge,
      items = buffer.items.result())
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @?(stringToExpandedName("ItemPath"))(_.itemPath)(_.itemPath = _)(StringFormatter),
      @?(stringToExpandedName("ReqType"))(_.reqType)(_.reqType = _)(ExpandedName.Formatter),
      @?(stringToExpandedName("MaxAge"))(_.maxAge)(_.maxAge = _)(IntFormatter))
    override val children: List[ChildDeclaration] = /-*(_.items)(_.items += _) :: Nil
  }

  /**
   * Both children are optional. options uses RequestOptionsDeclaration and itemList uses
   * ReadRequestItemListDeclaration, each found by its type.
   */
  implicit object ReadDeclaration extends ElementDeclaration[Read](opcxmlda *:* "Read") {
    class Buffer {
      var options:Option[RequestOptions] = None
      var itemList:Option[ReadRequestItemList] = None
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = Read(
      options = buffer.options,
      itemList = buffer.itemList)
    override def attributes: Seq[AttributeDeclaration] = Seq.empty
    override val children: List[ChildDeclaration] =
      /-?(_.options)(_.options = _) ::
      /-?(_.itemList)(_.itemList = _) ::
      Nil
  }

  /**
   * Write's ItemList holds ItemValue entries rather than request items. It passes its own
   * ItemValueFormatting so Duration values go through the string conversion on both write and
   * read.
   */
  implicit object WriteRequestItemListDeclaration extends ElementDeclaration[WriteRequestItemList](opcxmlda *:* "ItemList") {
    class Buffer {
      val items = new _root_.scala.collection.immutable.VectorBuilder[ItemValue[_]]
      var itemPath:Option[String] = None
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = WriteRequestItemList(
      items = buffer.items.result(),
      itemPath = buffer.itemPath)

    override val attributes = Seq(
      @?(stringToExpandedName("ItemPath"))(_.itemPath)(_.itemPath = _)(StringFormatter))

    /**
     * ivf supplies both the element name Items and the formatting; using ivf.name in children
     * keeps the two names identical. It is declared above children so it is initialised first.
     */
    val ivf = new ItemValueFormatting(opcxmlda *:* "Items")

    override val children: List[ChildDeclaration] =
      /-*(ivf.name)(_.items)(_.items += _)(ivf) :: Nil
  }

  /**
   * Wraps the generic formatting of an ItemValueDeclaration with the given name and adds a
   * Duration round trip. On write, a Joda Duration value becomes its string form tagged with the
   * duration type name in valueTypeQualifier; on read, a string value carrying that qualifier
   * becomes a Duration again. Other values pass through unchanged.
   */
  class ItemValueFormatting(val name:ExpandedName) extends GenericXmlFormatting[ItemValue[_]]()(new ItemValueDeclaration(name)) {
    // Duration values are sent as strings, qualified with the duration type name
    override def write(serializer:XmlSerializer, value:ItemValue[_]) {
      // Only the value field is tested. Any ItemValue holding Some(TypedValue(d)) with d a
      // Duration is rewritten whatever its other fields; copy keeps those fields, but any
      // valueTypeQualifier already present is replaced.
      val modifiedValue = value match {
        case v @ ItemValue(_, Some(TypedValue(d:Duration)), _, _, _, _, _, _, _) =>
          // The string from DurationSchemaType.toString is labelled with StringSchemaType, so the
          // generic formatting receives a string value, not a Duration.
          v.copy(value = Some(TypedValue(DurationSchemaType.toString(d))(xmlSchemaTypes.StringSchemaType)),valueTypeQualifier = Some(DurationSchemaType.typeName))
        case v => v
      }
      super.write(serializer,modifiedValue)
    }

    /**
     * The element is read with the generic formatting first and converted afterwards. For example,
     * value TypedValue("PT1.5S") with valueTypeQualifier Some(DurationSchemaType.typeName) becomes
     * TypedValue(new Duration("PT1.5S")), which is 1500 ms. The same string with no qualifier
     * stays a string, and a string Joda cannot parse makes new Duration throw.
     */
    override def read(parser:XmlPullParser): ItemValue[_] = {
      val asRead = super.read(parser)
      // Upper-case local value, so that the pattern below compares against it
      val DurationSchemaTypeStableIdentifier = xmlSchemaTypes.DurationSchemaType.typeName
      asRead match {
        case v @ ItemValue(_, Some(TypedValue(s:String)), _, Some(DurationSchemaTypeStableIdentifier), _, _, _, _, _) =>
          // The rebuilt TypedValue is labelled with DurationSchemaType, mirroring the write side.
          // Only the value is replaced; the qualifier stays in place.
          v.copy(value = Some(TypedValue(new Duration(s))(DurationSchemaType)))
        case v => v
      }
    }
  }

  /**
   * Maps the Quality child of an item value as three attributes with defaults Good,
   * OPCLimitBits.None and 0. QualityField and LimitField take their formatters implicitly from the
   * OPCQualityBits and OPCLimitBits imports.
   */
  implicit object OPCQualityDeclaration extends ElementDeclaration[OPCQuality](opcxmlda *:* "Quality") {
    class Buffer {
      var qualityField:OPCQualityBits.Value = Good
      /**
       * Qualified in full so the code states exactly which None is meant; a bare None would
       * otherwise read as scala.None.
       */
      var limitField:OPCLimitBits.Value = OPCLimitBits.None
      var vendorField:Int = 0
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = OPCQuality(
      qualityField = buffer.qualityField,
      limitField = buffer.limitField,
      vendorField = buffer.vendorField)
    override def attributes: Seq[AttributeDeclaration] = Seq(
      @?(stringToExpandedName("QualityField"),Good)(_.qualityField)(_.qualityField = _),
      @?(stringToExpandedName("LimitField"),OPCLimitBits.None)(_.limitField)(_.limitField = _),
      @?(stringToExpandedName("VendorField"),0)(_.vendorField)(_.vendorField = _)(IntFormatter))
    override val children: List[ChildDeclaration] = List.empty
  }

  /**
   * Declares the ItemValue layout under a name chosen by the caller; in this class it is created
   * only by ItemValueFormatting. Children are DiagnosticInfo text, a Value formatted by
   * formattingFactory, and a Quality element read with OPCQualityDeclaration.
   */
  class ItemValueDeclaration(name:ExpandedName) extends ElementDeclaration[ItemValue[_]](name) {
    class Buffer {
      var diagnosticInfo:Option[String] = None
      var value:Option[TypedValue[Any]] = None
      var quality:Option[OPCQuality] = None
      /**
       * valueTypeQualifier is the field ItemValueFormatting sets on write and checks on read to
       * mark a string as a Duration.
       */
      var valueTypeQualifier:Option[ExpandedName] = None
      var itemPath:Option[String] = None
      var itemName:Option[String] = None
      var clientItemHandle:Option[String] = None
      var timestamp:Option[DateTime] = None
      var resultID:Option[ExpandedName] = None
    }

    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = ItemValue(
      diagnosticInfo = buffer.diagnosticInfo,
      value = buffer.value,
      quality = buffer.quality,
      valueTypeQualifier = buffer.valueTypeQualifier,
      itemPath = buffer.itemPath,
      itemName = buffer.itemName,
      clientItemHandle = buffer.clientItemHandle,
      timestamp = buffer.timestamp,
      resultID = buffer.resultID)
    /**
     * ValueTypeQualifier uses @:? while ResultID passes ExpandedName.Formatter to @?, though both
     * hold qualified names. Timestamp takes its DateTime formatter implicitly.
     */
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @:?(stringToExpandedName("ValueTypeQualifier"))(_.valueTypeQualifier)(_.valueTypeQualifier = _),
      @?(stringToExpandedName("ItemPath"))(_.itemPath)(_.itemPath = _)(StringFormatter),
      @?(stringToExpandedName("ItemName"))(_.itemName)(_.itemName = _)(StringFormatter),
      @?(stringToExpandedName("ClientItemHandle"))(_.clientItemHandle)(_.clientItemHandle = _)(StringFormatter),
      @?(stringToExpandedName("Timestamp"))(_.timestamp)(_.timestamp = _),
      @?(stringToExpandedName("ResultID"))(_.resultID)(_.resultID = _)(ExpandedName.Formatter))
    override val children: List[ChildDeclaration] =
      text_?(opcxmlda *:* "DiagnosticInfo")(_.diagnosticInfo)(_.diagnosticInfo = _)(StringFormatter) ::
      /-?(opcxmlda *:* "Value",formattingFactory)(_.value)(_.value = _) ::
      /-?(opcxmlda *:* "Quality")(_.quality)(_.quality = _) :: Nil
  }

  /**
   * Maps the RItemList of Read and Write responses as repeated Items entries read and written
   * through ItemValueFormatting.
   */
  implicit object ReplyItemListDeclaration extends ElementDeclaration[ReplyItemList](opcxmlda *:* "RItemList") {
    /**
     * The Buffer is the VectorBuilder itself, so the setter appends to it directly with += and
     * makeValueFromBuffer only has to call result().
     */
    type Buffer = _root_.scala.collection.immutable.VectorBuilder[ItemValue[_]]
    override def newBuffer() = new _root_.scala.collection.immutable.VectorBuilder[ItemValue[_]]
    def makeValueFromBuffer(buffer: Buffer) = ReplyItemList(buffer.result())
    // Placeholder attribute: never written and ignored when read
    override val attributes: Seq[AttributeDeclaration] = Seq(@?[String](stringToExpandedName("Reserved"))(_ => None)((_,_) => ())(StringFormatter))

    val ivf = new ItemValueFormatting(opcxmlda *:* "Items")

    /**
     * The getter reads items from the ReplyItemList while the setter receives the VectorBuilder
     * buffer: getters always act on the message, setters on the Buffer.
     */
    override val children: List[ChildDeclaration] = /-*(ivf.name)(_.items)(_ += _)(ivf) :: Nil
  }

  /**
   * Children come in the order ReadResult, RItemList, then repeated Errors. rItemList is read with
   * ReplyItemListDeclaration, found by type.
   */
  implicit object ReadResponseDeclaration extends ElementDeclaration[ReadResponse](opcxmlda *:* "ReadResponse") {
    class Buffer {
      var result:Option[ReplyBase] = None
      var rItemList:Option[ReplyItemList] = None
      val errors = new _root_.scala.collection.immutable.VectorBuilder[OPCError]
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = ReadResponse(
      result = buffer.result,
      rItemList = buffer.rItemList,
      errors = buffer.errors.result())
    override def attributes: Seq[AttributeDeclaration] = Seq.empty

    /**
     * private[this] limits it to this object; the ReadResult name is used nowhere else.
     */
    private[this] implicit val resultDeclaration: ReplyBaseDeclaration = new ReplyBaseDeclaration(opcxmlda *:* "ReadResult")

    override val children: List[ChildDeclaration] =
      /-?(_.result)(_.result = _) ::
      /-?(_.rItemList)(_.rItemList = _) ::
      /-*(_.errors)(_.errors += _) :: Nil
  }

  /**
   * ReturnValuesOnReply uses @! with no default, unlike most boolean flags here. itemList picks
   * WriteRequestItemListDeclaration by type, although ReadRequestItemListDeclaration has the same
   * ItemList name.
   */
  implicit object WriteDeclaration extends ElementDeclaration[Write](opcxmlda *:* "Write") {
    class Buffer {
      var options:Option[RequestOptions] = None
      var itemList:Option[WriteRequestItemList] = None
      var returnValuesOnReply:Boolean = false
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = Write(
      options = buffer.options,
      itemList = buffer.itemList,
      returnValuesOnReply = buffer.returnValuesOnReply)
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @!(stringToExpandedName("ReturnValuesOnReply"))(_.returnValuesOnReply)(_.returnValuesOnReply = _)(BooleanFormatter))
    override val children: List[ChildDeclaration] =
      /-?(_.options)(_.options = _) ::
      /-?(_.itemList)(_.itemList = _) ::
      Nil
  }

  /**
   * Same layout as ReadResponse, with WriteResult as the result name and the same ReplyItemList
   * declaration for the item list.
   */
  implicit object WriteResponseDeclaration extends ElementDeclaration[WriteResponse](opcxmlda *:* "WriteResponse") {
    class Buffer {
      var result:Option[ReplyBase] = None
      var rItemList:Option[ReplyItemList] = None
      val errors = new _root_.scala.collection.immutable.VectorBuilder[OPCError]
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = WriteResponse(
      result = buffer.result,
      rItemList = buffer.rItemList,
      errors = buffer.errors.result())
    override def attributes: Seq[AttributeDeclaration] = Seq.empty

    private[this] implicit val resultDeclaration: ReplyBaseDeclaration = new ReplyBaseDeclaration(opcxmlda *:* "WriteResult")

    override val children: List[ChildDeclaration] =
      /-?(_.result)(_.result = _) ::
        /-?(_.rItemList)(_.rItemList = _) ::
        /-*(_.errors)(_.errors += _) :: Nil
  }

  /**
   * Maps one Items entry of a Subscribe item list. Unlike the read item, ReqType is a non-Option
   * field filled through @!. DeadBand is a Float parsed by FloatFormatter and defaulting to 0f.
   */
  implicit object SubscribeRequestItemDeclaration extends ElementDeclaration[SubscribeRequestItem](opcxmlda *:* "Items") {
    class Buffer {
      var itemPath:Option[String] = None
      var reqType:ExpandedName = _
      var itemName:Option[String] = None
      var clientItemHandle:Option[String] = None
      var deadBand:Float = 0f
      var requestedSamplingRate:Option[Int] = None
      var enableBuffering:Boolean = false
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = SubscribeRequestItem(
      itemPath = buffer.itemPath,
      reqType = buffer.reqType,
      itemName = buffer.itemName,
      clientItemHandle = buffer.clientItemHandle,
      deadBand = buffer.deadBand,
      requestedSamplingRate = buffer.requestedSamplingRate,
      enableBuffering = buffer.enableBuffering)
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @?(stringToExpandedName("ItemPath"))(_.itemPath)(_.itemPath = _)(StringFormatter),
      @!(stringToExpandedName("ReqType"))(_.reqType)(_.reqType = _)(ExpandedName.Formatter),
      @?(stringToExpandedName("ItemName"))(_.itemName)(_.itemName = _)(StringFormatter),
      @?(stringToExpandedName("ClientItemHandle"))(_.clientItemHandle)(_.clientItemHandle = _)(StringFormatter),
      @?(stringToExpandedName("DeadBand"),0f)(_.deadBand)(_.deadBand = _)(FloatFormatter),
      @?(stringToExpandedName("RequestedSamplingRate"))(_.requestedSamplingRate)(_.requestedSamplingRate = _)(IntFormatter),
      @?(stringToExpandedName("EnableBuffering"),false)(_.enableBuffering)(_.enableBuffering = _)(BooleanFormatter))
    override val children: List[ChildDeclaration] = List.empty
  }

  /**
   * List-level versions of the per-item subscribe settings. Here DeadBand is Option[Float]
   * starting as None, whereas each item holds a plain Float starting at 0f.
   */
  implicit object SubscribeItemRequestListDeclaration extends ElementDeclaration[SubscribeItemRequestList](opcxmlda *:* "ItemList") {
    class Buffer {
      val items = new _root_.scala.collection.immutable.VectorBuilder[SubscribeRequestItem]
      var itemPath:Option[String] = None
      var reqType:Option[ExpandedName] = None
      var deadBand:Option[Float] = None
      var requestedSamplingRate:Option[Int] = None
      var enableBuffering:Boolean = false
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = SubscribeItemRequestList(
      items = buffer.items.result(),
      itemPath = buffer.itemPath,
      reqType = buffer.reqType,
      deadBand = buffer.deadBand,
      requestedSamplingRate = buffer.requestedSamplingRate,
      enableBuffering = buffer.enableBuffering)
    /**
     * Items children are read through SubscribeRequestItemDeclaration, chosen by the
     * SubscribeRequestItem element type of the items builder.
     */
    override val attributes: Seq[AttributeDeclaration] = Seq(@?(stringToExpandedName("ItemPath"))(_.itemPath)(_.itemPath = _)(StringFormatter),
      @?(stringToExpandedName("ReqType"))(_.reqType)(_.reqType = _)(ExpandedName.Formatter),
      @?(stringToExpandedName("DeadBand"))(_.deadBand)(_.deadBand = _)(FloatFormatter),
      @?(stringToExpandedName("RequestedSamplingRate"))(_.requestedSamplingRate)(_.requestedSamplingRate = _)(IntFormatter),
      @?(stringToExpandedName("EnableBuffering"),false)(_.enableBuffering)(_.enableBuffering = _)(BooleanFormatter))

    override val children: List[ChildDeclaration] = /-*(_.items)(_.items += _) :: Nil
  }

  /**
   * SubscriptionPingRate defaults to 0. The children are Options, then the ItemList, read with
   * SubscribeItemRequestListDeclaration.
   */
  implicit object SubscribeDeclaration extends ElementDeclaration[Subscribe](opcxmlda *:* "Subscribe") {
    class Buffer {
      var options:Option[RequestOptions] = None
      var itemList:Option[SubscribeItemRequestList] = None
      var returnValuesOnReply:Boolean = false
      var subscriptionPingRate:Int = 0
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = Subscribe(
      options = buffer.options,
      itemList = buffer.itemList,
      returnValuesOnReply = buffer.returnValuesOnReply,
      subscriptionPingRate = buffer.subscriptionPingRate)
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @!(stringToExpandedName("ReturnValuesOnReply"))(_.returnValuesOnReply)(_.returnValuesOnReply = _)(BooleanFormatter),
      @?(stringToExpandedName("SubscriptionPingRate"),0)(_.subscriptionPingRate)(_.subscriptionPingRate = _)(IntFormatter))
    override val children: List[ChildDeclaration] =
      /-?(_.options)(_.options = _) ::
      /-?(_.itemList)(_.itemList = _) ::
      Nil
  }

  /**
   * Wraps one ItemValue, read and written under the element name ItemValue through its own
   * ItemValueFormatting, together with an optional RevisedSamplingRate attribute.
   */
  implicit object SubscribeItemValueDeclaration extends ElementDeclaration[SubscribeItemValue[_]](opcxmlda *:* "Items") {
    class Buffer {
      var itemValue:Option[ItemValue[Any]] = None
      var revisedSamplingRate:Option[Int] = None
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer): SubscribeItemValue[_] = SubscribeItemValue(
      itemValue = buffer.itemValue,
      revisedSamplingRate = buffer.revisedSamplingRate)
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @?(stringToExpandedName("RevisedSamplingRate"))(_.revisedSamplingRate)(_.revisedSamplingRate = _)(IntFormatter))

    /**
     * Built with the name ItemValue rather than Items, since inside this Items element the value
     * has its own child element.
     */
    val ivf = new ItemValueFormatting(opcxmlda *:* "ItemValue")

    override val children: List[ChildDeclaration] = /-?(ivf.name)(_.itemValue)(_.itemValue = _)(ivf) :: Nil
  }

  /**
   * The RItemList of a SubscribeResponse: repeated Items children read through
   * SubscribeItemValueDeclaration, plus a list-level RevisedSamplingRate.
   */
  implicit object SubscribeReplyItemListDeclaration extends ElementDeclaration[SubscribeReplyItemList](opcxmlda *:* "RItemList") {
    class Buffer {
      val items = new _root_.scala.collection.immutable.VectorBuilder[SubscribeItemValue[_]]
      var revisedSamplingRate:Option[Int] = None
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = SubscribeReplyItemList(
      items = buffer.items.result(),
      revisedSamplingRate = buffer.revisedSamplingRate)
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @?(stringToExpandedName("RevisedSamplingRate"))(_.revisedSamplingRate)(_.revisedSamplingRate = _)(IntFormatter))
    override val children: List[ChildDeclaration] = /-*(_.items)(_.items += _) :: Nil
  }

  /**
   * ServerSubHandle is an optional attribute. The children follow the result, item list, errors
   * order of the other responses.
   */
  implicit object SubscribeResponseDeclaration extends ElementDeclaration[SubscribeResponse](opcxmlda *:* "SubscribeResponse") {
    class Buffer {
      var result:Option[ReplyBase] = None
      var rItemList:Option[SubscribeReplyItemList] = None
      val errors = new _root_.scala.collection.immutable.VectorBuilder[OPCError]
      var serverSubHandle:Option[String] = None
    }
    override def newBuffer() = new Buffer
    override def makeValueFromBuffer(buffer: Buffer) = SubscribeResponse(
      result = buffer.result,
      rItemList = buffer.rItemList,
      errors = buffer.errors.result(),
      serverSubHandle = buffer.serverSubHandle)
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @?(stringToExpandedName("ServerSubHandle"))(_.serverSubHandle)(_.serverSubHandle = _)(StringFormatter))

    private[this] implicit val resultDeclaration: ReplyBaseDeclaration = new ReplyBaseDeclaration(opcxmlda *:* "SubscribeResult")

    override val children: List[ChildDeclaration] =
      /-?(_.result)(_.result = _) ::
      /-?(_.rItemList)(_.rItemList = _) ::
      /-*(_.errors)(_.errors += _) :: Nil
  }
  /**
   * Polls one or more subscriptions: an Options child, then one ServerSubHandles text child per
   * handle. HoldTime, WaitTime (default 0) and ReturnAllItems (default false) are attributes.
   */
  implicit object SubscriptionPolledRefreshDeclaration extends ElementDeclaration[SubscriptionPolledRefresh](opcxmlda *:* "SubscriptionPolledRefresh") {
    class Buffer {
      var options:Option[RequestOptions] = None
      val serverSubHandles = new _root_.scala.collection.immutable.VectorBuilder[String]
      var holdTime:Option[DateTime] = None
      var waitTime:Int = 0
      var returnAllItems:Boolean = false
    }
    override def newBuffer() = new Buffer
    override def makeValueFromBuffer(buffer: Buffer) = SubscriptionPolledRefresh(
      options = buffer.options,
      serverSubHandles = buffer.serverSubHandles.result(),
      holdTime = buffer.holdTime,
      waitTime = buffer.waitTime,
      returnAllItems = buffer.returnAllItems)
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @?(stringToExpandedName("HoldTime"))(_.holdTime)(_.holdTime = _),
      @?(stringToExpandedName("WaitTime"),0)(_.waitTime)(_.waitTime = _)(IntFormatter),
      @?(stringToExpandedName("ReturnAllItems"),false)(_.returnAllItems)(_.returnAllItems = _)(BooleanFormatter))
    override val children: List[ChildDeclaration] =
      /-?(_.options)(_.options = _) ::
      text_*(opcxmlda *:* "ServerSubHandles")(_.serverSubHandles)(_.serverSubHandles += _) ::
      Nil
  }
  /**
   * One RItemList per subscription in a polled refresh reply, marked by the SubscriptionHandle
   * attribute and holding Items through its own ItemValueFormatting.
   */
  implicit object SubscribePolledRefreshReplyItemListDeclaration extends ElementDeclaration[SubscribePolledRefreshReplyItemList](opcxmlda *:* "RItemList") {
    class Buffer {
      val items = new _root_.scala.collection.immutable.VectorBuilder[ItemValue[_]]
      /**
       * Starts as null until the SubscriptionHandle attribute is read.
       */
      var subscriptionHandle:String = _
    }
    override def newBuffer() = new Buffer
    override def makeValueFromBuffer(buffer: Buffer) = SubscribePolledRefreshReplyItemList(
      items = buffer.items.result(),
      subscriptionHandle = buffer.subscriptionHandle)

    val ivf = new ItemValueFormatting(opcxmlda *:* "Items")

    override val attributes: Seq[AttributeDeclaration] = Seq(@!(stringToExpandedName("SubscriptionHandle"))(_.subscriptionHandle)(_.subscriptionHandle = _)(StringFormatter))

    override val children: List[ChildDeclaration] =
      /-*(ivf.name)(_.items)(_.items += _)(ivf)::
      Nil
  }
  /**
   * Children come in this order: an optional SubscriptionPolledRefreshResult passed explicitly,
   * InvalidServerSubHandles as repeated text, repeated RItemList entries, then errors.
   * DataBufferOverflow is an @! attribute.
   */
  implicit object SubscriptionPolledRefreshResponseDeclaration extends ElementDeclaration[SubscriptionPolledRefreshResponse](opcxmlda *:* "SubscriptionPolledRefreshResponse") {
    class Buffer {
      var result:Option[ReplyBase] = None
      val invalidServerSubHandles = new _root_.scala.collection.immutable.VectorBuilder[String]
      /**
       * Unlike Read and Write responses, which hold a single optional item list, this reply
       * gathers every RItemList child in order, one per polled subscription.
       */
      val rItemList = new _root_.scala.collection.immutable.VectorBuilder[SubscribePolledRefreshReplyItemList]
      val errors = new _root_.scala.collection.immutable.VectorBuilder[OPCError]
      var dataBufferOverflow:Boolean = false
    }
    override def newBuffer() = new Buffer
    override def makeValueFromBuffer(buffer: Buffer) = SubscriptionPolledRefreshResponse(
      result = buffer.result,
      invalidServerSubHandles = buffer.invalidServerSubHandles.result(),
      rItemList = buffer.rItemList.result(),
      errors = buffer.errors.result(),
      dataBufferOverflow = buffer.dataBufferOverflow)
    override val attributes: Seq[AttributeDeclaration] = Seq(@!(stringToExpandedName("DataBufferOverflow"))(_.dataBufferOverflow)(_.dataBufferOverflow = _)(BooleanFormatter))
    override val children: List[ChildDeclaration] =
      /-?(_.result)(_.result = _)(new ReplyBaseDeclaration(opcxmlda *:* "SubscriptionPolledRefreshResult")) ::
      text_*(opcxmlda *:* "InvalidServerSubHandles")(_.invalidServerSubHandles)(_.invalidServerSubHandles += _) ::
      /-*(_.rItemList)(_.rItemList += _) ::
      /-*(_.errors)(_.errors += _) ::
      Nil
  }

  /**
   * Cancels one subscription, named by the ServerSubHandle attribute; it has no children.
   */
  implicit object SubscriptionCancelDeclaration extends ElementDeclaration[SubscriptionCancel](opcxmlda *:* "SubscriptionCancel") {
    /**
     * Both fields are declared on one line; serverSubHandle starts as null.
     */
    class Buffer {var serverSubHandle:String = _; var clientRequestHandle:Option[String]=None }
    override def newBuffer() = new Buffer
    override def makeValueFromBuffer(buffer: Buffer) = SubscriptionCancel(
      serverSubHandle = buffer.serverSubHandle,
      clientRequestHandle = buffer.clientRequestHandle)
    override val attributes: Seq[AttributeDeclaration] = Seq(
      @!(stringToExpandedName("ServerSubHandle"))(_.serverSubHandle)(_.serverSubHandle = _)(StringFormatter),
      @?(stringToExpandedName("ClientRequestHandle"))(_.clientRequestHandle)(_.clientRequestHandle = _)(StringFormatter))
    override val children: List[ChildDeclaration] = List.empty
  }
  /**
   * The reply to a cancel carries only the optional ClientRequestHandle attribute.
   */
  implicit object SubscriptionCancelResponseDeclaration extends ElementDeclaration[SubscriptionCancelResponse](opcxmlda *:* "SubscriptionCancelResponse") {
    class Buffer { var clientRequestHandle:Option[String]=None }
    override def newBuffer() = new Buffer
    override def makeValueFromBuffer(buffer: Buffer) = SubscriptionCancelResponse(clientRequestHandle = buffer.clientRequestHandle)
    override val attributes: Seq[AttributeDeclaration] = Seq(@?(stringToExpandedName("ClientRequestHandle"))(_.clientRequestHandle)(_.clientRequestHandle = _)(StringFormatter))
    override val children: List[ChildDeclaration] = List.empty
  }

  /**
   * Declares an element whose whole content is one child of type A. On read, the child lands in
   * the Buffer and wrap turns it into B; on write, unwrap takes the A back out of B. For example,
   * SoapBodyDeclaration uses B = Body[A], wrap = Body(_) and unwrap = _.message.
   */
  class JustAWrapper[A:XmlFormatting,B](name:ExpandedName,childName:ExpandedName)(wrap:A => B)(unwrap:B => A) extends ElementDeclaration[B](name) {
    class Buffer {
      /**
       * Holds the default value for A (null for reference types) until the child is read; wrap
       * receives whatever is there.
       */
      var value:A = _
    }
    override def newBuffer() = new Buffer
    def makeValueFromBuffer(buffer: Buffer) = wrap(buffer.value)
    override def attributes: Seq[AttributeDeclaration] = Seq.empty
    /**
     * The child's formatting comes from the XmlFormatting context bound on A.
     */
    override val children: List[ChildDeclaration] = {/-!(childName)(unwrap)(_.value = _)} :: Nil
  }

  /**
   * Reuses JustAWrapper for the Header element but overrides children with an empty list, so no
   * message child is declared inside Header.
   */
  class SoapHeaderDeclaration[A <: Message:XmlFormatting](name:ExpandedName) extends JustAWrapper[A,Header[A]](soapEnvelope *:* "Header",name)(Header(_))(_.message) {
    override val children: List[ChildDeclaration] = List.empty
  }

  /**
   * The Body element, with the message as its single child under the given name.
   */
  class SoapBodyDeclaration[A <: Message:XmlFormatting](name:ExpandedName) extends JustAWrapper[A,Body[A]](soapEnvelope *:* "Body",name)(Body(_))(_.message)

  /**
   * Envelope with an optional Header and a Body, both in the SOAP envelope namespace. The implicit
   * formattings must come before the header and body vals, and those before children, because all
   * are vals initialised in order.
   */
  class SoapEnvelopeDeclaration[A <: Message:XmlFormatting](name:ExpandedName) extends ElementDeclaration[Soap[A]](soapEnvelope *:* "Envelope") {
    class Buffer {
      var header:Option[Header[A]] = None
      var body:Body[A] = _
    }
    /**
     * Each formatting wraps its own Header or Body declaration built with the message name. They
     * are implicit so the /-? and /-! calls below find them by type.
     */
    implicit val headerFormatting:GenericXmlFormatting[Header[A]] = new GenericXmlFormatting[Header[A]]()(new SoapHeaderDeclaration[A](name))
    implicit val bodyFormatting:GenericXmlFormatting[Body[A]] = new GenericXmlFormatting[Body[A]]()(new SoapBodyDeclaration[A](name))
    val header = /-?(soapEnvelope *:* "Header")(_.header: Option[Header[A]])((b:Buffer,v:Option[Header[A]]) => b.header = v)
    val body = /-!(soapEnvelope *:* "Body")(_.body: Body[A])((b:Buffer,v:Body[A] )=>b.body = v)
    override val children: List[ChildDeclaration] = header :: body :: Nil
    override def attributes: Seq[AttributeDeclaration] = Seq.empty
    override def newBuffer() = new Buffer
    /**
     * Builds the Soap value from the body only.
     */
    override def makeValueFromBuffer(buffer: Buffer) = Soap(body = buffer.body)
  }

  /**
   * Offers two ways to build an envelope declaration. The first takes the message's
   * ElementDeclaration implicitly and reuses its name: SoapEnvelopeDeclaration[Read] picks
   * ReadDeclaration, so the body expects a Read element in the OPC namespace. The second takes an
   * explicit name and an XmlFormatting already in scope.
   */
  object SoapEnvelopeDeclaration {
    def apply[A <: Message](implicit elementDeclaration:ElementDeclaration[A]) = {
      // Derives the XmlFormatting that the header and body declarations need as their context
      // bound from the declaration itself.
      implicit val formatting = XmlFormatting[A](elementDeclaration)
      new SoapEnvelopeDeclaration[A](elementDeclaration.name)
    }
    def apply[A <: Message:XmlFormatting](name:ExpandedName) = {
      new SoapEnvelopeDeclaration[A](name)
    }
  }
}
