/*
 * Keeps an in-memory tree of a device's components under basePath, loaded by
 * ComponentHierarchyWalkerActor children and refreshed through subscriptions on each component's
 * Components element. From that tree it binds each component's operational readiness variable and
 * recomputes aggregate readiness bottom-up. It writes changed aggregates and a key aggregate,
 * built from the configured key items, back to the information model, and disqualifies the device
 * when that key aggregate is Bad and disqualification on low health is enabled. It also runs a
 * preventive maintenance monitor child per maintenance path and one events generator child over
 * all readiness paths, recreating them as the tree changes. Children whose names are still held by
 * stopping actors are watched, and the pending maps shared by the receive handlers restart them on
 * Terminated.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import akka.actor._
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.binding.{BoundVariable, InboundVariablesActorWithLifeCycle, OptionalBoundVariable}
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, DeviceElements}
import com.renvaro.controller.common.informationmodel.constants.device.{ComponentElements, MaintenanceQualificationElements}
import com.renvaro.controller.common.informationmodel.events.{Event, EventDefinition2, EventSink, Events}
import com.renvaro.controller.common.informationmodel.logic.EventGeneratingPathMonitorActor
import com.renvaro.controller.common.informationmodel.logic.maintenance.ComponentHierarchyWalkerActor._
import com.renvaro.controller.common.informationmodel.logic.maintenance.PreventiveMaintenanceHierarchyMonitorActor.{EnsureOperationalReadiness, EnsureOperationalReadinessTimeOut, OperationalReadinessEventGenerators, PathToPreventiveMaintenance, preventiveMaintenanceMonitorName}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.patterns.ComponentCollection
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists.{OperationalReadiness, QualificationStatus, Quality}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness.Symbol
import com.renvaro.controller.common.informationmodel.variables.{SimpleValueType, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLogging

import scala.concurrent.duration._

/** Actor implements monitoring for components operational readiness and preventive maintenance and performs necessary actions
  * when PM expired or key components operational readiness falls down
  */
