package com.valsavel.bpc.process.impl.template

import com.valsavel.bpc.process.api.template.{Template, TemplateLoader, TemplateReference}

import scala.concurrent.Future

/**
 * Resolves a template reference to its template.
 */
class DefaultTemplateLoader extends TemplateLoader {
  override def loadTemplate(templateReference: TemplateReference): Future[Template] = {
    templateReference match {
      case TemplateReference.Valsavel(templateType) =>
        // Valsavel templates are fixed objects, so the future is returned already completed.
        Future.successful(ValsavelTemplate.byTemplateType(templateType))
    }
  }
}
