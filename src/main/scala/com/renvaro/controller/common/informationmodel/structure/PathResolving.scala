/*
 * Resolves paths relative to an implementer's base path into canonical form.
 */
package com.renvaro.controller.common.informationmodel.structure

trait PathResolving {
  protected def basePath: Path
  def resolvePath(relativePath: Path): CanonicalPath = (basePath ++ relativePath).canonicalized
}
