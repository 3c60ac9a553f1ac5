/*
 * Serializes an event log as an XLSX worksheet's XML. EventLogWriting registers the namespaces and
 * then writes EventLogDeclaration. EventLogDeclaration emits the fixed sheet parts and hands the
 * event getter to SheetDataDeclaration. SheetDataDeclaration writes the header row and then one
 * EventRowDeclaration row per event. Each row fans an event out to column cells A through O. Every
 * declaration here only serializes: each deserializer argument is deSerializationNotSupported.
 */
package com.renvaro.controller.common.export.service.writer.excel.xlsx.events

import com.renvaro.controller.common.export.service.writer.excel.xlsx.Sheet.{ InlineString, AnyCell, Cell }
import com.renvaro.controller.common.export.service.writer.excel.xlsx.XlsxDeclarations
import com.renvaro.controller.common.export.service.writer.excel.xlsx.XlsxFormatters._
import com.renvaro.controller.common.export.service.writer.xml.Structure.EventLog
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.EventVisibility
import com.renvaro.controller.utils.xml.{ ElementDeclaration, ExpandedName, XmlSerializationOnly }
import com.renvaro.controller.utils.xml.xmlpull._
import org.joda.time.DateTime

object XlsxEventDeclarations extends XlsxDeclarations {

  import EventsSheetBoilerplate._

  /**
   * An EventLine pairs an event with its zero-based position from zipWithIndex in
   * SheetDataDeclaration; rowNum turns that position into the sheet row.
   */
  private type EventLine      = (Event, Int)
  /**
   * An EventLineExtra pairs one cell's value with the sheet row number already shifted by rowNum,
   * not with the zero-based index.
   */
  private type EventLineExtra[A] = (A, Int)

  /**
   * Column A writes the event's sequence number as the text of a "v" value element instead of an
   * inline string.
   */
  implicit object EventIdCellDeclaration             extends IndexedCellDeclaration[EventId]                      ("A", defaultStyle) {
                                                                      def children: List[ChildDeclaration] = text_! (main *:* "v")(_._1.sequenceNumber.toString)(deSerializationNotSupported) :: Nil }
  /**
   * Column B formats the timestamp with XlsxTimestampFormatter and pairs it with dateTimeStyle, as
   * column N does.
   */
  implicit object EventTimeStampCellDeclaration      extends IndexedCellDeclaration[DateTime]                     ("B", dateTimeStyle) {
                                                                      def children: List[ChildDeclaration] = text_! (main *:* "v")(item => XlsxTimestampFormatter.toString(item._1))(deSerializationNotSupported) :: Nil }
  implicit object PriorityCellDeclaration            extends InlineStringCellDeclaration[Priority.Symbol]         ("C", defaultStyle) {
                                                                      def inlineStringOpt(item: EventLineExtra[Priority.Symbol] ): Option[InlineString] = Some(new InlineString( item._1 .name)) }
  implicit object MessageCellDeclaration             extends InlineStringCellDeclaration[String]                  ("D", defaultStyle) {
                                                                      def inlineStringOpt(item: EventLineExtra[String] ): Option[InlineString] = Some(new InlineString( item._1 )) }
  implicit object ContextCellDeclaration             extends InlineStringCellDeclaration[CanonicalPath]           ("E", defaultStyle) {
                                                                      def inlineStringOpt(item: EventLineExtra[CanonicalPath] ): Option[InlineString] = {
                                                                        // An empty path string yields None rather than an
                                                                        // empty inline string; for example, a context whose
                                                                        // toString is "" gives None, while any non-empty
                                                                        // text is wrapped.
                                                                        val toStr = item._1.toString
                                                                        if (toStr.nonEmpty) Some(new InlineString( toStr)) else None } }
  /**
   * The procedural context is optional, and a None value maps straight to None with no inline
   * string.
   */
  implicit object ProceduralContextCellDeclaration   extends InlineStringCellDeclaration[Option[CanonicalPath]]  ("F", defaultStyle) {
                                                                      def inlineStringOpt(item: EventLineExtra[Option[CanonicalPath]] ): Option[InlineString] = item._1 map { path => new InlineString( path.toString) } }
  /**
   * Shared by column G (the event subject) and column O (the notification acknowledgement
   * subject); a present subject's string becomes the inline string, and None gives none.
   */
  private[export] abstract class SubjectDeclaration(ref: String)
                                              extends InlineStringCellDeclaration[Option[SubjectId]]       (ref , defaultStyle) {
                                                                      def inlineStringOpt(item: EventLineExtra[Option[SubjectId]] ): Option[InlineString] = item._1 map { subject => new InlineString( subject.string) } }
  implicit object SubjectCellDeclaration             extends SubjectDeclaration("G")
  implicit object SubclassCellDeclaration            extends InlineStringCellDeclaration[EventSubclass]           ("H", defaultStyle) {
                                                                      def inlineStringOpt(item: EventLineExtra[EventSubclass] ): Option[InlineString] = Some(new InlineString( item._1 .string)) }
  implicit object KindCellDeclaration                extends InlineStringCellDeclaration[EventKind.Symbol]        ("I", defaultStyle) {
                                                                      def inlineStringOpt(item: EventLineExtra[EventKind.Symbol] ): Option[InlineString] = Some(new InlineString( item._1 .name)) }
  implicit object TypeIdDeclaration                  extends InlineStringCellDeclaration[EventTypeId]             ("J", defaultStyle) {
                                                                      def inlineStringOpt(item: EventLineExtra[EventTypeId] ): Option[InlineString] = Some(new InlineString( item._1 .string)) }
  implicit object VisibilityCellDeclaration          extends InlineStringCellDeclaration[EventVisibility.Symbol]  ("K", defaultStyle) {
                                                                      def inlineStringOpt(item: EventLineExtra[EventVisibility.Symbol] ): Option[InlineString] = Some(new InlineString( item._1 .name)) }
  /**
   * Uses text_? because the value is an Option; an event without an acknowledged event id yields
   * None for the value text, while a present id writes its sequence number as in column A.
   */
  implicit object AcknowledgedEventIdCellDeclaration extends IndexedCellDeclaration[Option[EventId]]              ("L", defaultStyle) {
                                                                      def children: List[ChildDeclaration] = text_? (main *:* "v")(_._1 map { _.sequenceNumber.toString })(deSerializationNotSupported) :: Nil }
                                                   // column M has no declaration of its own; EventRowDeclaration writes an empty styled cell there

