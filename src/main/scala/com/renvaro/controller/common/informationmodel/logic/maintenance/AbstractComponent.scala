package com.renvaro.controller.common.informationmodel.logic.maintenance

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath

/**
  * Common interface for components.
  */
protected[maintenance] trait AbstractComponent {

  /**
    * Canonical path identifying this component in the M3 aas
    */
  def path: CanonicalPath

  /**
    * Name of the component
    */
  def name: String

  /**
    * Canonical path identifying nominal values for maintenance.
    * If None the maintenance cannot be done for the current component
    */
  def preventiveMaintenancePath: Option[CanonicalPath]

  /** Sub components of the current component */
  def subComponents: Seq[AbstractComponent]

  /** Indicates if the current component defines a path to its sub components. */
  def hasSubComponentsPath: Boolean
}
