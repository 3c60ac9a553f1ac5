/*
 * Maps each element of the internal information model XML (model, model info, device info, update
 * rates, symbol definitions, contexts, variables and model history) to an immutable element value.
 * Each implicit declaration pairs a qualified element name with a mutable Buffer, a list of
 * attribute declarations and a list of child declarations. Attributes use @! for plain fields and
 * @? for Option fields. Children use /-! for a single value, /-? for an Option and /-* for values
 * appended to a VectorBuilder. Getter lambdas read a Buffer field, setter lambdas write one, and
 * makeValueFromBuffer copies the filled Buffer into the element case class.
 */
package com.renvaro.controller.common.informationmodel.internalmodel

import com.renvaro.controller.utils.formatter.Formatter
import scala.collection.immutable
import com.renvaro.controller.utils.xml.{ElementDeclaration, ExpandedName}

object XMLDeclarations {
  import Formatter._
  import XMLNamespaces._
  import Elements._

  /**
   * Every name below pairs the internalInformationModel namespace with a lowercase local name
   * through *:*, and each declaration passes exactly one of them to ElementDeclaration.
   */
  val ModelElementName: ExpandedName = internalInformationModel *:* "model"
  val ModelInfoElementName: ExpandedName = internalInformationModel *:* "modelinfo"
  val DeviceInfoElementName: ExpandedName = internalInformationModel *:* "deviceinfo"
  val UpdateRateInfoElementName: ExpandedName = internalInformationModel *:* "updaterateinfo"
  val UpdateRateElementName: ExpandedName = internalInformationModel *:* "updaterate"
  val DefinitionsElementName: ExpandedName = internalInformationModel *:* "definitions"
  val SymbolListElementName: ExpandedName = internalInformationModel *:* "symbollist"
  val SymbolElementName: ExpandedName = internalInformationModel *:* "symbol"
  val ContextElementName: ExpandedName = internalInformationModel *:* "context"
  val VariableElementName: ExpandedName = internalInformationModel *:* "variable"
  val ModelHistoryName: ExpandedName = internalInformationModel *:* "modelhistory"

  /**
   * A leaf element with attributes only. Being implicit, it is found wherever an
   * ElementDeclaration[VariableElement] is required.
   */
  implicit object VariableDeclaration extends ElementDeclaration[VariableElement](VariableElementName) {
    /**
     * A mutable scratch record created by newBuffer. Fields marked required start unset (null for
     * String, 0 for Int) and keep that default if never assigned, while optional fields start as
     * None.
     */
    class Buffer {
      var name: String = _ // required
      var description: String = _ // required
      var vType: String = _ // required
      /**
       * Holds an Int, so the "index" attribute declared with @! feeds an Int setter rather than a
       * String one.
       */
      var index: Int = _ // required
      var persistency: String = _ // required
      var validation: Option[String] = None
      var implementationState: String = _ // required
      var accessRights: String = _ // required
      var symbolList: Option[String] = None
      var engineeringUnits: Option[String] = None
      var minimumValue: Option[String] = None
      var maximumValue: Option[String] = None
      var defaultValue: Option[String] = None
      var uiValueFormat: Option[String] = None
      var uiFractionalDigits: Option[Int] = None
      var minUpdateRate: Option[String] = None
      var maxUpdateRate: Option[String] = None
    }

    /**
     * Returns a fresh Buffer on each call, so values from one element never carry into the next.
     */
    def newBuffer() = new Buffer

    /**
     * Copies every Buffer field by name into VariableElement without checks, so a required field
     * that was never set reaches the element as null or 0.
     */
    def makeValueFromBuffer(buffer: Buffer) = {
      VariableElement(
        name = buffer.name, description = buffer.description, vType = buffer.vType, index = buffer.index,
        persistency = buffer.persistency, validation = buffer.validation, implementationState = buffer.implementationState,
        accessRights = buffer.accessRights, symbolList = buffer.symbolList, engineeringUnits = buffer.engineeringUnits,
        minimumValue = buffer.minimumValue, maximumValue = buffer.maximumValue, defaultValue = buffer.defaultValue,
        uiValueFormat = buffer.uiValueFormat, uiFractionalDigits = buffer.uiFractionalDigits,
        minUpdateRate = buffer.minUpdateRate, maxUpdateRate = buffer.maxUpdateRate)
    }

    /**
     * Attribute names do not all match field names. "type" feeds vType because type is a Scala
     * keyword. The update-rate attributes are spelled "minUpdaterate" and "maxUpdaterate" with a
     * lowercase r, so renaming either side breaks the mapping.
     */
    val attributes: List[AbstractAttributeDeclaration[_]] = List(
      @!("name")(_.name)(_.name = _),
      @!("description")(_.description)(_.description = _),
      @!("type")(_.vType)(_.vType = _),
      @!("index")(_.index)(_.index = _),
      @!("persistency")(_.persistency)(_.persistency = _),
      @?("validation")(_.validation)(_.validation = _),
      @!("accessRights")(_.accessRights)(_.accessRights = _),
      @!("implementationState")(_.implementationState)(_.implementationState = _),
      @?("symbolList")(_.symbolList)(_.symbolList = _),
      @?("engineeringUnits")(_.engineeringUnits)(_.engineeringUnits = _),
      @?("minimumValue")(_.minimumValue)(_.minimumValue = _),
      @?("maximumValue")(_.maximumValue)(_.maximumValue = _),
      @?("defaultValue")(_.defaultValue)(_.defaultValue = _),
      @?("uiValueFormat")(_.uiValueFormat)(_.uiValueFormat = _),
      @?("uiFractionalDigits")(_.uiFractionalDigits)(_.uiFractionalDigits = _),
      @?("minUpdaterate")(_.minUpdateRate)(_.minUpdateRate = _),
      @?("maxUpdaterate")(_.maxUpdateRate)(_.maxUpdateRate = _)
    )

    /**
     * Nil typed as List[Nothing] fits any expected child list type and marks variable as a leaf.
     */
    val children: List[Nothing] = Nil
  }

