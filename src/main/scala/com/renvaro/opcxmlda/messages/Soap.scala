/*
 * Envelope; covariance lets a Soap[Fault] serve where Soap[Message] is expected.
 */
package com.renvaro.opcxmlda.messages

case class Soap[+A <: Message](body: Body[A], header: Option[Header[A]] = None)
