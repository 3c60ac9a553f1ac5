/*
 * Builds, for one component type, lookup tables from a symptom code to an event definition, and
 * turns internal events into events with it. Message elements first have their notification
 * channels checked and are then split by whether they carry a parameter. Each one with a parameter
 * gets a definition typed by its declared parameter type, paired with a converter from the raw
 * UInt. The rest get a plain definition. createEventWithOptPrefix looks up the parameter table
 * first, then the plain table, and otherwise builds a raw unknown event. Both tables are built
 * once, at construction.
 */
package com.renvaro.controller.common.informationmodel.internalmodel.events

import com.renvaro.controller.common.informationmodel.events.Localizer.CanonicalLocale
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.utils.logging.LoggerFactory

import com.renvaro.controller.common.informationmodel.internalmodel.events.InternalEventPackage._
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Type.Audible
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Type.Visual
import com.renvaro.controller.common.informationmodel.variables.ValueType.StringValueType
import com.renvaro.controller.common.informationmodel.variables.ValueType.UIntValueType
import com.renvaro.controller.utils.logging.DefaultLogging
import com.renvaro.controller.utils.unsigned.UShort
import com.renvaro.controller.utils.unsigned.UInt

import scala.math.Ordering.Implicits._

import org.joda.time.Duration

import SymptomCodeElements._
import RemoteAwareLocalizer._
import UIntConversion._

/**
 * [[EventPackage]] for a componentType (internal events).
 *
 * Creates events from [[InternalEvent]]s, using the componentType's message elements.
 *
 * @param componentId The id of a componentType
 */
class ComponentTypeEventPackage(componentId: String, componentDescription: String, messageElements: Seq[MessageElement])(implicit val loggerFactory: LoggerFactory) extends EventPackage(componentId) with DefaultLogging {

  /**
   * Channel validation runs before the partition, so both tables see the corrected channels;
   * elements whose parameterElement is empty land in the first half.
   */
  private val (msgElemsWithoutParam, msgElemsWithParam) = messageElements.map(validateNotificationChannels).partition(_.parameterElement.isEmpty)

  /**
   * If channels only contains audible we add the visual channel and log an error.
   */
  private[this] def validateNotificationChannels(message: MessageElement): MessageElement = message.notificationOpt match {

    // Matches only a channel list that is exactly one Audible; a list such as Seq(Audible, Visual)
    // or Seq(Audible, Audible) is left untouched. A match becomes Seq(Visual, Audible).
    case Some(NotificationElement(Seq(Audible))) =>
      logger.error("Notifications MUST NOT be announced over audible alarm only. Adding 'Visual'!")
      message.copy(notificationOpt = message.notificationOpt.map(_.copy(channels = Seq(Visual, Audible))))
    case _ => message

  }

  /**
   * A message without a notification yields an empty set, and repeated channels collapse into one
   * entry.
   */
  @inline private[this] def channels(msgElem: MessageElement): Set[NotificationChannel.Type.Symbol] = msgElem.notificationOpt.toSet flatMap { (notification: NotificationElement) =>
    notification.channels
  }

  /**
   * The match below has no default case, so a parameter type string not listed fails with a
   * MatchError while the package is being constructed.
   */
  private def typedComponentEvent(msgElem: MessageElement, parameter: ParameterElement, fractionalDigits: Option[UShort]): EventDefinitionHolder[_] = {
    // Pairs the typed definition with the converter of the same B, so the value the converter
    // produces is the value the localizer formats. With suppressEngineeringUnit set, the unit is
    // passed as None and no unit text is rendered.
    def make[B](remoteLocalizer: RemoteAwareLocalizer[B], conversion: UInt => B, suppressEngineeringUnit: Boolean = false) = EventDefinitionHolder(
      knownInternalEventWithParameter(msgElem.id, msgElem.description, componentDescription, parameter.name, if (suppressEngineeringUnit) None else parameter.engineeringUnit, channels(msgElem))(remoteLocalizer),
      conversion)

    parameter.parameterType match {
      case "xs:byte" | "byte" => make[Byte](ByteRemoteAwareLocalizer, (a: UInt) => uintToByte(a))
      case "xs:short" | "short" => make[Short](ShortRemoteAwareLocalizer, (a: UInt) => uintToShort(a))
      case "xs:unsignedShort" | "unsignedShort" => make[UShort](UShortRemoteAwareLocalizer, (a: UInt) => uintToUShort(a))
      case "xs:int" | "int" => make[Int](IntRemoteAwareLocalizer, (a: UInt) => uintToInt(a))
      case "xs:unsignedInt" | "unsignedInt" => make[UInt](UIntRemoteAwareLocalizer, (a: UInt) => identity(a))
      case "xs:float" | "float" =>
        // If fractionalDigits is absent, the float localizer is given 1.
        make[Float](new FloatRemoteAwareLocalizer(fractionalDigits.fold(1)(_.intValue)), (a: UInt) => uintToFloat(a))
      // The raw value is read as milliseconds here and as seconds in the next case; both pass
      // suppressEngineeringUnit = true.
      case "im:duration" | "duration" => make[Duration](DurationRemoteAwareLocalizer, (a: UInt) => uintMillisToDuration(a), suppressEngineeringUnit = true)
      case "im:durationSeconds" | "durationSeconds" => make[Duration](DurationRemoteAwareLocalizer, (a: UInt) => uintSecsToDuration(a), suppressEngineeringUnit = true)
    }
  }

