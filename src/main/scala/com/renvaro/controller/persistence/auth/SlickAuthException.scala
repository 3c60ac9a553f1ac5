/*
 * Exception type that carries only a message, for Slick-backed auth persistence failures.
 */
package com.renvaro.controller.persistence.auth

class SlickAuthException(message: String) extends Exception(message)
