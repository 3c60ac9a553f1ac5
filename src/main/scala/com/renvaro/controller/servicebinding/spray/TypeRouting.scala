/*
 * Serves the value-type registry as JSON, listing every type at the base path, only symbol-list
 * types under "symbollist", and otherwise one type looked up by the rest of the path, rejecting
 * unknown names.
 */
package com.renvaro.controller.servicebinding.spray

import spray.json.DefaultJsonProtocol._
import com.renvaro.controller.common.informationmodel.variables._
import akka.http.scaladsl.server.{ PathMatcher1, PathMatchers, Route }
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.marshalling.{ PredefinedToResponseMarshallers, ToResponseMarshaller }
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport._
import json.TypeMetaJsonProtocol._
trait TypeRouting { this: ValueTypeRegistryComponent ⇒

  implicit private[this] val valueTypeMarshaller: ToResponseMarshaller[ValueType[_]] = sprayJsonMarshaller[ValueType[_]]
  implicit private[this] val valueTypeSetMarshaller: ToResponseMarshaller[Set[ValueType[_]]] =
    PredefinedToResponseMarshallers.liftMarshaller(sprayJsonMarshaller[Set[ValueType[_]]](json.TypeMetaJsonProtocol.immSetFormat[ValueType[_]](valueTypeFormat), spray.json.CompactPrinter))

  /**
   * Remaining takes the whole rest of the path, slashes included, as one name; a name missing from
   * byName gives None, so the matcher fails and the request is rejected.
   */
  private[this] val Type: PathMatcher1[ValueType[_]] = {
    PathMatchers.Remaining.tflatMap[Tuple1[ValueType[_]]] { remaining ⇒
      valueTypeRegistry.byName.get(remaining._1).map(Tuple1(_))
    }
  }

  protected val typeRoute: Route = {
    pathEnd {
      complete {
        valueTypeRegistry.all
      }
    } ~
      path("symbollist") {
        complete(valueTypeRegistry.all.collect { case e: SymbolListValueType[_] ⇒ e }(collection.breakOut): Set[ValueType[_]])
      } ~
      path(Type) { valueType ⇒
        complete {
          valueType
        }
      }
  }

}
