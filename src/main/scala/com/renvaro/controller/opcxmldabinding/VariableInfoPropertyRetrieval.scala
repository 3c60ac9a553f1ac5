/*
 * Answers OPC XML-DA item property requests for one variable by turning its description, metadata
 * and current value into typed XML values. The class adds variable-specific properties to the set
 * its parent supports, and `value` resolves each requested name. Any name it does not handle falls
 * back to the parent. Access rights depend on both the metadata and the `pathWritable` flag given
 * at construction. Range, delta and enumeration properties are produced only when the metadata
 * carries the parts they need.
 */
package com.renvaro.controller.opcxmldabinding

import com.renvaro.controller.common.informationmodel.messages.VariableInfo
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{HistoryKind => HistoryKindSymbols}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.constraint.Void
import com.renvaro.controller.utils.xml.ExpandedName
import com.renvaro.controller.utils.xml.format.TypedValue
import com.renvaro.opcxmlda.OpcXmlDaNamespaces
import com.renvaro.opcxmlda.messages.ItemProperty._
import com.renvaro.opcxmlda.messages.OpcXMLDAXmlSchemaTypeExtension._
import com.renvaro.opcxmlda.messages.{ItemPropertyRetrievalOptions, OpcXMLDAXmlSchemaTypeExtension}

/**
 * Mapping detail for a variable info to the ItemProperties of this variable info.
 */
final class VariableInfoPropertyRetrieval(path: Path, item: VariableInfo[_],
                                          options: ItemPropertyRetrievalOptions,
                                          pathWritable: Boolean = true)
  extends ItemInfoPropertyRetrieval(path, item, options) {

  /**
   * The parent's entries are kept and these are added. Each added name is resolved in `value`
   * below; a range-based or delta name whose metadata lacks the needed part falls through to the
   * parent's `value`.
   */
  override val supportedProperties = super.supportedProperties ++ Map(
    AccessRights,
    Delta,
    DataType,
    EuType,
    EuInfo,
    EngineeringUnits,
    FractionalDigits,
    Timestamp,
    HighEU,
    ItemValue,
    LowEU,
    HighIR,
    LowIR,
    History,
    HistoryKind
  )

  /**
   * Lists the name of every symbol in the list as a string array, in the order the list gives
   * them.
   */
  private[this] def symbols(vt: SymbolListValueType[_]) =
    TypedValue[Seq[String]](vt.list.all.map {
      _.name
    })(ArrayOfStringSchemaType)

  /**
   * A variable with a `Void` constraint and `RejectionPolicy` validation is reported readable even
   * if its metadata says writeable. Otherwise it is `readWritable` only when both the metadata and
   * this path allow writing. For example, writeable metadata with `pathWritable` false gives
   * `readable`.
   */
  private[this] def access(metadata: VariableMetadata[_]) =
    if (metadata.constraint == Void &&
      metadata.validation == RejectionPolicy)
      TypedValue(OpcXmlDaNamespaces.opcxmlda *:* "readable")(QNameSchemaType)
    else if (metadata.writeable && pathWritable)
      TypedValue(OpcXmlDaNamespaces.opcxmlda *:* "readWritable")(QNameSchemaType)
    else
      TypedValue(OpcXmlDaNamespaces.opcxmlda *:* "readable")(QNameSchemaType)

  override def value(name: ExpandedName): Option[TypedValue[Any]] = name match {
    case Description => Some(TypedValue(item.description)(StringSchemaType))
    case DataType => Some(TypedValue(valueTypeToXmlSchemaType(item.metadata.valueType).typeName)(QNameSchemaType))

    // Delta is given only for a simple value type with a delta set. Otherwise this case does not
    // match and the name goes to the parent.
    case Delta if (item.metadata.delta.isDefined &&
      item.metadata.valueType.isInstanceOf[SimpleValueType[_]]) => handleDeltaType
    // Symbol lists and sequences of symbol lists count as enumerated. Every other value type is
    // reported as analog.
    case EuType => {
      val isEnumerated = item.metadata.valueType match {
        case x: SymbolListValueType[_] => true
        case x: SeqValueType[_] if (x.elementType.isInstanceOf[SymbolListValueType[_]]) => true
        case _ => false
      }
      if (isEnumerated)
        Some(TypedValue(OpcXmlDaNamespaces.opcxmlda *:* "enumerated")(QNameSchemaType))
      else
        Some(TypedValue(OpcXmlDaNamespaces.opcxmlda *:* "analog")(QNameSchemaType))
    }
    // For enumerated types this gives the symbol names, taken from the element type for sequences.
    // Other types return `None` directly, without asking the parent.
    case EuInfo => item.metadata.valueType match {
      case x: SymbolListValueType[_] => Some(symbols(x))
      case x: SeqValueType[_] if (x.elementType.isInstanceOf[SymbolListValueType[_]]) =>
        Some(symbols(x.elementType.asInstanceOf[SymbolListValueType[_]]))
      case _ => None
    }
    case EngineeringUnits => Some(TypedValue(item.metadata.eu.eu)(StringSchemaType))
    case FractionalDigits => item.metadata.fractionalDigits.map { x => TypedValue(x.toInt)(IntSchemaType) }
    case ItemValue => Some(variableValueToTypedValue(item.value))
    case Timestamp => Some(TypedValue(item.value.timestamp)(DateTimeSchemaType))
    case AccessRights => Some(access(item.metadata))
    case History => Some(TypedValue(item.metadata.historyKind.symbol == HistoryKindSymbols.HistoryAvailable)(BooleanSchemaType))
    case HistoryKind => Some(TypedValue(item.metadata.historyKind.symbol.name)(StringSchemaType))

    // High and low values all come from the one metadata range, so HighEU equals HighIR and LowEU
    // equals LowIR.
    case HighEU if item.metadata.range.isDefined => Some(OpcXMLDAXmlSchemaTypeExtension(item.metadata.range.get.max))
    case LowEU if item.metadata.range.isDefined => Some(OpcXMLDAXmlSchemaTypeExtension(item.metadata.range.get.min))
    case HighIR if item.metadata.range.isDefined => Some(OpcXMLDAXmlSchemaTypeExtension(item.metadata.range.get.max))
    case LowIR if item.metadata.range.isDefined => Some(OpcXMLDAXmlSchemaTypeExtension(item.metadata.range.get.min))

    case _ => super.value(name)
  }

  // Uses the array schema type matching the element type if it accepts the delta values,
  // otherwise lets the schema type extension pick one.
  private def handleDeltaType: Option[TypedValue[Any]] = {
    // The cast holds because the Delta case checks for a simple value type before calling here,
    // and `get` holds because it also checks that a delta is defined.
    val valueType: SimpleValueType[_] = item.metadata.valueType.asInstanceOf[SimpleValueType[_]]
    val value = item.metadata.delta.get
    valueTypeToXmlSchemaType(valueType.seqType) match {
      case x: BasicXmlSchemaArrayType[_] if x.isInstance(value) => Some(x.value(value))
      case _ => Some(OpcXMLDAXmlSchemaTypeExtension(value))
    }
  }
}
