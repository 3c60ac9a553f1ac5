package com.renvaro.controller.utils.http

import scala.concurrent.{ExecutionContext, Future}

/**
 * A minimal interface definition for an HTTP client
 */
private[controller] trait HttpClient {
  import HttpClient._

  /**
   * contentType is sent as the Content-Type header, and headers holds any further request headers.
   */
  def post(url: String, entity: String, headers: Map[String, String], contentType: String)
          (implicit ec: ExecutionContext): Future[HttpResponse]

  def get(url: String, headers: Map[String, String], contentType: String)
         (implicit ec: ExecutionContext): Future[HttpResponse]
}

private[controller] object HttpClient {
  /**
   * Represents the response from an HTTP request. `entity` is expected to be None in case the server returns
   * no body, which is typical for status code 204 for example.
   */
  case class HttpResponse(statusCode: Int, entity: Option[String])
}
