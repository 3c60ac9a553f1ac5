/*
 * Exceptions for a response with no body, an unreadable body or an unexpected status code.
 */
package com.renvaro.controller.utils.http

private[controller] final class MalformedEntityException(entity: String) extends Exception(
  s"The server returned an unexpected, potentially malformed response. The response was '$entity'")

private[controller] class MissingEntityException extends Exception("The response was expected to contain an entity " +
  "(body), but the server returned an empty response instead.")

/**
 * The message reports only whether a body was present; its text stays in entityOpt.
 */
private[controller] class UnexpectedResponseException(val statusCode: Int, val entityOpt: Option[String] = None)
  extends Exception(s"Got unexpected response with HTTP status code  $statusCode (entity provided=${entityOpt.isDefined}).")