  /**
   * Keyed by the message code; if two elements share a code, toMap keeps the later one.
   */
  val componentEventsWithParameter: Map[UInt, EventDefinitionHolder[_]] = {
    val definitions = for {
      msgElem <- msgElemsWithParam
      // Every element in msgElemsWithParam has a defined parameterElement, so this yields exactly
      // one entry per element.
      parameter <- msgElem.parameterElement
    } yield msgElem.code -> typedComponentEvent(msgElem, parameter, parameter.fractionalDigits)
    definitions.toMap
  }

  val componentEventsWithoutParameter: Map[UInt, SymptomCodeEvDef] = {
    val definitions = for (msgElem <- msgElemsWithoutParam) yield msgElem.code -> knownInternalEvent(msgElem.id, msgElem.description, componentDescription, channels(msgElem))
    definitions.toMap
  }

  /**
   * creates a non-localizable event with the data of the event.
   *
   * @param intEvent internal event without a known definition
   * @return event carrying the raw data of the internal event
   */
  private def unknownInternalEvent(intEvent: InternalEvent, imContext: CanonicalPath, prefix: String): Event = {
    // No definition gives the parameter a type, so the raw parameter data goes in only as its
    // toString.
    unknownInternalEventWithParameter(
      intEvent.context,
      intEvent.code,
      intEvent.id,
      prefix,
      intEvent.parameterData.toString,
      imContext,
      timestamp = intEvent.timeStamp,
      visibility = uIntToVisibility(intEvent.visibility),
      priority = intEvent.priority)
  }

  def createEventWithOptPrefix(intEvent: InternalEvent, optPrefix: Option[String], imContext: CanonicalPath): Event = {
    // Some("Pump") gives "Pump: " and None gives "", so the message text can start with the prefix
    // directly.
    val prefix: String = optPrefix.fold("")(_ + ": ")
    // The parameter table wins when a code is in both maps; the unknown event is built only when
    // both lookups miss.
    componentEventsWithParameter.get(intEvent.code).fold(
      componentEventsWithoutParameter.get(intEvent.code).fold(
        unknownInternalEvent(intEvent, imContext, prefix))(_(intEvent.context, intEvent.code, intEvent.id, prefix, imContext, timestamp = intEvent.timeStamp, visibility = uIntToVisibility(intEvent.visibility), priority = intEvent.priority)))(
          _.createEvent(intEvent, prefix, imContext))
  }

  /**
   * Event definition for a message without parameter.
   */
  private def knownInternalEvent(
    id: UInt, // the code in cannonical path: /context-code/code-code/--id--/
    msgDescription: String,
    componentDescription: String,
    notificationChannels: Set[NotificationChannel.Type.Symbol]): SymptomCodeEvDef =
    // The message reads prefix, component description, message description, then context and code
    // in brackets and the consecutive id in parentheses, e.g. "Pump: Valve: Overheat
    // [context,code] (id).". Each number is wrapped in a new UInt before interpolation.
    typed(localTypeId = id.toString, notificationChannels = notificationChannels)((context: UInt, code: UInt, consecEvId: UInt, prefixWithColon: String) =>
      s"$prefixWithColon$componentDescription: $msgDescription [${new UInt(context.intValue)},${new UInt(code.intValue)}] (${new UInt(consecEvId.intValue)}).")

  private def knownInternalEventWithParameter[A](
    id: UInt, // the code in cannonical path: /context-code/code-code/--id--/
    msgDescription: String,
    componentDescription: String,
    parameterName: String,
    parameterEu: Option[String],
    notificationChannels: Set[NotificationChannel.Type.Symbol])(implicit localizer: RemoteAwareLocalizer[A]) = typed(localTypeId = id.toString, notificationChannels = notificationChannels)(
    (context: UInt, code: UInt, consecEvId: UInt, prefixWithColon: String, parameterValue: A) => {
      // Always formatted with CanonicalLocale, whatever locale the reader later uses.
      val renderedParameter = localizer.format(parameterValue, CanonicalLocale)
      // The unit gets a leading space, so parameter "temp" with unit "K" renders as "(temp: value
      // K)".
      val paramEu = parameterEu.fold("")(" " + _)
      s"$prefixWithColon$componentDescription: $msgDescription ($parameterName: $renderedParameter$paramEu) [${new UInt(context.intValue)},${new UInt(code.intValue)}] (${new UInt(consecEvId.intValue)}).";
    })

  /**
   * The holder keeps the definition and its converter in the same B, so createEvent type-checks
   * even when stored as EventDefinitionHolder[_] in the map.
   */
  case class EventDefinitionHolder[B](eventDefinition: SymptomCodeEvDefWithParam[B], converter: (UInt => B)) {
    def createEvent(internalEvent: InternalEvent, prefix: String, informationModelContextPath: CanonicalPath) = eventDefinition(
      internalEvent.context,
      internalEvent.code,
      internalEvent.id,
      prefix,
      converter(internalEvent.parameterData),
      informationModelContextPath,
      timestamp = internalEvent.timeStamp,
      visibility = uIntToVisibility(internalEvent.visibility),
      priority = internalEvent.priority)
  }
}

/**
 * Factory that takes id, description and message elements from a ComponentTypeElement.
 */
object ComponentTypeEventPackage {
  def apply(element: ComponentTypeElement)(implicit loggerFactory: LoggerFactory) = new ComponentTypeEventPackage(element.id, element.description, element.messageElements)
}