protected[maintenance] class PreventiveMaintenanceHierarchyMonitorActor private[maintenance](val informationModelRoot: ActorRef,
                                                          val basePath: Path,
                                                          isQualificationSupport: Boolean,
                                                          cyclesSupport: Option[CycleNames],
                                                          preventiveMaintenanceMonitors: PathToPreventiveMaintenance = PartialFunction.empty
                                                         )(implicit eventSink: EventSink)
  extends InboundVariablesActorWithLifeCycle with AkkaLogging with PathResolving {

  /**
   * Each failing child is handled on its own with Akka's default decider; a child that fails more
   * than five times within two seconds is stopped instead of being restarted again.
   */
  override def supervisorStrategy: SupervisorStrategy =
    OneForOneStrategy(maxNrOfRetries = 5, withinTimeRange = 2.seconds)(SupervisorStrategy.defaultDecider)

  /**
   * Its value is handed to replaceAllBoundVariables on every rebind in updateHealthCalculation.
   */
  val includeOwnChanges: Boolean = true

  /**
   * Paths under the maintenance and qualification element, resolved through PathResolving. Their
   * upper-case names make the case patterns in afterBoundVariableChanged compare against them as
   * constants instead of binding new names.
   */
  protected[this] val MaintenanceAndQualificationPath: CanonicalPath = resolvePath(MaintenanceQualificationElements.MaintenanceAndQualificationElement)
  protected[this] val PreventiveMaintenanceItemsKeyPath: CanonicalPath = resolvePath(MaintenanceQualificationElements.MaintenanceAndQualificationElement / MaintenanceQualificationElements.KeyPreventiveMaintenancesElement)
  protected[this] val KeyAggregateOperationalReadinessPath: CanonicalPath = resolvePath(MaintenanceQualificationElements.MaintenanceAndQualificationElement / ComponentElements.KeyAggregateOperationalReadinessElement)
  protected[this] val DisqualifyOnLowDeviceHealthPath: CanonicalPath = resolvePath(MaintenanceQualificationElements.MaintenanceAndQualificationElement / MaintenanceQualificationElements.DisqualifyOnLowDeviceHealthElement)
  protected[this] val QualifiedStatusPath: CanonicalPath = resolvePath(MaintenanceQualificationElements.MaintenanceAndQualificationElement / MaintenanceQualificationElements.QualifiedStatusElement)

  /**
   * Device-level variables bound for the actor's whole life; updateHealthCalculation re-adds them
   * on every rebind next to the per-component readiness variables. The key items are paths
   * relative to the maintenance element.
   */
  private[this] val keyAggregateOperationalReadiness = BoundVariable[Symbol](KeyAggregateOperationalReadinessPath)
  private[this] val preventiveMaintenanceItems = BoundVariable[Seq[Path]](PreventiveMaintenanceItemsKeyPath)
  private[this] val disqualifyOnLowDeviceHealth = OptionalBoundVariable[Boolean](DisqualifyOnLowDeviceHealthPath)

  /**
   * Child name of the events generator. createEventsGenerator looks it up to choose between a
   * direct start and stop-then-restart, because a child name stays taken until the old actor has
   * terminated.
   */
  private[this] val EventGeneratorName: String = "OperationalReadinessEventsGenerator"
  /** Contains all component hierarchy in memory to avoid IM tree walks */
  private[this] var rootComponent: Option[ComponentCache] = None
  /** Pending request in case previous request actor not yet died */
  private[this] var pendingToRestartRequests: Map[ActorRef, ComponentsRequest] = Map.empty
  /** Events generator actor waiting to stop in case of the structure change */
  private[this] var stoppingEventGeneratorActor: ActorRef = context.system.deadLetters

  /** Pending restarting Preventive Maintenance actors for subcomponents */
  private[this] var pendingPMMonitorsRestart: Map[ActorRef, CanonicalPath] = Map.empty

  /**
   * Readiness is first computed here, once all bound variables have values, as one full bottom-up
   * pass over the cached tree.
   */
  override protected def onBindingComplete(): Unit = {
    super.onBindingComplete()
    calculateRootOperationalReadiness()
  }

  override protected def afterBoundVariableChanged(changed: Changed[VariableValue[_]]): Unit = {
    super.afterBoundVariableChanged(changed)
    changed.path match {
      // A new list of key items changes which components feed the key aggregate, so only that
      // value is recomputed.
      case PreventiveMaintenanceItemsKeyPath =>
        calculateKeyAggregateOperationalReadiness()

      // Either input of the disqualification rule changed. Disqualified is written only when
      // qualification is supported, the key aggregate is Bad and the optional flag is present and
      // true; an absent flag counts as false. Nothing here writes a qualified status back.
      case KeyAggregateOperationalReadinessPath | DisqualifyOnLowDeviceHealthPath =>
        if(isQualificationSupport) {
          // new key componetns operationalreadiness and/or disqualifyonlowreadiness set
          // check if need to disqualify machine
          if (value(keyAggregateOperationalReadiness) == OperationalReadiness.Bad &&
            valueOption(disqualifyOnLowDeviceHealth).exists(it => it)) {
            informationModelRoot ! AddressedV2(
              path = QualifiedStatusPath,
              sessionData = SessionData.defaultSystem,
              operation = Write(VariableValue(QualificationStatus.Disqualified)(implicitly, SessionData.defaultSystem.subjectId)))
          }
        }

      // Every other bound path is a component's OperationalReadiness variable. Its parent path
      // names the component, whose readiness is recomputed and pushed upward for as long as
      // aggregates keep changing.
      case componentPath *:: ComponentElements.OperationalReadinessElement =>
        findComponent(componentPath.canonicalized)
          .foreach(c => calculateOperationalReadinessFrom(c))
    }
  }

  /**
   * Loading starts from the device itself: a request with no parent and the base path as its only
   * component, answered by the first ComponentsResponse case below.
   */
  override def preStart(): Unit = {
    requestComponentsHierarchy(parentComponent = None, components = Seq(basePath.canonicalized))
  }

  /**
   * Order matters. The first two handlers match Terminated only for actors in their own pending
   * state, while handleComponentsWalkerResponses takes every other Terminated, so it must come
   * after them. Bound variable messages are tried last.
   */
  override def receive: Receive =
    handlePreventiveMaintenanceMonitorRestart orElse
    handleEventGeneratorRestart orElse
    handleComponentsWalkerResponses orElse
    handleComponentsChanges orElse
    handleOperationalReadinessGuard orElse
    receiveBoundVariable

  private[this] def handlePreventiveMaintenanceMonitorRestart: Receive = {
    // A monitor whose name was still held by a stopping actor is created again now that the name
    // is free, and its pending entry is dropped.
    case Terminated(diedActor) if pendingPMMonitorsRestart.contains(diedActor) =>
      pendingPMMonitorsRestart.get(diedActor)
        .foreach { pmPath =>
          context.actorOf(
            monitorActorProps(pmPath, basePath, informationModelRoot),
            name = PreventiveMaintenanceHierarchyMonitorActor.preventiveMaintenanceMonitorName(pmPath))

          pendingPMMonitorsRestart = pendingPMMonitorsRestart - diedActor
        }
  }

  private[this] def handleEventGeneratorRestart: Receive = {
    // Matches only the generator stopped by createEventsGenerator. The replacement is built from
    // the tree as it is now, and the marker goes back to deadLetters so no later Terminated
    // matches it.
    case Terminated(diedActor) if diedActor == stoppingEventGeneratorActor =>
      // create events generator version corresponding current hierarchy version
      rootComponent.foreach( root => startEventsGenerator(root))
      stoppingEventGeneratorActor = context.system.deadLetters
  }

  private[this] def handleComponentsWalkerResponses: Receive = {
      // Any remaining Terminated: if a walker request was parked for this actor, a new walker is
      // started under the freed name; otherwise the message is ignored.
      case Terminated(diedActor) =>
      pendingToRestartRequests.get(diedActor)
        .foreach( pendingRequest => {
        startRequestActor(pendingRequest)
        pendingToRestartRequests = pendingToRestartRequests - diedActor
      })

    case PendingRequestUnhandled(request) =>
      // request not processed since actor in Terminating state
      // check if actor not yet died to restart it
      context.child(request.requestActorName) match {
        // The old walker is still a child. It is watched and the request parked, keyed by the
        // sender of this message, until the Terminated case above restarts it with that key.
        case Some(diedActor) =>
          context.watch(diedActor)
          pendingToRestartRequests = pendingToRestartRequests updated (sender(), request)
        case None =>
          // start it again
          startRequestActor(request)
      }

    // Answer to the preStart request; its single response becomes the new root. All components get
    // maintenance monitors, but with false only those having a Components path are subscribed.
    // Then variables are rebound, the generator is recreated and the guard is scheduled.
    case ComponentsResponse(ComponentsRequest(None, _), Seq(componentResponse)) =>
      val component = ComponentCache.createFrom(componentResponse)
      rootComponent = Some(component)

      // The root is not part of totalSubComponents, so it is prepended here, as in the other
      // whole-tree passes.
      val allComponents = component +: component.totalSubComponents
      updatePreventiveMaintenanceMonitors(
        Seq.empty,
        allComponents
      )

      subscribeSubComponents(allComponents, false)

      updateHealthCalculation()

      createEventsGenerator()
      engageOperationalReadinessGuardTimeout()

    // Answer to a reload under one cached parent. Example: old children A with child A1 and new
    // children A, A1 and B give old descendants {A, A1} and new {A, A1, B}, so only B's
    // maintenance path, if any, gets a new monitor.
    case ComponentsResponse(ComponentsRequest(Some(parentComponent), _), components) =>
      findComponent(parentComponent)
        .foreach ( foundComponent => {
          // Descendants are collected before the children are replaced, so the monitor diff can
          // compare the old and the new subtree.
          val oldComponents: Seq[ComponentCache] = foundComponent.subComponents ++ foundComponent.subComponents.flatMap(_.totalSubComponents)
          foundComponent.subComponents = components

          val newComponents: Seq[ComponentCache] = foundComponent.subComponents ++ foundComponent.subComponents.flatMap(_.totalSubComponents)
          updatePreventiveMaintenanceMonitors(
            oldComponents = oldComponents,
            newComponents = newComponents)

          // Every new descendant is subscribed here, whether or not it has a Components path,
          // through the default flag of subscribeSubComponents.
          subscribeSubComponents(foundComponent.totalSubComponents)
          updateHealthCalculation()
          createEventsGenerator()
          engageOperationalReadinessGuardTimeout()
      })
  }

  private[this] def handleComponentsChanges: Receive = {
      // Cases are tried in order, so an existing Components element that became empty is handled
      // first and the next case only sees non-empty lists. Here monitors of the direct
      // subcomponents are stopped, the subtree is dropped and variables are rebound.
      case Changed(parent *:: DeviceElements.ComponentsElement, oldState, DomainInfo(_, Seq(), ComponentCollection))
        if oldState.isDefined =>
      // all components were deleted
      findComponent(parent.canonicalized)
        .foreach(foundComponent => {
        updatePreventiveMaintenanceMonitors(
          oldComponents = foundComponent.subComponents,
          newComponents = Seq.empty)
        foundComponent.subComponents = Seq.empty
        updateHealthCalculation()
      })

    case Changed(path @ (componentPath *:: DeviceElements.ComponentsElement), oldState, DomainInfo(_, newSubComponents, ComponentCollection))
      if oldState.isDefined =>

      // The domain version entry is not a component and is filtered out; each remaining child name
      // becomes an absolute canonical path, and the whole list is reloaded under this parent.
      val subComponentPaths = newSubComponents.withFilter(_ != BaseElements.DomainVersionElement).map(c => (path / c).canonicalized)
      requestComponentsHierarchy(parentComponent = Some(componentPath.canonicalized), components = subComponentPaths)

    case Changed(path @ (componentPath *:: DeviceElements.ComponentsElement), oldState, DomainInfo(_, newSubComponents, ComponentCollection))
      // No previous state, as in a first reply after subscribing. The subtree is reloaded only
      // when the set of direct child paths differs from the cache. Example: cached {A, B} and
      // reported [B, A] are equal as sets, so nothing is requested.
      if oldState.isEmpty =>
      // components may or may not changed

      findComponent(componentPath.canonicalized)
        .foreach(foundComponent => {
          val cachedComponents = foundComponent.subComponents.map(_.path).toSet
          val actualComponents = newSubComponents
            .withFilter(_ != BaseElements.DomainVersionElement)
            .map(c => (path / c).canonicalized)

          if(cachedComponents != actualComponents.toSet) {
            requestComponentsHierarchy(parentComponent = Some(componentPath.canonicalized), components = actualComponents)
          }
        })

    // React to subscription response. Some old info model device version are still do not used to support subscription on domain device element
    case PathNotFound(parent *:: DeviceElements.ComponentsElement, _, _: Subscribe) =>
      // The component has no Components element, so any cached subcomponents are dropped along
      // with their monitors; a component that is already empty is left as it is.
      findComponent(parent.canonicalized)
        .foreach(foundComponent => {
          if (foundComponent.subComponents.length != 0) {
            updatePreventiveMaintenanceMonitors(
              oldComponents = foundComponent.subComponents,
              newComponents = Seq.empty)
            foundComponent.subComponents = Seq.empty
            updateHealthCalculation()
          }
        })
  }

  private[this] def handleOperationalReadinessGuard: Receive = {
    // Guard tick: the whole tree is recomputed with every quality treated as Good, so components
    // still waiting for initial data count as DontCare and aggregates held back until now get
    // written.
    case EnsureOperationalReadiness =>
      calculateRootOperationalReadiness(respectQuality = false)
  }

  /** Updates or sends variable to the information model */
  private[this] def updateIMOperationalReadiness(component: ComponentCache, oldReadiness: ComponentCache.QualitativeOperationalReadiness, oldAggregateReadiness: ComponentCache.QualitativeOperationalReadiness): Unit = {
    // The aggregate is written only when it changed during this calculation and its quality is no
    // longer waiting for initial data; value and quality are sent together in one write.
    val readiness = component.aggregateReadiness

    if(oldAggregateReadiness != readiness) {
      if(component.aggregateReadiness.quality != Quality.BadWaitingForInitialData) {
        val path = component.path / ComponentElements.AggregateOperationalReadinessElement
        val data = SessionData.defaultSystem
        informationModelRoot ! AddressedV2(
          path,
          data,
          Write(VariableValue(
            component.aggregateReadiness.readiness,
            quality = component.aggregateReadiness.quality)(OperationalReadiness.ValueType, SessionData.defaultSystem.subjectId)))
      }
    }
  }

  private[this] def calculateKeyAggregateOperationalReadiness(): Unit =
    rootComponent
      .foreach(root => {
        // Key items are relative to the maintenance element and are made absolute and canonical
        // here, so they can be compared with cached component paths.
        val absoluteKeyComponentItems = value(preventiveMaintenanceItems)
          .map(p => (MaintenanceAndQualificationPath ++ p).canonicalized)

        val allComponents = root +: root.totalSubComponents
        val startOR = ComponentCache.QualitativeOperationalReadiness(OperationalReadiness.DontCare, Quality.Good)

        // Values are folded with OperationalReadiness.aggregate and qualities with
        // Quality.combine, starting from DontCare with Good quality. An empty key list therefore
        // yields DontCare/Good, and a key path matching no cached component contributes nothing.
        val keyAggregateOR = allComponents
          .filter(c => absoluteKeyComponentItems.contains(c.path))
          .foldLeft(startOR)((a, b) => {
          ComponentCache.QualitativeOperationalReadiness(
            OperationalReadiness.aggregate(a.readiness, b.readiness.readiness),
            Quality.combine(a.quality, b.readiness.quality))
        })

        val keyAggregateOperationalReadinessVariable = variableValue(keyAggregateOperationalReadiness)

        // A result still waiting for initial data is not written; otherwise it is sent only when
        // value or quality differs from what the bound variable already holds.
        if(keyAggregateOR.quality != Quality.BadWaitingForInitialData) {
          val unchanged = keyAggregateOperationalReadinessVariable.value == keyAggregateOR.readiness &&
            keyAggregateOperationalReadinessVariable.quality == keyAggregateOR.quality

          if(!unchanged) {
            informationModelRoot ! AddressedV2(
              KeyAggregateOperationalReadinessPath,
              sessionData = SessionData.defaultSystem,
              operation = Write(VariableValue(keyAggregateOR.readiness, quality = keyAggregateOR.quality)(OperationalReadiness.ValueType, SessionData.defaultSystem.subjectId)))
          }
        }
    })

  /** Finds quality of aggregate operational readiness and sends it to the IM if needed */
  private[this] def calculateComponentOperationalReadiness(component: ComponentCache, respectQuality: Boolean = true): Unit = {
    // Both previous values are captured before the update, so updateIMOperationalReadiness can
    // tell whether the aggregate changed.
    val oldReadiness = component.readiness
    val oldAggregateReadiness = component.aggregateReadiness

    // A bound readiness still waiting for initial data counts as DontCare, and with respectQuality
    // false its quality is reported as Good whatever the variable holds. A component with no
    // readiness variable is DontCare with Good quality.
    val readiness = {
      component.operationalReadiness match {
        case Some(operationalReadiness) =>
          val operationalReadinessVv = variableValue(operationalReadiness)
          ComponentCache.QualitativeOperationalReadiness(
            if (variableValue(operationalReadiness).quality != Quality.BadWaitingForInitialData) operationalReadinessVv.value
            else OperationalReadiness.DontCare,
            if (respectQuality) operationalReadinessVv.quality else Quality.Good)

        case None =>
          ComponentCache.QualitativeOperationalReadiness(OperationalReadiness.DontCare, Quality.Good)
      }
    }

    component.readiness = readiness
    // we need always update aggregate readiness since quality of child can be changed from good to bad and we still need current aggregation recalculated
    // TODO: optimize readiness calculation
    component.updateAggregateReadiness()
    updateIMOperationalReadiness(component, oldReadiness, oldAggregateReadiness)
  }

  /** Calculates operation readiness for all nodes of the component hierarchy */
  private[this] def calculateRootOperationalReadiness(respectQuality: Boolean = true): Unit = {

    // Bottom-up pass: the components with the largest rank in the working set are computed first
    // and then replaced by their parents. Example: leaves X (rank 2) and Y (rank 1), where X's
    // parent P has rank 1; X is computed alone, then P and Y together, then P's parent.
    def calculateOperationalReadinessRec(components: Seq[ComponentCache]): Unit = {
      if (components.nonEmpty) {
        val bottomRank = components.maxBy(_.rank).rank
        // Grouping by top/bottom components
        val (bottomComponents, tail) = components.partition(_.rank == bottomRank)

        bottomComponents.foreach(calculateComponentOperationalReadiness(_, respectQuality))

        // Parents go through toSet, so a parent of several children in the same round is added
        // once.
        calculateOperationalReadinessRec(
          tail ++ bottomComponents.flatMap(_.parent).toSet)
      }
    }

    rootComponent.foreach { root =>
      // The root is not in totalSubComponents, so it is added here. A root with subcomponents is
      // reached as a parent; a root without subcomponents starts the pass as a leaf.
      calculateOperationalReadinessRec((root +: root.totalSubComponents).filter(_.subComponents.isEmpty))
      // The key aggregate is refreshed last because it reads the component readiness values just
      // computed.
      calculateKeyAggregateOperationalReadiness()
    }
  }

  /** Calculates operation readiness for part of the component hierarchy starting from component and going upper to the root */
  private[this] def calculateOperationalReadinessFrom(component: ComponentCache): Unit = {
    // Walks upward from the changed component and stops at the first component whose aggregate did
    // not change, since the ancestors' inputs are then unchanged too; the key aggregate is
    // recomputed once at the end.
    def calculateOperationalReadinessFromRec(component: ComponentCache): Unit = {
      val oldReadiness = component.aggregateReadiness

      calculateComponentOperationalReadiness(component)

      component.parent match {
        case Some(componentParent) if oldReadiness != component.aggregateReadiness =>
          calculateOperationalReadinessFromRec(componentParent)
        case _ =>
      }
    }
    calculateOperationalReadinessFromRec(component)
    calculateKeyAggregateOperationalReadiness()
  }

  /** Creates and starts ComponentHierarchyWalkerActor actor with specified parameters
    * @param request parameters of the components request
    */
  private[this] def startRequestActor(request: ComponentsRequest): Unit = {
    // The child name comes from the request, so only one walker per request name can exist at a
    // time; callers check that name before starting one.
    context.actorOf(
      props = Props(new ComponentHierarchyWalkerActor(informationModelRoot, request)),
      name = request.requestActorName
    )
  }

  /** Retrieves components hierarchy
    *
    * @param parentComponent parent component where requested components are positioned
    * @param components path of the components which sub components should be found
    */
  private[this] def requestComponentsHierarchy(parentComponent: Option[CanonicalPath], components: Seq[CanonicalPath]): Unit = {
    val request = ComponentsRequest(parentComponent, components)

    // A walker with this name is still a child, so the request is handed to it. If it is already
    // stopping it answers PendingRequestUnhandled, handled in handleComponentsWalkerResponses.
    context.child(request.requestActorName) match {
      case Some(existedActor) =>
        // depending on existedActor status request can be processed or pended
        existedActor ! ComponentsPendingRequest(request)

      case None =>
        // start it again
        startRequestActor(request)
    }
  }

  /** Creates or recreates operational readiness events generator for rootComponent */
  private[this] def createEventsGenerator(): Unit = {
    // An existing generator is watched and stopped, and its replacement starts in
    // handleEventGeneratorRestart after Terminated, because the name cannot be reused while the
    // old actor is alive. Without a root nothing happens.
    rootComponent.foreach(root => {
      context.child(EventGeneratorName) match {
        case Some(existedActor) =>
          // Need to recreate events generator with new structure on events generator termination
          stoppingEventGeneratorActor = existedActor
          context.watch(stoppingEventGeneratorActor)
          context.stop(stoppingEventGeneratorActor)

        case None =>
          startEventsGenerator(root)
      }
    })
  }

  /** Start new operational readiness events generator for components hierarchy.
    * Current actor does not needs to watch for generator actor since this actor should react only on the IM changes.
    * Components changes are done with child actor restart and generator will be recreated too.
    */
  private[this] def startEventsGenerator(rootComponent: ComponentCache): Unit = {
    // Each component's OperationalReadiness path is mapped to its name; the generator monitors
    // exactly these paths and uses the map to name the component in its events.
    val allComponents = rootComponent +: rootComponent.totalSubComponents

    val mapForEvents: Map[Path, String] =
      allComponents.map(c => (c.path / ComponentElements.OperationalReadinessElement, c.name))(collection.breakOut)

    // Each readiness symbol has its own event definition; a new value whose symbol is missing from
    // this map produces no event.
    context.actorOf(Props(new OperationalReadinessEventGenerators(
      deviceName = rootComponent.name,
      informationModelRoot,
      mapForEvents,
      eventSink,
      eventDefinitions = Map (
        OperationalReadiness.DontCare -> Events.operationalReadinessDontCare,
        OperationalReadiness.Good -> Events.operationalReadinessGood,
        OperationalReadiness.Marginal -> Events.operationalReadinessMarginal,
        OperationalReadiness.Bad -> Events.operationalReadinessBad
      ))), name = EventGeneratorName)
  }

  /**
   * Replaces the whole set of bound variables with the three device variables plus every cached
   * component's readiness variable, so variables of removed components are dropped and those of
   * new ones are added.
   */
  private[this] def updateHealthCalculation(): Unit = {
    rootComponent
      .foreach(component => {
        replaceAllBoundVariables(
          Seq(preventiveMaintenanceItems, keyAggregateOperationalReadiness, disqualifyOnLowDeviceHealth) ++
            (component +: component.totalSubComponents).flatMap(component => component.operationalReadiness),
          includeOwnChanges)
      })
  }

  /**
   * Each call schedules one more guard message after EnsureOperationalReadinessTimeOut. Earlier
   * ones are not cancelled, so several may arrive, each causing a full recomputation.
   */
  private[this] def engageOperationalReadinessGuardTimeout(): Unit = {
    // TODO: solve implicit execution context problem
    implicit val ec =  context.dispatcher
    // On structure change watch dog initiated since operation readiness variables can be updated before actor starts watching those changes
    context.system.scheduler.scheduleOnce(EnsureOperationalReadinessTimeOut, self, EnsureOperationalReadiness)
  }

  /**
   * Linear search: the root itself, else the first descendant with an equal canonical path; None
   * until the first hierarchy response.
   */
  private[this] def findComponent(path: CanonicalPath): Option[ComponentCache] =
    rootComponent.flatMap(root => {
      if(root.path == path) {
        Some(root)
      } else {
        root.totalSubComponents.find(_.path == path)
      }
    })

  /**
   * Monitors follow the difference of maintenance paths between the two lists. diff counts
   * duplicates, so a path listed twice in the new list and once in the old counts as one addition.
   */
  private[this] def updatePreventiveMaintenanceMonitors(oldComponents: Seq[ComponentCache], newComponents: Seq[ComponentCache]): Unit = {
    val oldComponentsPM = oldComponents.flatMap(_.preventiveMaintenancePath)
    val newComponentsPM = newComponents.flatMap(_.preventiveMaintenancePath)

    val addedComponentsPM = newComponentsPM.diff(oldComponentsPM)
    val removedComponentsPM = oldComponentsPM.diff(newComponentsPM)

    // TODO: clear pending to restart path if component was removed too quickly
    addedComponentsPM.foreach(pmPath => {
      val pmName = preventiveMaintenanceMonitorName(pmPath)
      context.child(pmName) match {
        // A child with this name still exists because an earlier stop has not finished. It is
        // watched and the path is queued, and handlePreventiveMaintenanceMonitorRestart creates
        // the monitor on Terminated.
        case Some(pmMonitor) =>
          // PM monitor actor for this component is terminating
          context.watch(pmMonitor)
          pendingPMMonitorsRestart = pendingPMMonitorsRestart updated(pmMonitor, pmPath)

        case None =>
          context.actorOf(
            monitorActorProps(pmPath, this.basePath, informationModelRoot),
            name = pmName)
      }
    })

    removedComponentsPM.foreach(pmPath => {
      // A removed path also cancels any queued restart for it; the old actor is unwatched, so no
      // Terminated arrives to recreate it.
      pendingPMMonitorsRestart.find (_._2 == pmPath).foreach{ case (actor, _) =>
        context.unwatch(actor)
        pendingPMMonitorsRestart = pendingPMMonitorsRestart - actor
      }
      context.child(preventiveMaintenanceMonitorName(pmPath)).foreach(context.stop)
    })
  }

  /**
   * With the flag true every component is subscribed; with false only those whose
   * hasSubComponentsPath is set. Replies to these domain subscriptions reach
   * handleComponentsChanges.
   */
  private[this] def subscribeSubComponents(components: Seq[ComponentCache], noRespectSubComponentsExistence: Boolean = true): Unit =
    components.foreach(component => {
      if (noRespectSubComponentsExistence || component.hasSubComponentsPath) {
        informationModelRoot ! AddressedV2(
          component.path / DeviceElements.ComponentsElement,
          SessionData.defaultSystem,
          Subscribe(SubscriptionProperties.forDomain()))
      }
    })

  /**
   * The injected partial function gets (maintenance path, device path, root) and is used where
   * defined; otherwise the default PreventiveMaintenanceMonitorActor props are built. With the
   * empty default it always falls back.
   */
  private[this] def monitorActorProps(pmPath: Path, devicePath: Path, infoModelRoot: ActorRef): Props = {
    preventiveMaintenanceMonitors.applyOrElse(
      (pmPath, devicePath, infoModelRoot),
      { case (pm, device, imRoot) =>
      PreventiveMaintenanceMonitorActor.props(imRoot, pm, device)
      }: ((Path, Path, ActorRef)) => Props
    )
  }
}

