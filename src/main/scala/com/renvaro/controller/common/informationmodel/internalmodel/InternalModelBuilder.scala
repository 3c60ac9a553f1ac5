/*
 * Builds the internal information model for a set of devices, then reports back to its parent
 * actor. On start, the actor parses one XML model definition per device and sends a Create request
 * to the information model actor. It then counts down the replies until every requested slave path
 * has been answered. Each device is settled either by a success, a duplicate or an immutable
 * parent. When none remain, it sends InternalModelCreated with the devices that were actually
 * created to its parent and stops itself.
 */
package com.renvaro.controller.common.informationmodel.internalmodel

import java.io.{FileInputStream, File, InputStream}

import akka.actor.{ActorRef, Props, Actor}
import com.renvaro.controller.common.informationmodel.internalmodel.events.{DeviceInfoFilePatterns, DeviceInfo}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.mutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.io.{IOUtils, FileUtils}
import com.renvaro.controller.utils.xml.xmlpull.{XmlPullParser, DefaultXmlPullComponent}

import scala.collection.immutable.Seq

class InternalModelBuilder(informationModel: ActorRef, deviceInfos: Seq[DeviceInfo], symbolListByInternalName: Map[String, SymbolList], altModbusFiles: Seq[File])
  extends Actor with DefaultXmlPullComponent with AkkaLogging {

  import InternalModelBuilder._

  /**
   * All parsing and Create requests happen here, before the first message is handled, so an
   * exception while parsing a definition fails the actor's start.
   */
  override def preStart(): Unit = {
    super.preStart()
    createAllNodes()
  }

  /**
   * An empty Map is a partial function defined for no input, so this behaviour handles nothing.
   * preStart always replaces it via createAllNodes.
   */
  def receive: Receive = {
    Map.empty
  }

  def awaitCreation(pendingCreates: Set[Path], created: Seq[DeviceInfo]): Receive = {
    case CreateSuccess(domainPath, _, newDomain) =>
      // Maps each child of the created domain back to the device whose contextPath is that child's
      // path. Children with no matching device are dropped.
      val newCreated: Seq[DeviceInfo] = newDomain.children.flatMap(elem => deviceInfos.find(_.contextPath == domainPath / elem))(collection.breakOut)
      // Clears every pending slave under this domain that the new domain now contains. For
      // example, a success at /bus with children {a, b} removes /bus/a and /bus/b but keeps
      // /other/a.
      val pending = pendingCreates filterNot (slavePath => domainPath == slavePath.init && newDomain.children.contains(slavePath.last))
      // distinct keeps a device from being reported twice when several successes name the same
      // child.
      continueOrFinish(pending, (created ++ newCreated).distinct)

    // An existing node counts as settled but is not added to the created list.
    case CreateDuplication(path) =>
      logger.debug(s"Unable to create node: $path because it already exists!")
      continueOrFinish(pendingCreates - path, created)

    case ChildrenImmutable(path, target) =>
      logger.debug(s"Unable to create node: ${path / target} because $path is immutable!")
      continueOrFinish(pendingCreates - (path / target), created)

    // An unknown bus root is not treated as settled; the exception goes to this actor's
    // supervisor.
    case pathNotFound: PathNotFound =>
      throw new PathNotFoundException(pathNotFound)
  }

  /**
   * Finishing always notifies the parent before stopping, so the parent receives exactly one
   * InternalModelCreated.
   */
  private[this] def continueOrFinish(pendingCreates: Set[Path], created: Seq[DeviceInfo]): Unit = {
    if (pendingCreates.isEmpty){
      context.parent ! InternalModelCreated(created)
      context.stop(self) //finished
    }
    else {
      context.become(awaitCreation(pendingCreates, created))
    }
  }

  private[this] def createAllNodes(): Unit = {
    val pending: Set[Path] = deviceInfos.flatMap { deviceInfo =>
      deviceInfo.contextPath match {
        // Only paths ending in a ChildReference directly under a bus root are built. Any other
        // device is logged and left out of the pending set.
        case busRoot *:: (slaveName: ChildReference) =>
          val internalModel = findAndParseModelDefinition(deviceInfo)
          createSlave(busRoot, slaveName, internalModel)
          Some(busRoot / slaveName)
        case other => //TODO this must not happen!
          logger.error(s"Illegal slave path: ${deviceInfo.contextPath}")
          None
      }
    }(collection.breakOut)

    // With nothing pending no reply will come, so the empty result is reported at once.
    if(pending.nonEmpty) {
      context.become(awaitCreation(pending, Seq.empty))
    }
    else {
      logger.warn(s"No information models found for $deviceInfos")
      context.parent ! InternalModelCreated(Seq.empty)
      context.stop(self)
    }
  }

  private[this] def createSlave(busRoot: Path, slaveName: ChildReference, slaveDefinition: DomainDefinition) = {
    informationModel ! AddressedV2(busRoot, SessionData.defaultSystem, Create(ChildDefinition(slaveName, slaveDefinition)))
  }

  private[this] def findAndParseModelDefinition(deviceInfo: DeviceInfo): DomainDefinition = {
    def parseInput(input: InputStream): DomainDefinition = IOUtils.withCloseable(input) { input =>
      val parser = xmlPullFactory.newPullParser()
      // A null encoding lets the pull parser detect the encoding from the XML itself.
      parser.setInput(input, null)
      InternalInformationModelSubTree(parser, symbolListByInternalName, false).internalInformationModel.model
    }

    val internalModelFileNamePatterns = internalModelFilePatterns(deviceInfo)
    // Alternate files are checked first, then classpath resources from the same patterns, and
    // finally the bundled fallback model. A definition therefore always gets parsed unless the
    // fallback itself fails.
    internalModelFileNamePatterns.unapply(altModbusFiles) match {
      case Some(matchedFile) =>
        logger.warn(s"Opening internal modbus xml definition from alternate location: ${matchedFile.getAbsolutePath}.")
        parseInput(new FileInputStream(matchedFile))
      case None =>
        logger.info(s"Opening internal modbus xml definition according to the given device information (${deviceInfo.deviceId}-${deviceInfo.iimVersion}-${deviceInfo.swVersion}-${deviceInfo.hwVersion}-${deviceInfo.componentIimDeviceId}).")
        FileUtils.firstResourceFromPaths(internalModelFileNamePatterns.patterns) match {
          case Some(inputStream) =>
            parseInput(inputStream)
          case None =>
            logger.warn(s"No information model definition found for $deviceInfo. Falling back to minimal.")
            parseInput(fallBackInternalModelStream)
        }
    }
  }
}

object InternalModelBuilder {

  def props(informationModel: ActorRef, deviceInfos: Seq[DeviceInfo], symbolListByInternalName: Map[String, SymbolList], altModbusFiles: Seq[File] = Seq.empty): Props = {
    Props(new InternalModelBuilder(informationModel, deviceInfos, symbolListByInternalName, altModbusFiles))
  }

  /**
   * Lists the devices whose slave nodes were newly created. Duplicates and immutable targets are
   * left out.
   */
  case class InternalModelCreated(infos: Seq[DeviceInfo])

  val BaseName = "internalmodbus"
  private val FallBackInternalModelPath = "fallback-internal-model.xml"

  def fallBackInternalModelStream: InputStream = {
    FileUtils.resourceStream(FallBackInternalModelPath)
  }

  /**
   * File-name patterns are derived from the device info together with the BaseName prefix.
   */
  def internalModelFilePatterns(devInfo: DeviceInfo) = DeviceInfoFilePatterns(devInfo, BaseName)
}

class InvalidInternalModelException(msg: String = "") extends Exception(msg)
