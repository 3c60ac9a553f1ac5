package com.renvaro.controller.cloud.services

import com.renvaro.controller.cloud.api.AuthJwt
import com.renvaro.controller.cloud.api.services.AssociationServiceInterfaceBase
import com.renvaro.controller.utils.http.{HttpClient, UnexpectedResponseException}

import scala.concurrent.{ExecutionContext, Future}

/**
 * Associates the device with the tenant of the authenticated user: POSTs the device id and the
 * device id token (from the device twin) to the association service, authorized by the user's token.
 */
private[cloud] final case class AssociationServiceInterface(baseUri: String) extends AssociationServiceInterfaceBase {
	import AssociationServiceInterfaceBase.AssociationResult

	require(baseUri.trim.nonEmpty, "'baseUri' must be specified")

	def associateDevice(deviceId: String, authorizationToken: AuthJwt, deviceIdToken: String)(
		implicit client: HttpClient,
		ec: ExecutionContext): Future[AssociationResult] = {
		import spray.json._

		val content = JsObject("deviceId" -> JsString(deviceId), "deviceIdToken" -> JsString(deviceIdToken)).compactPrint

		client.post(baseUri, content, Map(authorizationToken.authorizationHeader), "application/json").map { response =>
			response.statusCode match {
				case code if code >= 200 && code < 300 => AssociationResult.Success
				case 401 | 403 => AssociationResult.NotAuthorized
				case code => AssociationResult.Failure(new UnexpectedResponseException(code, response.entity))
			}
		}.recover {
			case ex => AssociationResult.Failure(ex)
		}
	}
}
