package com.renvaro.controller.common.synchronization

import scala.annotation.tailrec
import com.renvaro.controller.common.informationmodel.structure.{Path, PathElement}
import com.renvaro.controller.modbus.api.UnitAddress
import com.renvaro.controller.utils.unsigned._

object Implicits {
  final implicit class UnitAddressAwarePath(private val underlying: Path) extends AnyVal {
    // The slave id is the second element after the first supported protocol element
    def toUnitAddress: UnitAddress = {
      @tailrec
      def inner(next: List[PathElement]): UnitAddress = next match {
        // Takes the first match from the left, so a later protocol element is ignored. The slave
        // element must be a decimal integer, or toInt throws NumberFormatException.
        case head :: _ :: slave :: _ if SupportedProtocols.contains(head.toString) => UnitAddress(slave.toString.toInt.toUByte)
        // A protocol element followed by fewer than two elements also falls through here and ends
        // in Nil.
        case _ :: tail => inner(tail)
        case Nil => throw new NoSuchElementException("Cannot extract slave id from path: " + underlying)
      }

      inner(underlying.canonicalized.elements.toList)
    }

    /**
     * Determines the unit id (i.e. slave address) as part of the path. Returns the shortest truncation
     * of the supplied path which can be interpreted as a unit path or throws `NoSuchElementException`
     *
     * @return  the longest (sub-)path which ends with a valid unit address
     * @throws NoSuchElementException if there is no valid unit address in the path elements
     */
    def toUnitPath: Path = {
      @tailrec
      def inner(next: Vector[PathElement]): Path = next match {
        // Trims elements from the end until the protocol is third from last, so with P supported,
        // a/P/b/3/x gives a/P/b/3.
        case _ :+ protocol :+ _ :+ slave if SupportedProtocols.contains(protocol.toString) &&
                                             slave.toString.toInt.toUByte <= UByte.MaxValue => new Path(next: _*)
        case init :+ _ => inner(init)
        case Vector() => throw new NoSuchElementException("Cannot extract slave id from path: " + underlying)
      }

      inner(underlying.canonicalized.elements.toVector)
    }
  }
}
