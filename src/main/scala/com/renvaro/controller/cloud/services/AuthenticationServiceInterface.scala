/*
 * Exchanges a username and password for an access token using the OAuth2 password grant against a
 * configured TLS host. The constructor validates the host and client settings up front.
 * authenticate posts a form-encoded body to the token endpoint and then routes on the status code:
 * success bodies become Authenticated, OAuth2 error bodies become AuthenticationFailed, and
 * anything else fails the Future. The companion holds the endpoint path, the form encoder and the
 * spray-json formats that map the snake_case token responses.
 */
package com.renvaro.controller.cloud.services

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import com.renvaro.controller.cloud.api.AuthJwt
import com.renvaro.controller.cloud.api.services.AuthenticationServiceInterfaceBase
import com.renvaro.controller.utils.http.{HttpClient, UnexpectedResponseException}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

private[cloud] final case class AuthenticationServiceInterface(host: String,
																															 clientSecret: String,
																															 clientId: String)
	extends AuthenticationServiceInterfaceBase {
	import AuthenticationServiceInterface.ResponseEntityJsonProtocol._
	import AuthenticationServiceInterface._
	import AuthenticationServiceInterfaceBase.AuthenticationResult._
	import AuthenticationServiceInterfaceBase.{AuthenticationResult, Credentials}

	require(host.trim.nonEmpty, "'host' must be specified")
	require(isValidTlsHost(host), """'host' must use TLS (i.e. start with 'https://' or no protocol""")
	require(clientSecret.trim.nonEmpty, "'clientSecret' must be specified")
	require(clientId.trim.nonEmpty, "'clientId' must be specified")

	/**
		* Authenticates the given credentials.
		* @param credentials The credentials to authenticate
		* @param client The [[HttpClient]] to use when making authentication requests.
		* @param ec The [[ExecutionContext]] to use when authenticating
		* @return A Future that will contain either an [[AuthenticationResult.Authenticated]] result if the provided credentials
		*         were valid or an [[AuthenticationResult.AuthenticationFailed]] result if the credentials were invalid,
		*         or a failed Future if authentication was unable to be completed for some reason.
		*/
	def authenticate(credentials: Credentials)(
		implicit client: HttpClient,
		ec: ExecutionContext): Future[AuthenticationResult] = {

		// require throws here, before any Future exists, so bad credentials reach the caller as a
		// thrown exception rather than a failed Future.
		require(credentials.nonEmpty, "'credentials' must be nonEmpty")

		val url = s"$host$AuthPath"
		val entityValues = Map(
			"grant_type" -> "password",
			"username" -> credentials.username,
			"password" -> credentials.plaintextPassword,
			"client_id" -> this.clientId,
			"client_secret" -> this.clientSecret)
		// Keys and values are encoded separately, so reserved characters in the password cannot
		// break the form; pair order follows map iteration.
		val content = urlEncode(entityValues)
		val headers = Map.empty[String, String]
		val contentType = "application/x-www-form-urlencoded"

		client.post(url, content, headers, contentType).flatMap { response =>
			response.entity match {
				case Some(entity) if response.statusCode == 200 =>
					// Successful response
					Future.fromTry(this.handleSuccessResponse(entity))
				// OAuth2 token endpoints report rejected grants or client credentials with 400 or
				// 401 and a JSON error body.
				case Some(entity) if response.statusCode == 400 || response.statusCode == 401 =>
					// OAuth2 error
					Future.fromTry(this.handleErrorResponse(entity))
				// Any other status, or a 200/400/401 with no body, fails with the status and body
				// attached.
				case _ =>
					Future.failed(new UnexpectedResponseException(response.statusCode, response.entity))
			}
		}
	}

	/**
	 * Only access_token is kept. Malformed JSON or a missing required field becomes a failed Try,
	 * which fails the Future above.
	 */
	private[this] def handleSuccessResponse(entity: String): Try[AuthenticationResult] = {
		import spray.json._

		Try {
			val successResp = entity.parseJson.convertTo[OAuth2SuccessResponse]
			Authenticated(AuthJwt(successResp.accessToken))
		}
	}

	/**
	 * The OAuth2 error code, not its description, is passed on as the failure reason.
	 */
	private[this] def handleErrorResponse(entity: String): Try[AuthenticationResult] = {
		import spray.json._

		Try {
			val errorResp = entity.parseJson.convertTo[OAuth2ErrorResponse]
			AuthenticationFailed(errorResp.error)
		}
	}
}

private[cloud] object AuthenticationServiceInterface {

	private val AuthPath = "/connect/token"
	private val Charset = StandardCharsets.UTF_8.name()

	private def isValidTlsHost(host: String): Boolean = host.startsWith("https://")

	/**
	 * Each key and value is UTF-8 form-encoded, e.g. Map("a b" -> "x&y") yields "a+b=x%26y"; pairs
	 * are joined with "&".
	 */
	private def urlEncode(content: Map[String, String]): String = {
		content
			.map { case (k, v) => URLEncoder.encode(k, Charset) + "=" + URLEncoder.encode(v, Charset) }
			.mkString("&")
	}

	// OAuth2 token endpoint success response body
	private case class OAuth2SuccessResponse(accessToken: String,
																					 tokenType: String,
																					 expiresIn: Option[Long],
																					 refreshToken: Option[String],
																					 scope: Option[String])

	// OAuth2 token endpoint error response body
	private case class OAuth2ErrorResponse(error: String,
																				 errorDescription: Option[String],
																				 errorUri: Option[String])

	private object ResponseEntityJsonProtocol extends spray.json.DefaultJsonProtocol {
		/**
		 * Explicit names map the snake_case JSON fields to camelCase. Option fields may be absent,
		 * while access_token and token_type must be present.
		 */
		implicit val successResponseEntityFormat: spray.json.RootJsonFormat[OAuth2SuccessResponse] = jsonFormat(
			OAuth2SuccessResponse, "access_token", "token_type", "expires_in", "refresh_token", "scope")

		implicit val errorResponseEntityFormat: spray.json.RootJsonFormat[OAuth2ErrorResponse] = jsonFormat(
			OAuth2ErrorResponse, "error", "error_description", "error_uri")
	}

}
