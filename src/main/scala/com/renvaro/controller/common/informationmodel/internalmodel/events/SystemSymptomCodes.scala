package com.renvaro.controller.common.informationmodel.internalmodel.events

import com.renvaro.controller.common.informationmodel.internalmodel.XmlSupport
import com.renvaro.controller.common.informationmodel.internalmodel.events.SymptomCodeElements._
import com.renvaro.controller.utils.io.IOUtils
import com.renvaro.controller.utils.logging.LoggingComponent
import com.renvaro.controller.utils.xml.xmlpull.{ DefaultXmlPullComponent, XmlReading }
import com.renvaro.controller.utils.xml.xmlpull.{ XmlPullParser ⇒ Parser }
import org.xmlpull.v1.{ XmlPullParser ⇒ ParserImpl }

/**
 * Needs a LoggingComponent mixed in. Keeps the current device and the event packages gathered
 * across every device initialised so far.
 */
trait SystemSymptomCodes extends XmlSupport with DefaultXmlPullComponent {
  this: LoggingComponent ⇒

  def eventPackages: Option[Map[String, ComponentTypeEventPackage]] = _eventPackages
  protected[this] var _eventPackages: Option[Map[String, ComponentTypeEventPackage]] = None
  def device: Option[Device] = _device
  protected[this] var _device: Option[Device] = None
  /**
   * Hook method.
   * <p/>
   * The result is passed on to <code>prepare</code> before the model is read.
   */
  def doNextBeforeStartDocument(): Boolean

  /**
   * Finds and returns the <code>DeviceElement</code> matching the type <code>id</code>.
   * <p/>
   * This returns at most one <code>DeviceElement</code>.
   * If the model is empty (=><code>None</code>), the result is <code>None</code> as well.
   *
   * @param id    The id of the device type.
   * @param model The device family model
   * @return Returns the device element with specified id or <code>None</code>
   */
  protected[this] def deviceFromModel(id: String, model: Option[DeviceFamilyElement]): Option[DeviceElement] = {
    for {
      family ← model
      dev ← family.devices.find(dev ⇒ dev.id == id)
    } yield dev
  }

  /**
   * Each call replaces the device, and sets it to None when the id is not found. Event packages
   * are only ever added to, never cleared.
   */
  protected[this] def initDeviceEventPackage(id: String, deviceInfoFilePatterns: DeviceInfoFilePatterns) {
    val model = readModel(deviceInfoFilePatterns)
    val deviceElement: Option[DeviceElement] = deviceFromModel(id, model)
    _device = deviceElement.map(Device.apply)
    (_eventPackages, deviceElement.flatMap(buildEventPackagesFor(_, model))) match {
      // With ++, a new package replaces an old one under the same component id.
      case (Some(oldPackages), Some(newPackage)) ⇒
        _eventPackages = Some(oldPackages ++ newPackage)
      case (None, Some(newPackage)) ⇒
        _eventPackages = Some(newPackage)
      // An unknown device or a missing model leaves the earlier packages as they are.
      case (_, None) ⇒
      // No adjustment necessary
    }
  }

  protected[events] def firstResourceFromPaths(modelFiles: Seq[String]): Option[java.io.InputStream]

  /**
   * None when no path in the patterns yields a resource.
   */
  protected[events] def readModel(deviceInfoFilePatterns: DeviceInfoFilePatterns): Option[DeviceFamilyElement] = {
    val in: Option[java.io.InputStream] = firstResourceFromPaths(deviceInfoFilePatterns.patterns)

    in.map((in: java.io.InputStream) ⇒ IOUtils.withCloseable(in) {
      (in: java.io.InputStream) ⇒
        {
          val internalSymptomCodeDefinitions = parser(in)
          val xmlReading = XmlReading(SymptomCodesXmlDeclarations.DeviceFamilyDeclaration)
          // Both wrappers share one underlying parser, so whatever prepare consumes is skipped by
          // read. It must therefore run first.
          prepare(Parser(internalSymptomCodeDefinitions), doNextBeforeStartDocument())
          xmlReading.read(Parser(internalSymptomCodeDefinitions))
        }
    })
  }

  def buildEventPackagesFor(deviceElem: DeviceElement, model: Option[DeviceFamilyElement]): Option[Map[String, ComponentTypeEventPackage]] = {

    model.map(m ⇒ {
      val compEventPackageMap = for (compElem ← deviceElem.componentElements) yield {
        // If no component type has this id, head throws NoSuchElementException.
        val componentTypeElement = m.componentTypeElements.find(ct ⇒ ct.id == compElem.id).head
        val compTypeEventPackage = ComponentTypeEventPackage(componentTypeElement)
        Tuple2(compElem.id, compTypeEventPackage)
      }
      // Duplicate component ids keep the last entry.
      compEventPackageMap.toMap
    })
  }

  private def parser(in: java.io.InputStream): ParserImpl = {
    val parser: ParserImpl = xmlPullFactory.newPullParser()
    // A null encoding makes the pull parser detect the encoding itself.
    parser.setInput(in, null)
    parser
  }
}
