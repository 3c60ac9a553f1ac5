/*
 * Marshals an Either into an HTTP response. Right values go through the implicit marshaller for B.
 * Left values become a status picked by an ErrorSelector plus the value's toString as the body.
 */
package com.renvaro.controller.servicebinding.spray

import akka.http.scaladsl.marshalling.{GenericMarshallers, Marshaller, ToResponseMarshaller}
import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.model.{HttpResponse, StatusCode}
import com.renvaro.controller.common.informationmodel.messages.{Error, PathNotFound}

object ResponseEitherMarshaller {
	type ErrorSelector[A] = PartialFunction[A, StatusCode]

	implicit def responseEitherMarshaller[A, B](implicit mb : ToResponseMarshaller[B], esa : ErrorSelector[A]) : ToResponseMarshaller[Either[A, B]] = {
		GenericMarshallers.eitherMarshaller(
			implicitly[Marshaller[(StatusCode, String), HttpResponse]]
				.compose[A](a => (esa(a), a.toString)
		), mb)
	}

	/**
	 * PathNotFound maps to 404, and every other Error maps to 400.
	 */
	implicit val errorSelector : ErrorSelector[Error] = {
		case PathNotFound(_, _, _) => NotFound
		case _ => BadRequest
	}
}
