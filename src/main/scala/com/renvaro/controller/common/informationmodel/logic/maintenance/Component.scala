package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath

import scala.annotation.tailrec

/**
  * A physical component of the application
  *
  * @param path Canonical path identifying the component
  * @param name Name of the component
  * @param preventiveMaintenancePath Canonical path to the value in the AAS indicating the maintenance information. If None, means it is not possible to do preventive maintenance for this component.
  * @param subComponents Sub components belonging to this component
  */
protected[maintenance] case class Component(path: CanonicalPath,
                                            name: String,
                                            preventiveMaintenancePath: Option[CanonicalPath],
                                            hasSubComponentsPath: Boolean,
                                            subComponents: Seq[Component] = Seq.empty) extends AbstractComponent

protected[maintenance] object Component {

  protected[maintenance] def builder(path: CanonicalPath): Builder = new Builder(path)

  /**
    * Builder for components. Be sure to set all the required values before building a new Component using this builder
    * @param path Path to the component in the AAS
    */
  protected[maintenance] class Builder(val path: CanonicalPath) {
    /**
     * Leaf builders must still call setSubComponents(Seq.empty), because an unset list fails
     * isInitialized.
     */
    private var subComponents = None:Option[Seq[Builder]]
    /**
     * Two levels of Option: None means not set yet, Some(None) means explicitly no preventive
     * maintenance; isInitialized rejects only the first.
     */
    private var preventiveMaintenancePathOpt = None:Option[Option[CanonicalPath]]
    private var name = None:Option[String]
    /**
     * This flag defaults to false and is not checked by isInitialized.
     */
    private var hasSubComponentsPath = false

    def setName(componentName: String):Builder = {
      name = Some(componentName)
      this
    }

    protected[maintenance] def currentSubComponents:Seq[Builder] = {
      subComponents.getOrElse(Seq.empty)
    }

    def setHasSubComponentsPath(hasPath: Boolean):Builder = {
      hasSubComponentsPath = hasPath
      this
    }

    def setSubComponents(components: Seq[Builder]):Builder = {
      subComponents = Some(components)
      this
    }

    def setPreventiveMaintenance(preventiveMaintenancePath: CanonicalPath):Builder = {
      preventiveMaintenancePathOpt = Some(Some(preventiveMaintenancePath))
      this
    }

    def preventiveMaintenanceNotExist():Builder = {
      preventiveMaintenancePathOpt = Some(None)
      this
    }

    def isInitialized: Boolean = {
      // Walks the whole builder hierarchy and checks that every required value is set
      @tailrec def componentsInitialized(components: Seq[Builder]): Boolean = components match {
        case Seq() => true
        case Seq(component, tail @ _*) =>
          if (component.preventiveMaintenancePathOpt.isDefined && component.subComponents.isDefined && component.name.isDefined) {
            // Children are appended to the work list, so the whole tree is checked without deeper
            // recursion.
            componentsInitialized(tail ++ component.subComponents.toSeq.flatten)
          } else {
            false
          }
      }

      componentsInitialized(Seq(this))
    }

    /**
      * Creates A Component from the current builder
      * @return The built Component
      * @throws IllegalStateException Throws if the component is not initialized
      */
    def create():Component = {
      // An explicit stack of frames lets the nested build stay tail recursive. With root children
      // A (leaf) and B (child C), the stack goes root{A,B} -> root{B}[A] -> B{C} over root -> B[C]
      // -> root[A,B].
      case class PathItem(componentParent: Builder, componentsToCreate: Seq[Builder], createdComponents: Seq[Component])

      /**
        * Recursive function creating the components hierarchically
        * @param componentsPath Part of the component hierarchy to be created
        * @return The final created component
        */
      @tailrec
      def createInternallyRec(componentsPath: Seq[PathItem]): Component = {

        componentsPath match {
          // One frame left with nothing pending means the root is complete.
          case Seq(PathItem(componentOwner, Seq(), createdComponents)) =>
            Component(componentOwner.path, componentOwner.name.get, componentOwner.preventiveMaintenancePathOpt.get, componentOwner.hasSubComponentsPath, createdComponents)
          case Seq(PathItem(componentOwner, Seq(), createdComponents), prev, tail @ _*) =>
            // Builder uses reference equality, so this drops the finished child, still at the head
            // of the parent's pending list, before adding its built Component.
            createInternallyRec(prev.copy(componentsToCreate = prev.componentsToCreate.filterNot(_ == componentOwner),
              createdComponents = prev.createdComponents :+ Component(componentOwner.path, componentOwner.name.get, componentOwner.preventiveMaintenancePathOpt.get, componentOwner.hasSubComponentsPath, createdComponents)) +: tail)
          case Seq(PathItem(componentOwner, Seq(componentToCreate, tail @ _*), createdComponents), tailPath @ _*) =>
            if(componentToCreate.subComponents.get.isEmpty) {
              createInternallyRec(PathItem(componentOwner, tail,
                createdComponents :+ Component(componentToCreate.path, componentToCreate.name.get, componentToCreate.preventiveMaintenancePathOpt.get, componentToCreate.hasSubComponentsPath)) +: tailPath)
            } else {
              createInternallyRec(PathItem(componentToCreate, componentToCreate.subComponents.get, Seq.empty) +: componentsPath)
            }
        }
      }

      if(isInitialized)
        // isInitialized has confirmed every name, maintenance option and sub component list, so
        // the get calls below find values.
        createInternallyRec(Vector(PathItem(this, subComponents.get, Vector.empty)))
      else
        throw new IllegalStateException(s"Component $path is not initialized and could not be created!")
    }
  }
}
