/*
 * Reads an internal model definition from an xml pull parser and turns it into one mutable domain
 * of child nodes for a single device. All parsing and conversion happen eagerly when the class is
 * constructed, so invalid input surfaces as an exception from the constructor or the companion's
 * apply. The root children are the communication quality node, then the transaction delay item,
 * then one immutable domain per context. Each context domain holds that context's implemented or
 * validated variables. A variable's type is found by name in a fixed type table, or comes from a
 * symbol list. Its update rates are resolved by category name against the model's update rate
 * info.
 */
package com.renvaro.controller.common.informationmodel.internalmodel

import com.renvaro.controller.common.informationmodel._
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.{
  ImmutableDomainActorFactoryProvider,
  MutableDomainActorFactoryProvider
}
import com.renvaro.controller.common.informationmodel.internalmodel.Elements.VariableElement
import com.renvaro.controller.common.informationmodel.internalmodel.InternalElements.DeviceInfoInfoElements
import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelType.ImTypeFloat
import com.renvaro.controller.common.informationmodel.patterns.UnspecificPattern
import com.renvaro.controller.common.informationmodel.structure.definition.{ ChildDefinition, VariableDefinition }
import com.renvaro.controller.common.informationmodel.structure.definition.mutable.{
  DomainDefinition => MutableDomainDefinition
}
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.{
  DomainDefinition => ImmutableDomainDefinition
}
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.xml.xmlpull.{ XmlPullParser, XmlReading }
import com.renvaro.controller.utils.xml.xmlpull.XmlPullParser.QNamePattern

import scala.collection.breakOut

object InternalInformationModelSubTree {

  /**
    * Result of parsing an internal model definition: the device id, the optional
    * model version and the domain holding the device's nodes.
    */
  case class InternalInformationModel(id: String, iimVersionOpt: Option[String], model: MutableDomainDefinition)

  /**
    * Creates the subtree from the given internal model definitions.
    * @param internalModelDefinitions parser positioned on the internal model xml
    * @return the parsed [[InternalInformationModelSubTree]]
    */
  def apply(
      internalModelDefinitions: XmlPullParser,
      predefinedSymbolLists: Map[String, SymbolList] = Map(),
      doNextBeforeStartDocument: Boolean = true
  ): InternalInformationModelSubTree =
    // Callers that pass only the parser get an empty map of predefined symbol lists and a flag of
    // true.
    new InternalInformationModelSubTree(internalModelDefinitions, predefinedSymbolLists, doNextBeforeStartDocument)

  /**
   * Used for both the minimum and the maximum update rate when a model has no update rate info
   * element.
   */
  private final val DefaultRate = 0.0f

  /**
   * The match is exact, so any other state string drops the variable from its context domain.
   */
  private def variableFilter(variable: Elements.VariableElement) =
    Seq("implemented", "validated") contains variable.implementationState

}

/**
  * Reads an internal model definition from xml and transforms its [[Elements]] into a
  * domain definition holding the communication quality node, the device info items and
  * one domain per context with its implemented or validated variables.
  */
