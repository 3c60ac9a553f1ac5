/*
 * Discovers a tree of components from the requested root paths by asking the information model
 * actor about each component's sub-component collection, preventive maintenance node and name.
 * Each reply fills in a builder for that component. researchComponent registers a builder in the
 * path-keyed map and sends the three queries. The receive handlers route each reply back to its
 * builder by the canonicalized parent path, and they research any newly found children. After
 * replies, the roots are checked; once all report initialized, the built components go to the
 * parent and the actor stops itself.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import akka.actor.{Actor, ActorRef, PoisonPill}
import com.renvaro.controller.common.informationmodel.constants.DeviceElements.ComponentsElement
import com.renvaro.controller.common.informationmodel.constants.BaseElements.{DomainVersionElement, ItemNameElement}
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements.PreventiveMaintenanceElement
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.patterns.{ComponentCollection, PreventiveMaintenancePattern}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, `*::`}
import com.renvaro.controller.common.informationmodel.variables.ValueOnly
import com.renvaro.controller.common.informationmodel.variables.ValueType.StringValueType

import scala.annotation.tailrec

/** Actor to walk through components hierarchy from specified root */
protected[maintenance] class ComponentHierarchyWalkerActor(informationModelRoot: ActorRef, initialComponentsRequest: ComponentHierarchyWalkerActor.ComponentsRequest) extends Actor {
  import ComponentHierarchyWalkerActor._

  /**
   * Holds every builder still in the walk, keyed by canonical path; replies for paths missing here
   * are dropped by the Option foreach.
   */
  private[this] var components: Map[CanonicalPath, Component.Builder] = Map.empty
  /**
   * Set in requestRoots, which preStart calls before any message is handled, so it is never null
   * when checked.
   */
  private[this] var rootComponents: Seq[Component.Builder] = _
  private[this] var componentsRequest: ComponentsRequest = initialComponentsRequest
  /**
   * Stops a second response, or a restart, after the PoisonPill is queued but not yet processed.
   */
  private[this] var isStopping: Boolean = false

  private[this] def researchComponent(componentBuilder: Component.Builder) = {
    components = components.updated(componentBuilder.path, componentBuilder)
    // Subscribing rather than reading means later changes to the collection arrive as Changed
    // messages with a previous value, which the second case of handleSubComponents handles.
    informationModelRoot ! AddressedV2(componentBuilder.path / ComponentsElement, SessionData.defaultSystem, Subscribe(SubscriptionProperties.forDomain()))
    informationModelRoot ! AddressedV2(componentBuilder.path / PreventiveMaintenanceElement, SessionData.defaultSystem, Browse)
    informationModelRoot ! AddressedV2(componentBuilder.path / ItemNameElement, SessionData.defaultSystem, Read)
  }

  private[this] def handleInitializedComponents(): Unit = {
    // Replies can keep arriving after every root is built; the flag keeps this block from running
    // twice.
    if (!isStopping && rootComponents.forall(_.isInitialized)) {
      val components = rootComponents.map(_.create)
      context.parent ! ComponentsResponse(componentsRequest, components)
      isStopping = true
      self ! PoisonPill
    }
  }

  /** Paths of the given components and of all their descendants */
  private[this] def totalSubComponents(subComponents: Seq[Component.Builder]): Seq[CanonicalPath] = {
    // Works through a queue: each component's direct children are added to the result, and
    // children with their own children are queued. For root A with child B and grandchild C, the
    // whole call yields A, B, C.
    @tailrec def totalSubComponentsRec(subComponents: Seq[Component.Builder], result: Seq[CanonicalPath]): Seq[CanonicalPath] = {
      subComponents match {
        case Seq() => result
        case Seq(component, tail @ _*) =>
          val subComponents = component.currentSubComponents.map(_.path)
          val withSubComponents = component.currentSubComponents.filter(_.currentSubComponents.nonEmpty)
          totalSubComponentsRec(tail ++ withSubComponents, result ++ subComponents)
      }
    }

    (subComponents.map(_.path)) ++ totalSubComponentsRec(subComponents, Seq.empty)
  }

  private[this] def handleSubComponents: Receive = {
    // A None previous value marks the first notification of the subscription, so every listed
    // entry is a new child.
    case Changed(componentsPath @ path *:: ComponentsElement, None, DomainInfo(_, initialSubComponents, ComponentCollection)) =>
      components.get(path.canonicalized).foreach { component =>
        // The domain version entry appears in the collection listing but is not a component.
        val subComponents = initialSubComponents
          .withFilter(_ != DomainVersionElement)
          .map(c => Component.builder((componentsPath / c).canonicalized))

        component.setSubComponents(subComponents)
        component.setHasSubComponentsPath(true)
        subComponents.foreach(researchComponent)

        // With no children to research, no further replies may come for this component, so
        // completion is checked here.
        if (subComponents.isEmpty)
          handleInitializedComponents()
      }

    // Children are matched by their last path element, so builders that are kept retain what they
    // already learned.
    case Changed(componentsPath @ path *:: ComponentsElement, Some(_), DomainInfo(_, newSubComponentsOrigin, ComponentCollection)) =>
      components.get(path.canonicalized).foreach { component =>
        val newSubComponents = newSubComponentsOrigin.filterNot(_ == DomainVersionElement)
        val (existedSubComponents, removedSubComponents) = component.currentSubComponents.partition(
          componentElement => newSubComponents.contains(componentElement.path.last)
        )

        val existedSubComponentElements = existedSubComponents.map(_.path.last).toSet
        val addedSubComponents = (newSubComponents.toSet -- existedSubComponentElements).map(c => Component.builder((componentsPath / c).canonicalized))
        // Dropping removed subtrees from the map makes late replies for them fall through the
        // lookup.
        components = components -- totalSubComponents(removedSubComponents)

        component.setSubComponents(existedSubComponents ++ addedSubComponents)
        component.setHasSubComponentsPath(true)
        addedSubComponents.foreach(researchComponent)

        if (addedSubComponents.isEmpty)
          handleInitializedComponents()
      }

    // A component without a components element is a leaf; completion is checked even if the path
    // is no longer tracked.
    case PathNotFound(path *:: ComponentsElement, _, _) =>
      components.get(path.canonicalized).foreach { component =>
        component.setSubComponents(Seq.empty)
        component.setHasSubComponentsPath(false)
      }
      handleInitializedComponents()
  }

  private[this] def handlePreventiveMaintenance: Receive = {
    case BrowseResponse(path @ componentPath *:: PreventiveMaintenanceElement, DomainInfo(_, _, PreventiveMaintenancePattern)) =>
      components.get(componentPath.canonicalized).foreach(_.setPreventiveMaintenance(path.canonicalized))
      handleInitializedComponents()
    // Only a failed Browse, as sent by researchComponent, marks the maintenance node as absent.
    case PathNotFound(componentPath *:: PreventiveMaintenanceElement, _, Browse) =>
      components.get(componentPath.canonicalized).foreach(_.preventiveMaintenanceNotExist())
      handleInitializedComponents()
  }

  private[this] def handleComponentName: Receive = {
    case ReadResponse(componentPath *:: ItemNameElement, ValueOnly(StringValueType(name))) =>
      components.get(componentPath.canonicalized).foreach(_.setName(name))
      handleInitializedComponents()
  }

  private[this] def handlePendingRequest: Receive = {
    case ComponentsPendingRequest(request) =>
      if (!isStopping)
        requestRoots(request)
      else
        // Once the response is sent the actor is about to stop, so the request goes back to the
        // parent instead of being dropped.
        context.parent ! PendingRequestUnhandled(request)
  }

  override def preStart(): Unit = {
    requestRoots(initialComponentsRequest)
  }

  private[this] def requestRoots(request: ComponentsRequest): Unit = {
    // Clearing the map means replies still in flight for the previous request are ignored unless
    // the new walk reaches the same paths.
    components = Map.empty
    componentsRequest = request
    rootComponents = request.componentsPath.map(c => Component.builder(c))
    rootComponents.foreach(researchComponent)
  }

  def receive: Receive =
    // handlePendingRequest is tried first; a message that no handler matches goes to unhandled.
    handlePendingRequest orElse
    handleSubComponents orElse
    handlePreventiveMaintenance orElse
    handleComponentName
}

protected[maintenance] object ComponentHierarchyWalkerActor {
  protected[maintenance] case class ComponentsRequest(root: Option[CanonicalPath], componentsPath: Seq[CanonicalPath]){
    /**
     * With no root this gives "RootComponentHierarchyWalker"; otherwise slashes in the path's
     * string form become underscores ahead of the same suffix.
     */
    val requestActorName: String = {
      root.fold("Root")(_.toString.replace('/', '_')) + "ComponentHierarchyWalker"
    }
  }
  protected[maintenance] case class ComponentsResponse(request: ComponentsRequest, components: Seq[Component])
  protected[maintenance] case class PendingRequestUnhandled(request: ComponentsRequest)
  protected[maintenance] case class ComponentsPendingRequest(request: ComponentsRequest)
}
