/*
 * Derives a system id from bound information-model variables and network interface data, then
 * writes it to the system id path. A network update stores the interface map and then starts the
 * bindings, recomputes the id or waits for binding to finish, and every bound-variable change also
 * recomputes it. The id is the product type id plus serial number, else the AI module type id plus
 * serial number, else the first non-empty MAC address, else an empty string. Once the
 * product-based id is available, the actor drops its bindings and stops itself.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor._
import com.renvaro.controller.common.informationmodel.binding._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka._
import com.renvaro.controller.utils.net.NetworkUtils.InterfaceProperties
import com.renvaro.controller.utils.net.AddressesUpdated

/**
 * Logic actor for retrieval of the controller system id.
 */
class UniqueIdentifierLogicActor private[logic](
                                                 val informationModelRoot: ActorRef,
                                                 systemIdPath: CanonicalPath,
                                                 productTypeIdPath: CanonicalPath,
                                                 serialNumberPath: CanonicalPath,
                                                 aiModuleTypeIdPath: CanonicalPath,
                                                 aiModuleSerialNumberPath: CanonicalPath) extends InboundVariablesActorWithLifeCycle with AkkaLogging {

  val includeOwnChanges = false
  /**
   * Replaced whole on each accepted AddressesUpdated and read only by fallBackTwo, so the MAC
   * fallback reflects the latest accepted update.
   */
  private[this] var interfaces: Map[String, InterfaceProperties] = Map.empty

  /**
   * systemIdPath is not bound here because the actor only writes to it; these four are the inputs.
   */
  override protected def initialBoundVariables: Seq[VariableWithBinding[_]] =
    Seq(boundSerialNumber, boundProductTypeId, boundAiModuleTypeId, boundAiModuleSerialNumber)

  private[this] val boundSerialNumber: BoundVariable[String] = BoundVariable[String](serialNumberPath)(ValueType.StringValueType)
  private[this] val boundProductTypeId: BoundVariable[String] = BoundVariable[String](productTypeIdPath)(ValueType.StringValueType)

  private[this] val boundAiModuleTypeId: BoundVariable[String] = BoundVariable[String](aiModuleTypeIdPath)(ValueType.StringValueType)
  private[this] val boundAiModuleSerialNumber: BoundVariable[String] = BoundVariable[String](aiModuleSerialNumberPath)(ValueType.StringValueType)

  override def receive: Receive =  receiveNetworkUpdate orElse receiveBoundVariable orElse unhandled

  def receiveNetworkUpdate: Receive = {
    // Taken only while neither a product nor an AI module id can be assembled; otherwise the
    // message falls through to receiveBoundVariable and then unhandled.
    case AddressesUpdated(incoming) if preferred.orElse(fallbackOne).isEmpty =>
      interfaces = incoming
      // Empty inBindings marks the first network update, so bindings are only set up after an
      // interface map exists.
      if(inBindings.isEmpty) {
        initializeBindings()
      } else if(isBindingInitialized) {
        updateUniqueId()
      } else {
        // The bindings are not yet initialized. Once binding completes,
        // the latest interface information is taken into account,
        // so updating the id here is not necessary.
        logger.debug("Received additional network update while initializing bindings. Waiting for onBindingComplete before updating System Id.")
      }
  }

  def unhandled: Receive = {
    case x =>
      logger.debug(s"Unhandled message $x.")
  }

  override protected def onBoundVariablesChanged(): Unit = {
    updateUniqueId()
  }

  /**
   * A variable still waiting for initial data counts as missing, and so does an empty string.
   */
  private[this] def hasProductTypeId: Boolean = variableValue(boundProductTypeId).quality != Quality.BadWaitingForInitialData && value(boundProductTypeId).nonEmpty

  private[this] def hasProductSerialNumber:Boolean = variableValue(boundSerialNumber).quality != Quality.BadWaitingForInitialData && value(boundSerialNumber).nonEmpty

  private[this] def hasAiModuleTypeId: Boolean = variableValue(boundAiModuleTypeId).quality != Quality.BadWaitingForInitialData &&  value(boundAiModuleTypeId).nonEmpty

  private[this] def hasAiModuleSerialNumber:Boolean = variableValue(boundAiModuleSerialNumber).quality != Quality.BadWaitingForInitialData && value(boundAiModuleSerialNumber).nonEmpty

  private[this] def determineId: String = {
    // Example: product type "A" with an empty serial gives None, so AI module "M" and "7" yield
    // "M/7" after a warning.
    preferred
      .orElse{
        logger.warn("Either product serial number or product type id is missing. Falling back to ai module identifiers to assemble system id.")
        fallbackOne
      }
      .orElse{
        logger.warn("Neither product identifiers nor ai module identifiers were available. Falling back to MAC address as system id.")
        fallBackTwo
      }
      .getOrElse{
        logger.error("Unable to retrieve local network mac address as last resort, leaving 'system id' empty.")
        ""
      }
  }

  def updateUniqueId() = {
    val id: String = determineId
    // The write happens on every call, even for a fallback or empty id, so the system id always
    // shows the best value known so far.
    informationModelRoot !<- AddressedV2(systemIdPath, SessionData.defaultSystem, Write(VariableValue(id)(ValueType.StringValueType)))
    // Only unbind and stop once the preferred id is available. Otherwise, keep retrying until something becomes available.
    if(preferred.nonEmpty) {
      // Only reached for the product-based id, which no later change can outrank; a fallback id
      // leaves the actor running so it can be replaced.
      removeBinding(inBindings)
      context.stop(self)
    }
  }


  private[this] def preferred: Option[String] = {
    if(hasProductTypeId && hasProductSerialNumber)
      // Example: type "X200" and serial "12345" give "X200/12345".
      Some(value(boundProductTypeId) + UniqueIdentifierLogicActor.Separator +  value(boundSerialNumber))
    else
      None
  }

  private[this] def fallbackOne: Option[String] = {
    if(hasAiModuleTypeId && hasAiModuleSerialNumber)
      Some(value(boundAiModuleTypeId) + UniqueIdentifierLogicActor.Separator +  value(boundAiModuleSerialNumber))
    else
      None
  }

  /**
   * collectFirst follows the map's iteration order, so with several interfaces the chosen MAC is
   * not tied to any particular interface.
   */
  private[this] def fallBackTwo: Option[String] = interfaces.values.collectFirst{
    case properties if properties.macAddress.nonEmpty => properties.macAddress
  }



}

object UniqueIdentifierLogicActor {

  /**
   * Shared by the product-based and AI module ids so both have the same type/serial shape.
   */
  private val Separator = "/"

  def props(informationModelRoot: ActorRef,
            systemIdPath: CanonicalPath,
            productTypeIdPath: CanonicalPath,
            serialNumberPath:CanonicalPath,
            aiModuleTypeIdPath: CanonicalPath,
            aiModuleSerialNumberPath:CanonicalPath) =
    // The constructor is private to the logic package, so code outside it creates the actor
    // through these Props.
    Props(new UniqueIdentifierLogicActor(informationModelRoot, systemIdPath, productTypeIdPath, serialNumberPath,aiModuleTypeIdPath,aiModuleSerialNumberPath))
}
