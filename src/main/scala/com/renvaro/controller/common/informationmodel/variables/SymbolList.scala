/*
 * Builds enumeration-like lists whose symbols are declared one at a time through the Symbol
 * factory, each getting the next integer value starting at 0. Each declaration appends under a
 * lock and then rebuilds immutable snapshots (an indexed sequence, a name map and a lifted index
 * lookup), and all lookups read those snapshots. Nested Formatter, Ordering and ValueType objects
 * let symbols be printed and parsed by name, ordered by value, and converted from other values.
 */
package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.utils.formatter.Formatter

import scala.collection.mutable.ArrayBuffer

//NOT sealed
abstract class SymbolList private(val descriptionOpt:Option[String]) {
  def this() = this(None)
  def this(description:String) = this(Some(description))
  private[this] val symbols = ArrayBuffer.empty[Symbol]
  private[this] var _all:IndexedSeq[Symbol] = _
  private[this] var _byName:Map[String,Symbol] = _
  private[this] var allLifted:Int=>Option[Symbol] = _

  implicit def implicitInstance:SymbolList = this

  /**
   * Scala object classes end in $, so an object p.Colors yields "p.Colors". A class with no
   * canonical name, such as an anonymous one, falls back to the hash code instead.
   */
  final val defaultUniqueName:String = {
    def defaultNameOption:Option[String] =
      Option(this.getClass).flatMap(clazz => Option(clazz.getCanonicalName).map(candidate =>
        if (candidate.lastOption.contains('$')) candidate.init else candidate)) //strip trailing $
    defaultNameOption.getOrElse("SymbolList_"+this.hashCode())
  }

  def uniqueName:String = defaultUniqueName

  case class Symbol private[SymbolList](name:String, value:Int, description:String, list:SymbolList) {
    override def toString:String = s"""Symbol ${name}($value) "$description" of SymbolList ${list.uniqueName}"""

    /**
     * Successor by value; None after the last declared symbol.
     */
    def nextOpt:Option[Symbol] = SymbolList.this.get(value+1)
  }
  object Symbol {
    implicit def formatter:Formatter.type = Formatter
  }
  case object Formatter extends Formatter[Symbol] {
    override def toString(symbol:Symbol):String = symbol.name
    override def fromString(name:String):Option[Symbol] = SymbolList.this.get(name)
  }

  implicit object Ordering extends scala.Ordering[Symbol] {
    /**
     * Values are non-negative indices, so this subtraction cannot overflow.
     */
    override def compare(x:Symbol, y:Symbol):Int = x.value - y.value
  }
  implicit case object ValueType extends AbstractSymbolListValueType[Symbol] {
    override val default:Symbol = SymbolList.this.all.head
    override def list:SymbolList = SymbolList.this
    override lazy val name:String = "symbollist/" + SymbolList.this.uniqueName
    override val seqType:SeqValueType[Symbol] = new SeqValueType[Symbol](this)
    override def isInstance(any:Any):Boolean = {
      // A symbol from another list instance counts only if that list's ValueType equals this one.
      any.isInstanceOf[SymbolList#Symbol] &&
        any.asInstanceOf[SymbolList#Symbol].list.ValueType == SymbolList.this.ValueType // this requires symbol list instances to be singletons, which they should be
    }
    /**
     * A symbol of another list is looked up by its name, an Int by its value, a String by name.
     */
    override protected def castFrom(any:Any, from:com.renvaro.controller.common.informationmodel.variables.ValueType[_]):Symbol = (any match {
      // A symbol of another list maps to this list's symbol of the same name; any miss falls
      // through to the superclass cast.
      case symbol:SymbolList#Symbol => SymbolList.this.get(symbol.name)
      case value:Int => SymbolList.this.get(value)
      case name:String => SymbolList.this.get(name)
      case _ => None
    }).getOrElse(super.castFrom(any, from))
  }

  final def unapply(any:Any):Option[Symbol] = {
    any match {
      case symbol:Symbol => Some(symbol)
      case _ => None
    }
  }

  def enumString = all.map(_.name).mkString("(","|",")")
  def enumVerboseString = all.mkString("(","|",")")
  def Symbol(name:String, description:String):Symbol =
    symbols.synchronized {
      // The value is the position in declaration order, so the first symbol gets 0 and the third
      // gets 2.
      val nextValue = symbols.size
      val candidate = Symbol(name, nextValue, description, this)
      val duplicateName = symbols.exists(_.name == name)
      // Throws before appending, so a rejected name leaves the list unchanged.
      require(!duplicateName,s"Duplicate Symbol name $name")
      symbols += candidate
      // The snapshots are rebuilt after each append so that lookups read immutable copies.
      _all   = symbols.toIndexedSeq
      _byName = _all.map(s => s.name -> s)(scala.collection.breakOut)
      allLifted = _all.lift
      candidate
    }
  def Symbol(name:String):Symbol = Symbol(name,name)
  def all:Seq[Symbol] = _all
  def apply(name:String):Symbol = _byName(name)
  def get(name:String):Option[Symbol] = _byName.get(name)
  def apply(value:Int):Symbol =
    _all.applyOrElse(value, (_:Int) =>
      throw new IllegalArgumentException(s"""Could not find a symbol by its value $value in symbol list $uniqueName $enumString"""))
  /**
   * Returns None for any value outside 0 until the symbol count, negatives included.
   */
  def get(value:Int):Option[Symbol] = allLifted(value)

}

object SymbolList {
  /** A symbol of any symbol list. */
  type Symbol = SymbolList#Symbol

  object SymbolExtractor {
    def unapply(a:Any):Option[SymbolList#Symbol] = {
      a match {
        case symbol:SymbolList#Symbol => Some(symbol)
        case _ => None
      }
    }
  }
}