  implicit object NotificationAckTimeStampCellDeclaration extends IndexedCellDeclaration[Option[DateTime]]         ("N", dateTimeStyle) {
                                                                      /**
                                                                       * The Option reaching this column comes from a
                                                                       * flatMap in EventRowDeclaration, so missing
                                                                       * notification data and a missing timestamp both
                                                                       * arrive as None.
                                                                       */
                                                                      def children: List[ChildDeclaration] = text_? (main *:* "v")(_._1 map { XlsxTimestampFormatter.toString(_) })(deSerializationNotSupported) :: Nil }
  implicit object NotificationAckSubjectCellDeclaration extends SubjectDeclaration("O")

  implicit object EventRowDeclaration extends ElementDeclaration[EventLine](main *:* ("row")) with XmlSerializationOnly[EventLine] {
    // the header row occupies row 1, so the first event goes to row 2
    @inline private[this] def rowNum (item: EventLine): Int = item._2 + 2
    /**
     * The "r" attribute carries the shifted row number. The "spans" value 1:15 names columns 1 to
     * 15, that is A through O, matching the fifteen children below.
     */
    def attributes: Seq[AttributeDeclaration] = @! (main *:* "r"    )( rowNum(_) )( deSerializationNotSupported ) ::
                     @! (main *:* "spans")( _ => "1:15")( deSerializationNotSupported ) :: Nil
    /**
     * Children are written in list order, A through O. Every entry passes rowNum(item), so the
     * fourth event (index 3) produces pairs carrying 5, and its column M cell gets the ref "M5".
     * Column M is built inline as an AnyCell with styleRef Some(1) and goes through the generic
     * CellDeclaration, hence the explicit Cell[_] type. Columns N and O flatMap through
     * notificationDataOpt, so they hold nothing for events without notification data.
     */
    def children: List[ChildDeclaration] = List(
                       /-!( item => (            item._1.id        , rowNum(item)))( deSerializationNotSupported )( EventIdCellDeclaration            ),
                       /-!( item => (            item._1.timestamp , rowNum(item)))( deSerializationNotSupported )( EventTimeStampCellDeclaration     ),
                       /-!( item => (            item._1.priority  , rowNum(item)))( deSerializationNotSupported )( PriorityCellDeclaration           ),
                       /-!( item => (            item._1.message   , rowNum(item)))( deSerializationNotSupported )( MessageCellDeclaration            ),
                       /-!( item => (            item._1.context   , rowNum(item)))( deSerializationNotSupported )( ContextCellDeclaration            ),
                       /-!( item => (            item._1.proceduralContext, rowNum(item)  ))( deSerializationNotSupported )( ProceduralContextCellDeclaration ),
                       /-!( item => (            item._1.subject    , rowNum(item)))( deSerializationNotSupported )( SubjectCellDeclaration            ),
                       /-!( item => (            item._1.subclass  , rowNum(item)))( deSerializationNotSupported )( SubclassCellDeclaration           ),
                       /-!( item => (            item._1.kind      , rowNum(item)))( deSerializationNotSupported )( KindCellDeclaration               ),
                       /-!( item => (            item._1.typeId    , rowNum(item)))( deSerializationNotSupported )( TypeIdDeclaration                 ),
                       /-!( item => (            item._1.visibility, rowNum(item)))( deSerializationNotSupported )( VisibilityCellDeclaration         ),
                       /-!( item => (            item._1.acknowledgedEventId     , rowNum(item)))( deSerializationNotSupported )( AcknowledgedEventIdCellDeclaration),
                       /-![Cell[_]]( (item: EventLine) => new AnyCell( ref = "M"+rowNum(item), styleRef = Some(1)))( deSerializationNotSupported )( CellDeclaration                    ),
                       /-!( item => (       item._1.notificationDataOpt flatMap (_.timestamp), rowNum(item)))( deSerializationNotSupported )( NotificationAckTimeStampCellDeclaration ),
                       /-!( item => (       item._1.notificationDataOpt flatMap (_.subject  ), rowNum(item)))( deSerializationNotSupported )( NotificationAckSubjectCellDeclaration )
                     )
  }