  /**
   * A context groups variables under a required name and description and an optional tag.
   */
  implicit object ContextDeclaration extends ElementDeclaration[ContextElement](ContextElementName) {
    class Buffer {
      /**
       * VectorBuilder keeps variables in the order they are added, so ContextElement.variables
       * follows that order. With no variables the result is an empty Vector.
       */
      val variables = new immutable.VectorBuilder[VariableElement]
      var name: String = _
      var description: String = _
      var tag: Option[String] = None
    }

    def newBuffer() = new Buffer

    def makeValueFromBuffer(buffer: Buffer) =
      ContextElement(variables = buffer.variables.result,
                     name = buffer.name, description = buffer.description, tag = buffer.tag)

    val attributes = List (
      @!("name")(_.name)(_.name = _),
      @!("description")(_.description)(_.description = _),
      @?("tag")(_.tag)(_.tag = _)
    )
    /**
     * The /-* setter appends each VariableElement to the builder. For example, appending v1, v2
     * and v3 yields Vector(v1, v2, v3).
     */
    val children =  /-* (_.variables)(_.variables += _) :: Nil
  }

  /**
   * An update-rate leaf whose name, rate and description are all declared with @!.
   */
  implicit object UpdateRateDeclaration extends ElementDeclaration[UpdateRateElement](UpdateRateElementName) {
    class Buffer {
      var name: String = _
      /**
       * A Float field, so the "rate" attribute reaches a Float setter. If it is never set it stays
       * 0.0.
       */
      var rate: Float = _
      var description: String = _
    }

    def newBuffer() = new Buffer

    /**
     * Here children and attributes are defs, so a new list is built on each access; the contents
     * are identical every time.
     */
    def children: List[ChildDeclaration] = Nil

    def attributes: Seq[AttributeDeclaration] = List(
      @!("name")(_.name)(_.name = _),
      @!("rate")(_.rate)(_.rate = _),
      @!("description")(_.description)(_.description = _)
    )

    /**
     * Arguments are passed by position, so their order must follow UpdateRateElement's parameters:
     * name, rate, description.
     */
    def makeValueFromBuffer(buffer: Buffer) = UpdateRateElement(buffer.name, buffer.rate, buffer.description)
  }

  /**
   * Collects update-rate entries plus the two default bounds, which are required and kept as
   * strings.
   */
  implicit object UpdateRateInfoDeclaration extends ElementDeclaration[UpdateRateInfoElement](UpdateRateInfoElementName) {
    class Buffer {
      val updateRateElements = new immutable.VectorBuilder[UpdateRateElement]
      var defaultMinUpdateRate: String = _
      var defaultMaxUpdateRate: String = _
    }

    def newBuffer() = new Buffer

    /**
     * Each UpdateRateElement is appended to updateRateElements, and result in makeValueFromBuffer
     * yields them in append order.
     */
    def children: List[ChildDeclaration] = /-*(_.updateRateElements)(_.updateRateElements += _) :: Nil

    def attributes: Seq[AttributeDeclaration] = List(
      @!("defaultMinUpdaterate")(_.defaultMinUpdateRate)(_.defaultMinUpdateRate = _),
      @!("defaultMaxUpdaterate")(_.defaultMaxUpdateRate)(_.defaultMaxUpdateRate = _)
    )

    def makeValueFromBuffer(buffer: Buffer) =
      UpdateRateInfoElement(buffer.updateRateElements.result, buffer.defaultMinUpdateRate, buffer.defaultMaxUpdateRate)
  }

