/*
 * Keeps a mutable cache tree that mirrors a Component tree for maintenance logic. Each node knows
 * its parent, its direct and all-descendant subcomponents, a rank equal to its depth, and its own
 * and aggregated operational readiness. createFrom builds the tree depth-first without call-stack
 * recursion and constructs children before their parent, so the constructor can link them. The
 * subComponents setter rebuilds one subtree and rewrites the descendant lists of every ancestor.
 * Aggregate readiness is recomputed per node from the children's stored aggregates, so updates
 * must run from the leaves upward.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.binding.BoundVariable
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements.OperationalReadinessElement
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.{OperationalReadiness, Quality}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness.{Symbol => OperationalReadinessSymbol, ValueType => OperationalReadinessValueType}
import com.renvaro.controller.common.informationmodel.symbollists.Quality.{Symbol => QualitySymbol, BadWaitingForInitialData}

/**
 * Rank is the depth below the root given to createFrom. Children are built before their parent and
 * passed in as initialSubComponents, which the constructor adopts.
 */
final protected[maintenance] class ComponentCache protected(override val path: CanonicalPath,
                                              override val name: String,
                                              override val preventiveMaintenancePath: Option[CanonicalPath],
                                              val rank: Int = 0,
                                              override val hasSubComponentsPath: Boolean,
                                              initialSubComponents: Seq[ComponentCache] = Seq.empty) extends AbstractComponent {
  import ComponentCache.QualitativeOperationalReadiness

  preventiveMaintenancePath.foreach { pmPath => }

  /**
   * Set by the parent's constructor or by the parent's subComponents setter; stays None for a
   * root.
   */
  private var _parent: Option[ComponentCache] = None

  /**
    * All Subcomponents of this component and its subcomponents
    */
  private var _totalSubComponents: Seq[ComponentCache] = initialSubComponents ++ initialSubComponents.flatMap(_.totalSubComponents)

  // Links each child back to this node; the setter follows these parent pointers when it walks up
  // through the ancestors.
  initialSubComponents.foreach{_._parent = Some(this)}

  private[this] var _subComponents: Seq[ComponentCache] = initialSubComponents

  /**
   * Present only when preventiveMaintenancePath is set, and bound at this component's own path
   * extended with the readiness element.
   */
  protected[maintenance] val operationalReadiness: Option[BoundVariable[OperationalReadinessSymbol]] = preventiveMaintenancePath.map(
    preventiveMaintenancePath =>
      BoundVariable[OperationalReadinessSymbol](path / OperationalReadinessElement)(OperationalReadinessValueType)
  )

  /**
   * Starts as DontCare with BadWaitingForInitialData quality until a real value is assigned;
   * aggregateReadiness starts the same way.
   */
  protected[maintenance] var readiness: QualitativeOperationalReadiness = QualitativeOperationalReadiness(
    OperationalReadiness.DontCare,
    BadWaitingForInitialData
  )
  protected[maintenance] var aggregateReadiness: QualitativeOperationalReadiness = QualitativeOperationalReadiness(
    OperationalReadiness.DontCare,
    BadWaitingForInitialData
  )
  /**
   * The fold starts from this node's own readiness, so a leaf's aggregate equals its readiness. It
   * reads only the children's stored aggregates, so a change deeper down shows up here only if the
   * descendants were updated first.
   */
  protected[maintenance] def updateAggregateReadiness(): Unit = {
    this.aggregateReadiness =
      // Own readiness combined with the aggregate readiness of every direct subcomponent
      this._subComponents.foldLeft(readiness) {
        case (aggregated, subComponent) =>
        QualitativeOperationalReadiness(
          OperationalReadiness.aggregate(aggregated.readiness, subComponent.aggregateReadiness.readiness),
          Quality.combine(aggregated.quality, subComponent.aggregateReadiness.quality)
        )
      }
  }

  def parent: Option[ComponentCache] = _parent
  override def subComponents: Seq[ComponentCache] = _subComponents
  def totalSubComponents: Seq[ComponentCache] = _totalSubComponents

  /**
   * New caches are created one rank below this node. Ancestors must be updated before
   * _totalSubComponents is overwritten, because the old list identifies which entries to remove
   * from each ancestor.
   */
  def subComponents_= (newSubComponents: Seq[Component]): Unit = {
    this._subComponents = newSubComponents.map(ComponentCache.createFrom(_, rootRank = this.rank + 1))
    // Replace subcomponents from total subcomponents in all parents
    val newTotalSubComponents = this._subComponents.flatMap(_.totalSubComponents) ++ this._subComponents
    replaceTotalSubComponentInParents(this.parent, this._totalSubComponents.toSet, newTotalSubComponents) // Recursively

    this._totalSubComponents = newTotalSubComponents
    this._subComponents.foreach{_._parent = Some(this)}
  }

  @scala.annotation.tailrec
  private[this] def replaceTotalSubComponentInParents(parentOpt: Option[ComponentCache],
                                                      oldTotal: Set[ComponentCache],
                                                      newTotal: Seq[ComponentCache]): Unit = parentOpt match {
    case None =>
    case Some(parent) =>
      // The old set acts as a predicate, and ComponentCache does not override equality, so entries
      // match by reference. For example, an ancestor holding [X, Y, Z], where Y and Z are the old
      // descendants, becomes [X] followed by the new list.
      parent._totalSubComponents = parent._totalSubComponents.filterNot(oldTotal)  ++ newTotal
      replaceTotalSubComponentInParents(parent.parent, oldTotal, newTotal)
  }

}

