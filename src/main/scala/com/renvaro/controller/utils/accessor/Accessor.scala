/*
 * Exposes getter and setter functions as bounds-checked indexed views, so callers can write a(i)
 * and a(i) = v. apply and update check the index against length, then call the protected get and
 * set functions. Read-only variants throw ReadOnlyAccessException on writes, and single-value
 * variants fix length at 1.
 */
package com.renvaro.controller.utils.accessor

class ReadOnlyAccessException extends Exception

trait Accessor[T]{

  def apply(index:Int): T ={
    // Valid indices run from 0 to length-1, so with length 3 an index of 3 throws.
    if(index>=0 && index<length) get(index)
    else throw new ArrayIndexOutOfBoundsException(s"Accessor index $index in apply is out of bounds: 0 - $length")
  }
  def update(i:Int, value: T)={
    // set takes the value first and the index second, the reverse of update's order.
    if(i>=0 && i<length) set(value, i)
    else throw new ArrayIndexOutOfBoundsException(s"Accessor index $i in update is out of bounds: 0 - $length")
  }
  def length:Int
  protected def get: Int=>T
  protected def set: (T,Int) => Unit
}
case class AccessorArray[T](protected val get: Int=>T, protected val set: (T, Int) => Unit, val length:Int) extends Accessor[T]
case class AccessorArrayRead[T](protected val get: Int=>T, val length:Int) extends Accessor[T]{
  /**
   * The bounds check runs first, so an out-of-range write raises the index error, not the
   * read-only one.
   */
  protected def set: (T, Int) => Nothing = (_,_) => throw new ReadOnlyAccessException
}

trait AccessorSingle[T] extends Accessor[T]{
  def apply():T=getSingle()
  def update(value: T)=setSingle(value)

  /**
   * apply(0) passes the bounds check; the no-argument apply() and update(v) skip it.
   */
  val length:Int = 1
  protected def getSingle(): T
  protected def setSingle(t: T): Unit
  protected def get: Int=>T = (i:Int) => getSingle()
  protected def set: (T,Int) => Unit = (p:T,i:Int) => setSingle(p)
}

case class AccessorOne[T](_getSingle: ()=>T, _setSingle:T=>Unit) extends AccessorSingle[T]{
  protected def getSingle(): T = _getSingle()
  protected def setSingle(t: T): Unit = _setSingle(t)
}
case class AccessorOneRead[T](_getSingle: ()=>T) extends AccessorSingle[T]{
  protected def getSingle(): T = _getSingle()
  protected def setSingle(t: T): Unit = throw new ReadOnlyAccessException
}