  /**
   * A symbol leaf with a required name and an optional description.
   */
  implicit object SymbolDeclaration extends ElementDeclaration[SymbolElement](SymbolElementName) {
    class Buffer {
      var name: String = _
      var description: Option[String] = None
    }

    def newBuffer() = new Buffer

    /**
     * Built by position: the name first, then the description, which is None when the attribute
     * was never set.
     */
    def makeValueFromBuffer(buffer: Buffer) =
      SymbolElement(buffer.name, buffer.description)

    val attributes = List(
      @!("name")(_.name)(_.name = _),
      @?("description")(_.description)(_.description = _)
    )

    val children: List[Nothing] = Nil
  }

  /**
   * A symbol list groups symbols under a required name and description.
   */
  implicit object SymbolListDeclaration extends ElementDeclaration[SymbolListElement](SymbolListElementName) {
    class Buffer {
      val symbols = new immutable.VectorBuilder[SymbolElement]
      var name: String = _
      var description: String = _
    }

    def newBuffer() = new Buffer

    def makeValueFromBuffer(buffer: Buffer) =
      SymbolListElement(buffer.symbols.result, buffer.name, buffer.description)

    val attributes = List(
      @!("name")(_.name)(_.name = _),
      @!("description")(_.description)(_.description = _)
    )
    /**
     * Each SymbolElement is appended to symbols and comes out in that order.
     */
    val children =  /-* (_.symbols)(_.symbols += _) :: Nil
  }

  /**
   * Definitions declares no attributes and holds only repeated symbol lists.
   */
  implicit object DefinitionsDeclaration extends ElementDeclaration[DefinitionsElement](DefinitionsElementName) {
    class Buffer {
      val symbolLists = new immutable.VectorBuilder[SymbolListElement]
      var name: String = _
      var description: String = _
    }

    def newBuffer() = new Buffer

    /**
     * Builds the element from the collected symbol lists alone, in append order.
     */
    def makeValueFromBuffer(buffer: Buffer) = DefinitionsElement(buffer.symbolLists.result)

    val attributes: List[Nothing] = Nil
    val children =  /-* (_.symbolLists)(_.symbolLists += _) :: Nil
  }

  /**
   * Device info keeps every attribute optional except interTransactionDelayTime.
   */
  implicit object DeviceInfoDeclaration extends ElementDeclaration[DeviceInfoElement](DeviceInfoElementName) {
    class Buffer {
      var id: Option[String] = None
      var swVersion: Option[String] = None
      var hwVersion: Option[String] = None
      var description: Option[String] = None
      var networkAddress: Option[String] = None
      var protocol: Option[String] = None
      var protocolSettings: Option[String] = None
      var protocolModbusFunctions: Option[String] = None
      /**
       * An Int that defaults to 0. It is the only attribute here declared with @!.
       */
      var interTransactionDelayTime: Int = _
    }

    def newBuffer() = new Buffer

    /**
     * Nine arguments are passed by position, so their order must match DeviceInfoElement's
     * constructor.
     */
    def makeValueFromBuffer(buffer: Buffer) =
      DeviceInfoElement(buffer.id, buffer.swVersion, buffer.hwVersion, buffer.description,
                        buffer.networkAddress,
                        buffer.protocol,
                        buffer.protocolSettings,
                        buffer.protocolModbusFunctions,
                        buffer.interTransactionDelayTime )

    val attributes: List[AbstractAttributeDeclaration[_]] = List (
      @?("id")(_.id)(_.id = _),
      @?("swVersion")(_.swVersion)(_.swVersion = _),
      @?("hwVersion")(_.hwVersion)(_.hwVersion = _),
      @?("description")(_.description)(_.description = _),
      @?("networkAddress")(_.networkAddress)(_.networkAddress = _),
      @?("protocol")(_.protocol)(_.protocol = _),
      @?("protocolSettings")(_.protocolSettings)(_.protocolSettings = _),
      @?("protocolModbusFunctions")(_.protocolModbusFunctions)(_.protocolModbusFunctions = _),
      @!("interTransactionDelayTime")(_.interTransactionDelayTime)(_.interTransactionDelayTime = _)
    )
    val children: List[Nothing] = Nil
  }

