/*
 * Maps each symptom code XML element to its immutable element class. Each declaration names its
 * element in the system symptom codes namespace, starts a fresh mutable Buffer for each element,
 * fills it through attribute setters and child callbacks, and builds the value with
 * makeValueFromBuffer. The getter halves of the same entries read values back from a finished
 * element. Parents find their children by type through these implicit declarations: a device
 * family nests history, device and component type elements, devices nest components, component
 * types nest messages, and a message holds at most one parameter and one notification.
 */
package com.renvaro.controller.common.informationmodel.internalmodel.events

import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.common.informationmodel.internalmodel.XMLNamespaces
import scala.collection.immutable.VectorBuilder
import com.renvaro.controller.utils.unsigned.{UShort, UInt}
import org.xmlpull.v1.XmlPullParserException
import com.renvaro.controller.utils.xml.ElementDeclaration
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel

/**
 * defines the xml declarations for all fields of the [[SymptomCodeElements]]
 */
object SymptomCodesXmlDeclarations {
  import SymptomCodeElements._

  /**
   * All names sit in one namespace, and the component name below is used by two declarations.
   */
  private[this] val deviceFamilyElementName = XMLNamespaces.systemSymptomCodes *:* "devicefamily"
  private[this] val deviceElementName = XMLNamespaces.systemSymptomCodes *:* "device"
  private[this] val historyElementName = XMLNamespaces.systemSymptomCodes *:* "history"
  private[this] val messageElementName = XMLNamespaces.systemSymptomCodes *:* "message"
  private[this] val parameterElementName = XMLNamespaces.systemSymptomCodes *:* "parameter"
  private[this] val notificationElementName = XMLNamespaces.systemSymptomCodes *:* "notification"
  private[this] val componentElementName = XMLNamespaces.systemSymptomCodes *:* "component"

  /**
   * Declares a component inside a device, with required id and context and an optional prefix.
   * ComponentTypeDeclaration uses the same element name, so the child type a parent lists decides
   * which one applies; a device lists ComponentElement.
   */
  implicit object ComponentDeclaration extends ElementDeclaration[ComponentElement](componentElementName) {

    class Buffer {
      var id: String = _
      var context: UInt = _
      var prefix: Option[String] = None
    }

    def newBuffer() = new Buffer
    /**
     * Option(...).flatten turns a null prefix into None, so the element never carries a null
     * Option.
     */
    def makeValueFromBuffer(buffer: Buffer) = ComponentElement(buffer.id, buffer.context, Option(buffer.prefix).flatten)

    val attributes = @!("id")(_.id)(_.id = _) ::
      @!("context")(_.context)(_.context = _) ::
      @?("prefix")(_.prefix)(_.prefix = _) :: Nil
    val children: List[Nothing] = Nil
  }

  implicit object DeviceDeclaration extends ElementDeclaration[DeviceElement](deviceElementName) {

    class Buffer {
      /**
       * Collects component children in document order, and result() is taken once when the element
       * is built.
       */
      val components = new VectorBuilder[ComponentElement]
      var id: String = _
      var statisticId: Long = _ // scalastyle:ignore var.field
      var description: String = _
    }

    def newBuffer() = new Buffer

    def makeValueFromBuffer(buffer: Buffer) = DeviceElement(buffer.components.result(), buffer.id, buffer.statisticId, buffer.description)

    /**
     * The XML attribute is statistic_id, while the field is statisticId.
     */
    val attributes = @!("id")(_.id)(_.id = _) ::
      @!("statistic_id")(_.statisticId)(_.statisticId = _) ::
      @!("description")(_.description)(_.description = _) :: Nil
    /**
     * Each component child is appended to the builder, so a device with no components gets an
     * empty vector.
     */
    val children = /-*((device: DeviceElement) => device.componentElements)({(buffer: Buffer, c: ComponentElement) => buffer.components += c}) :: Nil
  }

  implicit object HistoryDeclaration extends ElementDeclaration[HistoryElement](historyElementName) {

    class Buffer {
      var version: String = _
      var modified: String = _
      var author: String = _
      var description: String = _
    }

    def newBuffer() = new Buffer

    /**
     * All four attributes are required, and modified is kept as the raw attribute string.
     */
    def makeValueFromBuffer(buffer: Buffer) =
      HistoryElement(buffer.version, buffer.modified, buffer.author, buffer.description)

    val attributes = @!("version")(_.version)(_.version = _) ::
      @!("modified")(_.modified)(_.modified = _) ::
      @!("author")(_.author)(_.author = _) ::
      @!("description")(_.description)(_.description = _) :: Nil
    val children: List[Nothing] = Nil
  }

  implicit object ParameterDeclaration extends ElementDeclaration[ParameterElement](parameterElementName) {

    class Buffer {
      var name: String = _
      var parameterType: String = _
      var engineeringUnit: Option[String] = None
      var fractionalDigits: Option[UShort] = None
    }

    def newBuffer() = new Buffer

    def makeValueFromBuffer(buffer: Buffer) =
      ParameterElement(buffer.name, buffer.parameterType, buffer.engineeringUnit, buffer.fractionalDigits)

    /**
     * The XML attribute type fills parameterType. The two optional attributes stay None when they
     * are absent.
     */
    val attributes = @!("name")(_.name)(_.name = _) ::
      @!("type")(_.parameterType)(_.parameterType = _) ::
      @?("engineeringUnit")(_.engineeringUnit)(_.engineeringUnit = _) ::
      @?("fractionalDigits")(_.fractionalDigits)(_.fractionalDigits = _) :: Nil
    val children: List[Nothing] = Nil
  }