  /**
   * Takes a getter instead of an iterator. The `_()` below calls it while the children are
   * serialized, so the iterator is created only when the sheet data is written.
   */
  implicit object SheetDataDeclaration extends ElementDeclaration[() => Iterator[Event]](main *:* ("sheetData")) with XmlSerializationOnly[() => Iterator[Event]] {
    def attributes: Seq[AttributeDeclaration] = Nil
    /**
     * The header row built from EventLogHeaders comes first, and then each event is zipped with
     * its zero-based index. Both kinds of row are wrapped in XmlFormatting.
     */
    def children: List[ChildDeclaration] = /-!( main *:* "row")( _ => EventLogHeaders   )( deSerializationNotSupported )( XmlFormatting(RowDeclaration) ) ::
                     /-*#( main *:* "row")( _().zipWithIndex )( deSerializationNotSupported )( XmlFormatting(EventRowDeclaration) ) ::
                     Nil
  }

  /**
   * Root worksheet element. Its children are emitted in list order, and the worksheet schema fixes
   * the order of its child elements, so a new child must go in its schema position rather than at
   * the end.
   */
  implicit object EventLogDeclaration extends ElementDeclaration[EventLog](main *:* ("worksheet")) with XmlSerializationOnly[EventLog] {
    /**
     * Sets xmlns to main.uri. The Ignorable attribute names the x14ac prefix, which
     * EventLogWriting binds on the serializer before anything is written.
     */
    def attributes: Seq[AttributeDeclaration] = @? (ExpandedName  ("xmlns")      )( _ => Some(main.uri))( deSerializationNotSupported ) ::
                     @? (mc *:* "Ignorable")(         _ => Some("x14ac") )( deSerializationNotSupported ) :: Nil
    /**
     * Only the sheet data child reads the EventLog value, through eventIteratorGetter. The other
     * five children ignore their input and pass fixed values to their declarations.
     */
    def children: List[ChildDeclaration] = /-!( _                => Dimension         )( deSerializationNotSupported)( DimensionDeclaration         ) ::
                     /-!( _                => SheetViews        )( deSerializationNotSupported)( SheetViewsDeclaration        ) ::
                     /-!( _                => FormatProperties  )( deSerializationNotSupported)( SheetFormatPresetDeclaration ) ::
                     /-!( _                => SheetColumns      )( deSerializationNotSupported)( SheetColumnsDeclaration      ) ::
                     /-!( _.eventIteratorGetter                 )( deSerializationNotSupported)( SheetDataDeclaration         ) ::
                     /-!( _  => EventTables                     )( deSerializationNotSupported)( TablePartsDeclaration        ) :: Nil
  }

  // registers the worksheet namespaces on the serializer before writing the sheet
  implicit object EventLogWriting extends GenericXmlWriting[EventLog](EventLogDeclaration) {
    /**
     * Namespace setup has to precede super.write so that the root element and all its descendants
     * are written against these bindings.
     */
    override def write(serializer: XmlSerializer, value: EventLog): Unit = {
      // main becomes the default namespace, and because its prefix is omitted, worksheet elements
      // are written unprefixed.
      serializer.defaultNamespace = main.uri
      serializer.omitDefaultNamespacePrefix = true
      // Binds the four prefixes main, mc, r and x14ac, including x14ac, which the Ignorable
      // attribute refers to.
      serializer.setPrefix(main.defaultPrefix, main.uri)
      serializer.setPrefix(mc.defaultPrefix, mc.uri)
      serializer.setPrefix(r.defaultPrefix, r.uri)
      serializer.setPrefix(x14ac.defaultPrefix, x14ac.uri)
      // Delegates the actual element output to the generic writer, driven by EventLogDeclaration.
      super.write(serializer, value)
    }
  }

}