protected[maintenance] object PreventiveMaintenanceHierarchyMonitorActor {
  /**
   * Builds monitor Props from (maintenance path, device path, information model root); consulted
   * in monitorActorProps.
   */
  type PathToPreventiveMaintenance = PartialFunction[(Path, Path, ActorRef), Props]

  type MarginToReadiness = PartialFunction[(Path, Double), Symbol]

  /**
   * Sent to self by engageOperationalReadinessGuardTimeout after
   * EnsureOperationalReadinessTimeOut.
   */
  protected[maintenance] object EnsureOperationalReadiness
  protected[maintenance] val EnsureOperationalReadinessTimeOut: FiniteDuration = 3.minutes

  /**
   * The constructor is package-private, so this is how the actor is created; the event sink is
   * passed on implicitly.
   */
  protected[maintenance] def props(informationModelRoot: ActorRef,
                                   devicePath: Path,
                                   isQualificationSupport: Boolean,
                                   cyclesSupport: Option[CycleNames],
                                   preventiveMaintenanceMonitors: PathToPreventiveMaintenance = PartialFunction.empty )
                                  (implicit eventSink: EventSink): Props = {
    Props(new PreventiveMaintenanceHierarchyMonitorActor(informationModelRoot, devicePath, isQualificationSupport, cyclesSupport, preventiveMaintenanceMonitors))
  }

  /**
   * Slashes become underscores and Monitor is appended, so a path printing as dev/pm gives
   * dev_pmMonitor. Equal paths always give the same name, which the restart logic relies on to
   * find a stopping monitor.
   */
  protected[maintenance] def preventiveMaintenanceMonitorName(path: CanonicalPath): String =
    path.toString.replace('/', '_') + "Monitor"

  /**
   * Generator over the readiness paths taken from componentNames' keys; the same map supplies the
   * component name for each event.
   */
  protected[maintenance] class OperationalReadinessEventGenerators (deviceName: String,
                                                         informationModelRoot: ActorRef,
                                                          componentNames: Map[Path, String],
                                                          eventSink: EventSink,
                                                          eventDefinitions: Map[OperationalReadiness.Symbol, EventDefinition2[String, String]]
                                                         )(implicit val valueType: SimpleValueType[OperationalReadiness.Symbol])
    extends EventGeneratingPathMonitorActor[OperationalReadiness.Symbol] (
    deviceName,
    informationModelRoot,
    componentNames.keysIterator.toSeq,
    eventSink) {

    override protected def createEvent: PartialFunction[Any, Event] = {
      // An event is built only when a previous value exists, differs from the new one and the new
      // symbol has a definition; the first value seen, with no previous state, yields nothing. The
      // valueType extractor reads both states as readiness symbols.
      case (path: Path, Some(valueType(oldState)), valueType(newState), subjectId: SubjectId)
        if (oldState != newState && eventDefinitions.contains(newState)) =>

        val evDef = eventDefinitions(newState)
        // The event carries the device name, the component name looked up by the changed path, the
        // canonical path and the subject that made the change.
        evDef.apply(deviceName, componentNames(path), path.canonicalized, Some(subjectId))
    }
  }
}