  implicit object NotificationDeclaration extends ElementDeclaration[NotificationElement](notificationElementName) {
    import NotificationChannel.Type._

    /**
     * Converts the comma-separated channels attribute to and from a sequence of channel symbols.
     */
    implicit case object ChannelsFormatter extends Formatter[Seq[NotificationChannel.Type.Symbol]] {
      def toString(a: Seq[NotificationChannel.Type.Symbol]): String = a.mkString(",")
      def fromString(string: String): Option[Seq[NotificationChannel.Type.Symbol]] = {
        // Splits on commas and trims each piece, so "audible, visual" yields Seq(Audible, Visual).
        // Matching is case-sensitive. Any other piece, including an empty one from
        // "audible,,visual" or an empty value, throws XmlPullParserException.
        val channels = string.split(",").map(_.trim()).map{ (channelString: String) =>
          channelString match {
            case "audible" => Audible
            case "visual" => Visual
            case illegalType => throw new XmlPullParserException(s"Illegal notification channel: $illegalType")
          }
        }
        // Always Some, because bad input is reported only by the exception above.
        Some(channels)
      }
    }

    class Buffer {
      /**
       * Stays null until the channels attribute setter runs.
       */
      var channels: Seq[NotificationChannel.Type.Symbol] = _
    }

    def newBuffer() = new Buffer

    def makeValueFromBuffer(buffer: Buffer) = NotificationElement(buffer.channels)

    /**
     * The required channels attribute goes through ChannelsFormatter, the implicit
     * channel-sequence Formatter in scope here.
     */
    val attributes = @!("channels")(_.channels)(_.channels = _) :: Nil
    val children: List[AbstractChildDeclaration[_]] = Nil
  }

  implicit object MessageDeclaration extends ElementDeclaration[MessageElement](messageElementName) {

    class Buffer {
      var id: UInt = _
      var code: UInt = _
      var description: String = _
      /**
       * Both Options start as None, so a message without that child keeps None.
       */
      var parameter: Option[ParameterElement] = None
      var notificationOpt: Option[NotificationElement] = None
    }

    def newBuffer() = new Buffer

    def makeValueFromBuffer(buffer: Buffer) =
      MessageElement(buffer.id, buffer.code, buffer.description, buffer.parameter, buffer.notificationOpt)

    val attributes = @!("id")(_.id)(_.id = _) ::
      @!("code")(_.code)(_.code = _) ::
      @!("description")(_.description)(_.description = _) :: Nil
    /**
     * Each optional child passes its Option to the setter, which replaces the buffer field with
     * it.
     */
    val children = /-?((message: MessageElement) => message.parameterElement)({(buffer: Buffer, v: Option[ParameterElement]) => buffer.parameter = v }) ::
      /-?((message: MessageElement) => message.notificationOpt)({(buffer: Buffer, v: Option[NotificationElement]) => buffer.notificationOpt = v }) :: Nil
  }

  /**
   * Uses the same component element name as ComponentDeclaration, but reads id, description and
   * repeated message children. It applies where a device family lists ComponentTypeElement
   * children.
   */
  implicit object ComponentTypeDeclaration extends ElementDeclaration[ComponentTypeElement](componentElementName) {
    class Buffer {
      val messages = new VectorBuilder[MessageElement]
      var id: String = _
      var description: String = _
    }

    def newBuffer() = new Buffer

    def makeValueFromBuffer(buffer: Buffer) = ComponentTypeElement(buffer.id, buffer.description, buffer.messages.result())

    val attributes = @!("id")(_.id)(_.id = _) ::
      @!("description")(_.description)(_.description = _) :: Nil
    val children = /-*((componentType: ComponentTypeElement) => componentType.messageElements)({ (buffer: Buffer, m: MessageElement) => buffer.messages += m }) :: Nil
  }

  implicit object DeviceFamilyDeclaration extends ElementDeclaration[DeviceFamilyElement](deviceFamilyElementName) {
    class Buffer {
      var name : String = _
      var description : String = _
      val history = new VectorBuilder[HistoryElement]
      val devices = new VectorBuilder[DeviceElement]
      /**
       * Holds the component type children, the elements that group a family's messages.
       */
      val componentMessages = new VectorBuilder[ComponentTypeElement]
    }

    def newBuffer() = new Buffer

    def makeValueFromBuffer(buffer: Buffer) =
      // Each builder's result() keeps its children in the order they appeared.
      DeviceFamilyElement(buffer.name, buffer.description, buffer.history.result(), buffer.devices.result(), buffer.componentMessages.result())

    val attributes = @!("name")(_.name)(_.name = _) ::
      @!("description")(_.description)(_.description = _) :: Nil
    /**
     * Each of the three repeated child kinds appends to its own builder, so interleaved history,
     * device and component elements stay sorted by kind.
     */
    val children = /-*((family: DeviceFamilyElement) => family.historyElements)({(buffer: Buffer, h: HistoryElement) => buffer.history += h }) ::
      /-*((family: DeviceFamilyElement) => family.devices)({(buffer: Buffer, d: DeviceElement) => buffer.devices += d }) ::
      /-*((family: DeviceFamilyElement) => family.componentTypeElements)({ (buffer: Buffer, c: ComponentTypeElement) => buffer.componentMessages += c }) :: Nil
  }
}