protected[maintenance] object ComponentCache {
  protected[maintenance] case class QualitativeOperationalReadiness(readiness: OperationalReadinessSymbol,
                                                                    quality: QualitySymbol)

  def createFrom(component: Component,
                 rootRank: Int = 0): ComponentCache ={
    // One stack frame per component on the current descent path, holding its pending children, the
    // caches already built for them and its rank.
    case class PathItem(componentParent: Component,
                        componentsToCreate: Seq[Component],
                        createdComponents: Seq[ComponentCache],
                        rank: Int)

    // Copies the component's fields; passing createdComponents makes the new node adopt those
    // caches.
    def createCache(component: Component, rank: Int, createdComponents: Seq[ComponentCache] = Seq.empty): ComponentCache = new ComponentCache(
      path = component.path,
      name = component.name,
      preventiveMaintenancePath = component.preventiveMaintenancePath,
      rank = rank,
      hasSubComponentsPath = component.hasSubComponentsPath,
      initialSubComponents = createdComponents
    )

    // The head frame is the deepest one. A finished lone frame yields the root, and a finished
    // deeper frame becomes a cache that is appended to the frame below and dropped from that
    // frame's pending list. Example: for A with B (a leaf) and C (with child D), B is built at
    // rank 1, D at rank 2, C at 1 and finally A at 0.
    @scala.annotation.tailrec
    def createInternallyRec(componentsPath: Seq[PathItem]): ComponentCache = componentsPath match {
      case Seq(PathItem(componentParent, Seq(), createdComponents, rank)) => createCache(componentParent, rank, createdComponents)
      case Seq(PathItem(componentParent, Seq(), createdComponents, rank), prev, tail @ _*) =>
        createInternallyRec(
          prev.copy(
            componentsToCreate = prev.componentsToCreate.filterNot(_ == componentParent),
            createdComponents = prev.createdComponents :+ createCache(componentParent, rank, createdComponents)
          ) +: tail)
      case Seq(PathItem(componentParent, Seq(componentToCreate, tail @ _*), createdComponents, rank), tailPath @ _*) =>
        if (componentToCreate.subComponents.isEmpty)
          createInternallyRec(PathItem(componentParent, tail, createdComponents :+ createCache(componentToCreate, rank + 1), rank) +: tailPath)
        else
          createInternallyRec(PathItem(componentToCreate, componentToCreate.subComponents, Seq.empty, rank = rank + 1) +: componentsPath)
    }

    // Seeds the stack with the root at rootRank, so each descendant's rank is rootRank plus its
    // depth.
    createInternallyRec(Vector(PathItem(component, component.subComponents, Vector.empty, rootRank)))
  }
}