  /**
   * A history entry with author, version, description and modified, all declared with @! and held
   * as Strings.
   */
  implicit object ModelHistoryDeclaration extends ElementDeclaration[ModelHistoryElement](ModelHistoryName) {
    class Buffer {
      var author: String = _
      var version: String = _
      var description: String = _
      var modified: String = _
    }

    def newBuffer() = new Buffer

    /**
     * Built by position in the order author, version, description, modified.
     */
    def makeValueFromBuffer(buffer: Buffer): ModelHistoryElement =
      ModelHistoryElement(buffer.author, buffer.version, buffer.description, buffer.modified)

    val attributes = List(
      @!("author")(_.author)(_.author = _),
      @!("version")(_.version)(_.version = _),
      @!("description")(_.description)(_.description = _),
      @!("modified")(_.modified)(_.modified = _)
    )
    val children: List[Nothing] = Nil
  }

  /**
   * Model info has a required name and description, optional id, version, created, modified and
   * author, and repeated history entries.
   */
  implicit object ModelInfoDeclaration extends ElementDeclaration[ModelInfoElement](ModelInfoElementName) {
    class Buffer {
      val modelHistories = new immutable.VectorBuilder[ModelHistoryElement]
      var name: String = _
      /**
       * Fed by the "id" attribute, so the field name differs from the XML name.
       */
      var idOpt: Option[String] = None
      var description: String = _
      var version: Option[String] = None
      var created: Option[String] = None
      var modified: Option[String] = None
      var author: Option[String] = None
    }

    def newBuffer() = new Buffer

    /**
     * modelHistories.result() yields the entries in append order and is passed ahead of the scalar
     * fields.
     */
    def makeValueFromBuffer(buffer: Buffer): ModelInfoElement =
      ModelInfoElement(buffer.modelHistories.result(), buffer.name, buffer.idOpt, buffer.description,
        buffer.version, buffer.created, buffer.modified, buffer.author)

    val attributes: List[AbstractAttributeDeclaration[String]] = List(
      @!("name")(_.name)(_.name = _),
      @?("id")(_.idOpt)(_.idOpt = _),
      @!("description")(_.description)(_.description = _),
      @?("version")(_.version)(_.version = _),
      @?("created")(_.created)(_.created = _),
      @?("modified")(_.modified)(_.modified = _),
      @?("author")(_.author)(_.author = _)
    )
    val children =  /-* (_.modelHistories)(_.modelHistories += _) :: Nil
  }

  /**
   * The root element, with one model info, optional device and update-rate info, any number of
   * definitions and contexts, and no attributes.
   */
  implicit object ModelDeclaration extends ElementDeclaration[ModelElement](ModelElementName) {
    class Buffer {
      val contextes = new immutable.VectorBuilder[ContextElement]
      val definitions = new immutable.VectorBuilder[DefinitionsElement]
      /**
       * Stays None unless the /-? child setter stores a Some, so a model without updaterateinfo
       * keeps None.
       */
      var updateRateInfo: Option[UpdateRateInfoElement] = None
      /**
       * A single child set through /-!. It starts as null, so makeValueFromBuffer passes null if
       * it was never set.
       */
      var modelInfo: ModelInfoElement = _
      var deviceInfo: Option[DeviceInfoElement] = None
    }

    def newBuffer() = new Buffer

    def makeValueFromBuffer(buffer: Buffer) = {
      ModelElement(
        buffer.contextes.result,
        buffer.definitions.result,
        buffer.updateRateInfo,
        buffer.modelInfo,
        buffer.deviceInfo)
    }

    val attributes: List[Nothing] = Nil
    /**
     * Single and optional children are assigned by their setters, so if a setter ran twice the
     * later value would replace the earlier one. Definitions and contexts are appended to builders
     * instead.
     */
    val children: List[AbstractChildDeclaration[_]] =
      /-! (_.modelInfo)(_.modelInfo = _) ::
        /-? (_.deviceInfo)(_.deviceInfo = _) ::
        /-? (_.updateRateInfo)(_.updateRateInfo = _) ::
        /-* (_.definitions)(_.definitions += _) ::
        /-* (_.contexts)(_.contextes += _) :: Nil
  }

}
