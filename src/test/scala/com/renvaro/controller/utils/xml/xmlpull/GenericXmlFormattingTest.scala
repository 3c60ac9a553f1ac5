/*
 * Declares a Channel element to the generic XML pull framework and checks that it round-trips
 * through the default writer and reader. The declaration collects parsed parts in a mutable
 * Buffer, then builds the immutable case class from it. Each attribute and child text element is
 * listed with a getter for writing and a setter into the buffer.
 */
package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.xml.{ElementDeclaration, ExpandedName}
import org.junit.Assert._
import org.junit.Test
import org.xmlpull.v1.XmlPullParserException

import scala.collection.mutable

object GenericXmlFormattingTest {
  case class Channel(id: Int, label: Option[String], note: String, tags: Seq[String])

  implicit object ChannelDeclaration extends ElementDeclaration[Channel](ExpandedName("channel")) {
    class Buffer {
      /**
       * Unset fields keep their defaults, 0 and null, until the reader assigns them.
       */
      var id: Int = _
      var label: Option[String] = None
      var note: String = _
      val tags = mutable.Buffer.empty[String]
    }
    def newBuffer() = new Buffer
    def makeValueFromBuffer(b: Buffer) = Channel(b.id, b.label, b.note, b.tags.toList)

    /**
     * @! declares id as mandatory and @? declares label as optional. The tests below show the
     * reader rejecting an element without id.
     */
    val attributes = List(
      @!("id")(_.id)(_.id = _),
      @?[String]("label")(_.label)(_.label = _))
    /**
     * note must occur exactly once and tag any number of times, each tag appended to the buffer in
     * document order.
     */
    val children = List(
      text_!("note")(_.note)(_.note = _),
      text_*("tag")(_.tags)(_.tags += _))
  }
}

class GenericXmlFormattingTest extends DefaultXmlReaderComponent with DefaultXmlWriterComponent with DefaultXmlPullComponent {
  import GenericXmlFormattingTest._

  @Test
  def writesAndReadsADeclaredElement(): Unit = {
    val channel = Channel(7, Some("pH"), "calibrated", Seq("a", "b"))
    val xml = xmlWriter.documentToString(channel)
    assertTrue(xml, xml.contains("""<channel id="7" label="pH"><note>calibrated</note><tag>a</tag><tag>b</tag></channel>"""))
    assertEquals(channel, xmlReader.readDocumentFromInputStream[Channel](new java.io.ByteArrayInputStream(xml.getBytes("UTF-8"))))

    // optional parts may be missing, undeclared ones are skipped
    assertEquals(Channel(1, None, "n", Nil), xmlReader.fromString[Channel]("""<channel id="1" x="y"><other><tag>z</tag></other><note>n</note></channel>"""))
  }

  @Test
  def rejectsMissingMandatoryParts(): Unit = {
    for (xml <- Seq("""<channel><note>n</note></channel>""", """<channel id="1"/>""", """<channel id="1"><note>n</note><note>m</note></channel>"""))
      try { xmlReader.fromString[Channel](xml); fail(xml) } catch { case _: XmlPullParserException => }
  }
}
