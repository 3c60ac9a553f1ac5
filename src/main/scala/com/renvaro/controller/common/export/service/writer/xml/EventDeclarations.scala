/*
 * Renders events and event logs as XML in one events namespace, for export only. Each implicit
 * declaration maps its type's fields to attributes and child elements: an eventlog holds event
 * elements, an event holds an optional notification_data and a message text, and notification_data
 * holds notification_channel elements. EventLogWriting is the entry point; it binds the namespace
 * on the serializer and then hands the log to the generic writer.
 */
package com.renvaro.controller.common.export.service.writer.xml

import com.renvaro.controller.utils.xml.{ElementDeclaration, XmlSerializationOnly, XmlUtils, XmlNamespace}
import com.renvaro.controller.common.informationmodel.events.Event
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import EventFormatters._
import com.renvaro.controller.utils.xml.xmlpull.{GenericXmlWriting, XmlSerializer}
import com.renvaro.controller.utils.formatter.Formatter

object EventDeclarations {
  import Formatter._
  import Structure._

  /**
   * Every element name in this object is built from this namespace, and EventLogWriting registers
   * it on the serializer; private[export] keeps it visible only inside the export package.
   */
  private[export] val ev = XmlNamespace("http://www.vendor.example/xml/events", "ev")

  // The declarations below are only used for writing; every setter rejects deserialization.

  implicit object NotificationChannelDeclaration extends ElementDeclaration[NotificationChannel.Type.Symbol](ev *:* "notification_channel") with XmlSerializationOnly[NotificationChannel.Type.Symbol] {
    def attributes: Seq[AttributeDeclaration] = {
      // A channel is written as its symbol's name alone, with no child elements.
      @!("name")(_.name)(deSerializationNotSupported)(StringFormatter)
    } :: Nil

    def children: List[ChildDeclaration] = Nil
  }

  implicit object NotificationDataDeclaration extends ElementDeclaration[NotificationData](ev *:* "notification_data") with XmlSerializationOnly[NotificationData] {

    def attributes: Seq[AttributeDeclaration] = {
      // The acknowledgement flag goes through BooleanFormatter, while subject and timestamp are
      // written without an explicit formatter.
      @!("has_been_acknowledged")(_.hasBeenAcknowledged)(deSerializationNotSupported)(BooleanFormatter) ::
      @?("subject")(_.subject)(deSerializationNotSupported) ::
      @?("timestamp")(_.timestamp)(deSerializationNotSupported) ::
      Nil
    }

    def children: List[ChildDeclaration] =
      // The channel collection is turned into a Seq, and each channel is written as its own
      // notification_channel element.
      /-*(ev *:* "notification_channel")(_.channels.toSeq)(deSerializationNotSupported) ::
      Nil
  }

  implicit object EventDeclaration extends ElementDeclaration[Event](ev *:* "event") with XmlSerializationOnly[Event] {

    def children: List[ChildDeclaration] =
      // The message is passed through XmlUtils.encode before it is emitted as element text.
      /-?(ev *:* "notification_data")(_.notificationDataOpt)(deSerializationNotSupported) ::
      text_!(ev *:* "message")(e => XmlUtils.encode(e.message))(deSerializationNotSupported) ::
      Nil

    def attributes: Seq[AttributeDeclaration] =
      // id and acknowledged_id share EventIdFormatter, and context and procedural_context share
      // PathFormatter, so related references come out in the same textual form.
      @!("id")(_.id)(deSerializationNotSupported)(EventIdFormatter) ::
      @!("type_id")(_.typeId)(deSerializationNotSupported)(EventTypeIdFormatter) ::
      @!("kind")(_.kind)(deSerializationNotSupported) ::
      @!("priority")(_.priority)(deSerializationNotSupported) ::
      @!("subclass")(_.subclass)(deSerializationNotSupported)(EventSubClassFormatter) ::
      @!("timestamp")(_.timestamp)(deSerializationNotSupported) ::
      @!("context")(_.context)(deSerializationNotSupported)(PathFormatter) ::
      @!("visibility")(_.visibility)(deSerializationNotSupported) ::
      @?("acknowledged_id")(_.acknowledgedEventId)(deSerializationNotSupported)(EventIdFormatter) ::
      @?("procedural_context")(_.proceduralContext)(deSerializationNotSupported)(PathFormatter) ::
      @?("session")(_.session)(deSerializationNotSupported)(SessionIdFormatter) ::
      @?("subject")(_.subject)(deSerializationNotSupported) ::
      Nil
  }

  implicit object EventLogDeclaration extends ElementDeclaration[EventLog](ev *:* "eventlog") with XmlSerializationOnly[EventLog] {

    def attributes: Seq[AttributeDeclaration] = Nil

    /**
     * Events are taken from the log's eventIteratorGetter, which is called when the children are
     * produced.
     */
    def children: List[ChildDeclaration] = /-*#(ev *:* "event")(_.eventIteratorGetter())(deSerializationNotSupported) :: Nil
  }

  implicit object EventLogWriting extends GenericXmlWriting[Structure.EventLog](EventLogDeclaration) {

    // Registers the events namespace as prefix and default namespace before writing the log.
    override def write(serializer: XmlSerializer, value: Structure.EventLog) {
      // Both namespace calls come before super.write, so the prefix and default namespace are
      // already bound when the eventlog root and its descendants are written.
      serializer setPrefix(ev.defaultPrefix, ev.uri)
      serializer.defaultNamespace = ev.uri
      super.write(serializer,value)
    }
  }
}
