/*
 * Immutable case classes that form a tree describing an information model. The root ModelElement
 * holds contexts of variables, symbol-list definitions, optional update-rate settings, model
 * metadata with its history, and optional device settings. The types are plain data, so there is
 * no shared state or call order. The one computed value is a name-to-rate lookup on
 * UpdateRateInfoElement.
 */
package com.renvaro.controller.common.informationmodel.internalmodel

object Elements {

  /**
   * Only modelInfo is always present; updateRateInfo and deviceInfo may be None, and contexts or
   * definitions may be empty sequences.
   */
  case class ModelElement(contexts: Seq[ContextElement],
                          definitions: Seq[DefinitionsElement],
                          updateRateInfo: Option[UpdateRateInfoElement],
                          modelInfo: ModelInfoElement,
                          deviceInfo : Option[DeviceInfoElement])

  /**
   * Here name and description are required Strings while the id, version, dates and author are
   * optional, unlike ModelHistoryElement where every field is required.
   */
  case class ModelInfoElement(modelHistories: Seq[ModelHistoryElement],
                              name: String,
                              idOpt : Option[String],
                              description: String,
                              version: Option[String],
                              created: Option[String],
                              modified: Option[String],
                              author: Option[String])

  case class ModelHistoryElement(author: String,
                                 version: String,
                                 description: String,
                                 modified: String)

  /**
   * Every field is optional except interTransactionDelayTime, a plain Int that is always present.
   */
  case class DeviceInfoElement(id: Option[String],
                               swVersion: Option[String],
                               hwVersion: Option[String],
                               description : Option[String],
                               networkAddress : Option[String],
                               protocol : Option[String],
                               protocolSettings : Option[String],
                               protocolModbusFunctions : Option[String],
                               interTransactionDelayTime :Int)

  case class UpdateRateInfoElement(updateRateElements: Seq[UpdateRateElement],
                                   defaultMinUpdateRate: String,
                                   defaultMaxUpdateRate: String) {
    /**
     * This map is built once, when the instance is constructed, from updateRateElements. If names
     * repeat, toMap keeps the later entry: ("fast", 0.1f) followed by ("fast", 1.0f) gives
     * Map("fast" -> 1.0f). An unknown name finds nothing, and the String defaults are not added to
     * the map.
     */
    val updateRates = updateRateElements.map(e => e.name -> e.rate).toMap
  }

  case class UpdateRateElement(name: String,
                               rate: Float,
                               description : String)

  case class DefinitionsElement(symbolLists: Seq[SymbolListElement])

  case class SymbolListElement(symbols: Seq[SymbolElement],
                               name : String,
                               description : String)

  case class SymbolElement(name: String,
                           description : Option[String])

  case class ContextElement(variables: Seq[VariableElement],
                            name : String,
                            description : String,
                            tag : Option[String])

  /**
   * The update rates here are Strings, like the defaults in UpdateRateInfoElement, while
   * UpdateRateElement stores its rate as a Float.
   */
  case class VariableElement(name: String,
                             description: String,
                             vType: String,
                             index : Int,
                             persistency: String,
                             validation: Option[String],
                             accessRights: String,
                             implementationState : String,
                             symbolList: Option[String],
                             engineeringUnits : Option[String],
                             minimumValue : Option[String],
                             maximumValue : Option[String],
                             defaultValue : Option[String],
                             uiValueFormat : Option[String],
                             uiFractionalDigits : Option[Int],
                             minUpdateRate : Option[String],
                             maxUpdateRate : Option[String])
}
