/*
 * Reads a vessel-variants XML document from a URL or a file into a VesselVariants value. Both
 * parse overloads open a stream, close it through withCloseable, build a namespace-aware pull
 * parser already positioned on the root start tag, and pass it to one shared XmlReading built from
 * VesselVariantSpecificationDeclaration.
 */
package com.valsavel.bpc.vvs.parser

import java.io.{File, FileInputStream, InputStream}
import java.net.URL

import com.renvaro.controller.utils.io.IOUtils._
import com.renvaro.controller.utils.xml.xmlpull
import com.renvaro.controller.utils.xml.xmlpull.{XmlPullStateEvent, XmlReading}
import com.valsavel.bpc.vvs.api.VesselVariants
import org.xmlpull.v1.{XmlPullParser, XmlPullParserFactory}

object VesselVariantsParser {

  import com.valsavel.bpc.vvs.parser.ElementDeclarations._

  final private[this] implicit class PullParserOps(private val underlying: XmlPullParser) extends AnyVal {

    /**
     * Passing null for namespace and name means only the event type is checked.
     */
    def require(state: XmlPullStateEvent): Unit = underlying.require(state.eventType, null, null)
  }

  private[parser] def parser(in: InputStream): XmlPullParser = {
    val parser: XmlPullParser = xmlPullFactory.newPullParser()
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
    parser.setInput(in, null)
    // The single next() call moves the parser from the document start to the first reported event,
    // and require then throws unless that event is a start tag.
    parser.next()
    parser.require(xmlpull.StartTag)
    parser
  }

  def parse(resource: URL): VesselVariants = withCloseable(resource.openStream()) { inputStream =>
    xmlReading.read(implicitly[xmlpull.XmlPullParser](parser(inputStream)))
  }

  def parse(file: File): VesselVariants = withCloseable(new FileInputStream(file)) { inputStream =>
    xmlReading.read(implicitly[xmlpull.XmlPullParser](parser(inputStream)))
  }

  private[this] val xmlReading: XmlReading[VesselVariants] =
    XmlReading[VesselVariants](VesselVariantSpecificationDeclaration)

  private[this] val xmlPullFactory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
}
