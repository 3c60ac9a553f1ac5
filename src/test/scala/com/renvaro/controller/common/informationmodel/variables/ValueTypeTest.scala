package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.utils.unsigned.UShort
import org.joda.time.Duration
import org.junit.Assert._
import org.junit.Test

class ValueTypeTest {

  object Colors extends SymbolList { val Red = Symbol("red"); val Green = Symbol("green") }
  object Lights extends SymbolList { val Green = Symbol("green") }

  @Test def implicitLookUpFindsTheValueTypeOfEachSimpleAndSeqType(): Unit = {
    assertSame(IntValueType, ValueType[Int])
    assertSame(UShortValueType, implicitly[NumericValueType[UShort]])
    assertSame(DurationValueType.seqType, ValueType[Seq[Duration]])
    val registry = new DefaultValueTypeRegistryComponent with SymbolListRegistryComponent {
      val symbolListRegistry = new AbstractSymbolListRegistry { val all = Set[SymbolList](Colors) }
      val valueTypeRegistry = new DefaultValueTypeRegistry
    }.valueTypeRegistry
    assertSame(UShortValueType, registry.byName("unsignedShort"))
    assertSame(Colors.ValueType.seqType, registry.byName(Colors.ValueType.seqType.name))
    assertTrue(StringValueType.isValid("two\tlines\n") && !StringValueType.isValid("nul\u0000"))
  }

  @Test def castConvertsNumbersAndSymbolsAndRejectsTheRest(): Unit = {
    assertEquals(2.0, DoubleValueType.cast(2), 0.0)
    assertEquals(UShort(65535), UShortValueType.cast(-1L))
    assertEquals(Duration.millis(1500), DurationValueType.cast(1500.7, DoubleValueType))
    assertSame(Lights.Green, Lights.ValueType.cast(Colors.Green, Colors.ValueType))
    try { IntValueType.cast("1", StringValueType); fail() } catch { case _: ClassCastException => }
    try { Lights.ValueType.cast(Colors.Red, Colors.ValueType); fail() } catch { case _: ClassCastException => }
  }

  @Test def typersMatchOnlyTheirOwnValueType(): Unit = {
    val doubleValue: Any = VariableValue(1.5)
    val DoubleTyper = DoubleValueType.typer
    val IntTyper = IntValueType.typer
    assertEquals(Some(1.5), doubleValue match { case DoubleTyper(vv) => Some(vv.value); case _ => None })
    assertEquals(None, doubleValue match { case IntTyper(vv) => Some(vv.value); case _ => None })
    val metadata: VariableMetadata[_] = VariableMetadata[Int]()
    val IntMetadata = IntValueType.typerBy((_: VariableMetadata[_]).valueType)
    val DoubleMetadata = DoubleValueType.typerBy((_: VariableMetadata[_]).valueType)
    assertTrue(IntMetadata.unapply(metadata).isDefined && DoubleMetadata.unapply(metadata).isEmpty)
    assertEquals(Quality.Good, VariableValue(3).cast(LongValueType).quality)
    assertEquals(3L, VariableValue(3).cast(LongValueType).value)
  }
}
