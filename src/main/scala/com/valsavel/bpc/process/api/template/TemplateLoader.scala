/*
 * Resolves a template reference asynchronously into a usable Template.
 */
package com.valsavel.bpc.process.api.template

import scala.concurrent.Future

trait TemplateLoader {

  def loadTemplate(templateReference: TemplateReference) : Future[Template]
}