class InternalInformationModelSubTree(
    private[this] val internalModelDefinitions: XmlPullParser,
    private[this] val predefinedSymbolLists: Map[String, SymbolList],
    private[this] val doNextBeforeStartDocument: Boolean
) extends XmlSupport {

  /**
   * The parser is handed to prepare, together with the flag, before read consumes it. Changing
   * that order changes where reading starts.
   */
  val internalInformationModel = {
    val parser = XmlReading(XMLDeclarations.ModelDeclaration)
    prepare(internalModelDefinitions, doNextBeforeStartDocument)

    val model = parser.read(internalModelDefinitions)

    // Throws before any domain is built if neither model info nor device info provides an id.
    val id        = deviceId(model)
    val versionOpt: Option[String] = model.modelInfo.version

    val dom = MutableDomainDefinition(
      description = s"Device context nodes for $id.",
      children    = slaveSubTree(model),
      patternType = UnspecificPattern
    )(MutableDomainActorFactoryProvider)

    InternalInformationModelSubTree.InternalInformationModel(id, versionOpt, dom)
  }

  def definition: MutableDomainDefinition = internalInformationModel.model

  /**
   * The model info id takes precedence. For example, with no model info id and device info
   * carrying id "X", the result is "X". If device info is absent, or has no id, the call throws.
   */
  private[this] def deviceId(model: Elements.ModelElement) ={
    model.modelInfo.idOpt orElse model.deviceInfo.flatMap(_.id) getOrElse {
      throw new IllegalArgumentException("Mandatory id is missing from both modelinfo and deviceinfo.")
    }
  }

  /**
   * Wraps a value of any simple value type in a variable definition. Its history kind is
   * WithHistoryAvailable only when withHistory is set.
   */
  private[this] def makeItem[A](
      childReference: ChildReference,
      fromValue: A,
      description: String,
      quality: Quality.Symbol,
      immediatePersistence: Boolean,
      writeable: Boolean,
      withHistory: Boolean
  )(implicit value: SimpleValueType[A]): ChildDefinition = {
    {
      val metadata =
        VariableMetadata(
          description           = description,
          immediatePersistence  = immediatePersistence,
          writeable             = writeable,
          historyKind           = if (withHistory) WithHistoryAvailable[A] else WithoutHistory
        )
      ChildDefinition(childReference, VariableDefinition(
        metadata              = metadata,
        value                 = VariableValue(fromValue, quality = quality)
      )(ItemActorFactoryProvider.variableActorFactoryProvider))
    }
  }

  /**
   * Defaults give a read-only item with no history and no immediate persistence. The result is a
   * one-element Seq so it can be concatenated with other children.
   */
  private[this] def item[A](
      childReference: ChildReference,
      fromValue: A,
      description: String,
      quality: Quality.Symbol,
      immediatePersistence: Boolean = false,
      writeable: Boolean = false,
      withHistory: Boolean = false
  )(implicit value: SimpleValueType[A]) =
    Seq(makeItem(childReference, fromValue, description, quality, immediatePersistence, writeable, withHistory))

  /**
   * Fixes the order of the root children: the communication quality node first, then the device
   * info item, then the context domains.
   */
  private[this] def slaveSubTree(model: Elements.ModelElement): Seq[ChildDefinition] = {
    CommunicationQualityDefinition() +: (
      deviceInfo(model) ++
      contextElements(model)
    )
  }

  /**
   * Without a device info element, the delay falls back to 0 with quality Good.
   */
  private[this] def deviceInfo(model: Elements.ModelElement): Seq[ChildDefinition] =
    item(
      childReference  = DeviceInfoInfoElements.InternalTransactionDelayTime,
      fromValue       = model.deviceInfo.map(_.interTransactionDelayTime) getOrElse 0,
      description     = "Slave specific modbus transaction delay.",
      quality         = Quality.Good
    )

  private[this] def makeVariableDefinition[A](
      variable: VariableElement,
      updateRateInfo: Option[Elements.UpdateRateInfoElement]
  )(implicit internalValueType: InternalModelType[A]): VariableDefinition[A] = {

    // Brought into implicit scope so that VariableValue and implicitly[ValueType[A]] below resolve
    // to this type's value type.
    implicit val valType           = internalValueType.valueType

    // Any default, minimum or maximum string that the type's formatter cannot parse fails the
    // whole model.
    def toA(s: String): A =
      internalValueType.formatter.fromString(s) getOrElse {
        throw new InternalModelConversionException(s, internalValueType.name)
      }

    // An xml default becomes the initial value, marked as waiting for initial data rather than
    // good.
    val defaultValueOption         = variable.defaultValue map toA map (
      x => VariableValue(x, quality = Quality.BadWaitingForInitialData)
    )
    val minValue                   = variable.minimumValue map toA
    val maxValue                   = variable.maximumValue map toA
    // Only ValueRange constraints are narrowed by the xml minimum and maximum, and float ranges
    // additionally accept NaN. Any other constraint is kept as is, although minimum and maximum
    // are still parsed, so a bad limit still throws.
    val valueConstraint            = internalValueType.typeConstraint match {
      case range: ValueRange[A @unchecked] =>
        val rangeFromXml =
          InternalModelComparableType.IMValueRange(range).applyLimitOptions(minValue, maxValue)
        if (ImTypeFloat == internalValueType) {
          rangeFromXml.withNaN
        } else {
          rangeFromXml
        }
      case constraint           => constraint
    }

    val DefaultRate = InternalInformationModelSubTree.DefaultRate
    // With update rate info present, the default category names are looked up with getRate, which
    // throws if a name is not defined there. Without it, both rates are DefaultRate.
    val (defaultMinUpdateRate, defaultMaxUpdateRate) = updateRateInfo match {
      case Some(updateInfo) =>
        val defaultMinUpdateRate = getRate(updateInfo.defaultMinUpdateRate, updateRateInfo, variable)
        val defaultMaxUpdateRate = getRate(updateInfo.defaultMaxUpdateRate, updateRateInfo, variable)
        (defaultMinUpdateRate, defaultMaxUpdateRate)
      case None             =>
        (DefaultRate, DefaultRate)
    }
    val validation: ValidationPolicy = getValidation(variable)
    val description                  = variable.description
    val engineeringUnit              =
      variable.engineeringUnits.fold(VariableMetadata.Defaults.EU)(eu => EngineeringUnit(eu))
    // The per-variable minimum and maximum rate categories override the defaults. They are looked
    // up with getRate, which throws if the variable names a category but the model has no update
    // rate info. Without an xml default, the value is built from the type's ValueType and the
    // default subject id.
    VariableDefinition(
      metadata              = InternalVariableMetadata(
        description           = description,
        eu                    = engineeringUnit,
        constraint            = valueConstraint,
        validation            = validation,
        internalType          = internalValueType,
        index                 = variable.index,
        persistency           = Persistency(variable.persistency),
        accessRights          = AccessRights(variable.accessRights),
        minUpdateRate         = variable.minUpdateRate.fold(defaultMinUpdateRate)(getRate(_, updateRateInfo, variable)),
        maxUpdateRate         = variable.maxUpdateRate.fold(defaultMaxUpdateRate)(getRate(_, updateRateInfo, variable))
      ),
      value                 = defaultValueOption getOrElse VariableValue[A](
        implicitly[ValueType[A]], VariableValue.defaultSubjectId)
    )(ItemActorFactoryProvider.variableActorFactoryProvider)
  }

  /**
   * A missing policy yields the metadata default. A string the formatter rejects raises an
   * InternalModelException naming that string.
   */
  private[this] def getValidation[A](variable: VariableElement): ValidationPolicy = {
    variable.validation.fold[ValidationPolicy](VariableMetadata.Defaults.ValidationPolicy)(
      policyString =>
        ValidationPolicy.Formatter.fromString(policyString).getOrElse(throw new InternalModelException {
          def getInternalModelMessage: String = s"Invalid validation policy $policyString"
        }))
  }

  private case class InvalidXmlDefinition(message: String) extends IllegalArgumentException(message)
  /**
   * Maps a category name to its rate. For example, with updateRates containing "fast", the name
   * "fast" returns that entry while "slow" throws InvalidXmlDefinition naming the variable.
   */
  private def getRate(name: String, updateRateInfo: Option[Elements.UpdateRateInfoElement], variable: VariableElement) = updateRateInfo match {
    case Some(updateInfo) => updateInfo.updateRates.getOrElse(name, {throw InvalidXmlDefinition(
      s"Rate category $name specified for variable ${variable.name} is not defined!")})
    case None => throw InvalidXmlDefinition(
      s"Rate category $name specified for variable ${variable.name} but no update rate info element is defined!")
  }

  /**
   * Keyed by each type's name, so lookups must use the local type name produced in makeItem.
   */
  private[this] lazy val typeByTypeName: Map[String, InternalModelType[_]] =
    Seq(
      InternalModelType.ImTypeByte,
      InternalModelType.ImTypeShort,
      InternalModelType.ImTypeUnsignedShort,
      InternalModelType.ImTypeInt,
      InternalModelType.ImTypeUnsignedInt,
      InternalModelType.ImTypeFloat,
      InternalModelType.ImTypeDuration,
      InternalModelType.ImTypeDurationSeconds,
      InternalModelType.ImTypeString8,
      InternalModelType.ImTypeString10,
      InternalModelType.ImTypeString12,
      InternalModelType.ImTypeString20,
      InternalModelType.ImTypeVersion,
      InternalModelType.ImTypeBoolean
    ).map(t => t.name -> t).toMap

  /**
   * Converts one xml variable into a named child whose definition is typed by the resolved
   * internal model type.
   */
  private[this] def makeItem(variable: VariableElement, symbolLists: Map[String, SymbolList],
                             updateRateInfo: Option[Elements.UpdateRateInfoElement]): ChildDefinition = {
    // A vType matching QNamePattern contributes only its local name. Any other string is used
    // whole.
    val typeName = variable.vType match {
      case QNamePattern(_, localName) => localName
      case plainTypeName => plainTypeName
    }

    val typeOption: Option[InternalModelType[_]] = typeByTypeName.get(typeName)
    // symbol lists are only used for (unsigned) short types or unknown type names
    val supportedSymbolListTypeName: Option[InternalModelType[_]] => Boolean = {
      case Some(InternalModelType.ImTypeUnsignedShort) ⇒ true
      case Some(InternalModelType.ImTypeShort) ⇒ true
      case None ⇒ true
      case _ ⇒ false
    }
    // A symbol list wins only for short, unsigned short or unknown type names, and throws if it is
    // not in symbolLists. For any other known type the symbol list is ignored. An unknown type
    // name without a symbol list throws an undefined type exception.
    val internalModelType: InternalModelType[_] = (variable.symbolList, typeOption) match {
      case (Some(symbolListName), types) if supportedSymbolListTypeName(types) ⇒
        symbolLists.get(symbolListName) map (ImTypeSymbolList(_)) getOrElse {
          throw new InternalModelUndefinedSymbolListException(symbolListName)
        }
      case (_, Some(internalType)) ⇒ internalType
      case (_, None) =>
        throw new InternalModelUndefinedTypeException(typeName)
    }
      ChildDefinition(
        name = ChildReference(variable.name),
        item = makeVariableDefinition(variable, updateRateInfo)(internalModelType)
      )
  }

  /**
   * Collects symbol lists from all definitions straight into a map. Among duplicate names the
   * later list wins, and predefined lists replace model lists of the same name because they are on
   * the right of ++.
   */
  private[this] def getSymbolLists(definitions: Seq[Elements.DefinitionsElement]): Map[String, SymbolList] = {
    val mySymbolLists: Map[String, SymbolList] =
      definitions.flatMap(definition =>
        definition.symbolLists.map(symbolList => symbolList.name -> new InternalModelSymbolList(symbolList))
      )(breakOut)

    mySymbolLists ++ predefinedSymbolLists
  }

  private[this] def contextElements(model: Elements.ModelElement) = {
    // Symbol lists are built once per model and shared by every context.
    val symbolLists                               = getSymbolLists(model.definitions)
    for {
      // Yields one immutable domain per context in model order, containing only the variables that
      // pass variableFilter.
      context <- model.contexts
    } yield ChildDefinition(
      name = ChildReference(context.name),
      item = ImmutableDomainDefinition(
        description           = context.description,
        children              = context.variables.filter(InternalInformationModelSubTree.variableFilter) map (makeItem(_, symbolLists, model.updateRateInfo))
      )(ImmutableDomainActorFactoryProvider)
    )
  }
}
