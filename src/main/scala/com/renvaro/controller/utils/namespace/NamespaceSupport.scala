/*
 * Lets a mixing class declare namespaces, each with a non-empty full name that may not end in a
 * dot. Constructing one needs an implicit AccessToken, and the sealed token trait plus
 * protected[this] members keep that inside the mixing class.
 */
package com.renvaro.controller.utils.namespace

trait NamespaceSupport {
  protected[this] type Namespace <: RootNamespace

  sealed protected[this] trait AccessToken
  implicit protected[this] object RootAccessToken extends AccessToken

  abstract protected[this] class RootNamespace(name: String)(implicit access: AccessToken) {
    require(name.nonEmpty, "Empty name not allowed.")
    // For example, "a.b." ends in a dot and is rejected.
    require(!name.endsWith("."), "Name must not end with a dot. Probably there is an empty name for a sub name space.")
    @inline final def fullQualifiedNamespaceName: String = name

    protected[this] type Namespace <: NamespaceSupport.this.Namespace
    /**
     * This is a second implicit token in scope next to RootAccessToken, so code inside a namespace
     * body must pass a token explicitly.
     */
    implicit protected[this] object AmbiguousRootAccessToken extends AccessToken
  }
}
