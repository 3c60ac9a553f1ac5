/*
 * A thread-local whose by-name initial is evaluated separately in each thread on its first read.
 */
package com.renvaro.controller.utils.threading

class ThreadLocal[T](initial: => T) extends java.lang.ThreadLocal[T]{
	final override protected def initialValue():T = initial

	final def apply():T = get
	final def update(value:T) = set(value)
}
