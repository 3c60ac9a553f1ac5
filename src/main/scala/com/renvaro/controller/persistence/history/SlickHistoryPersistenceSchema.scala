/*
 * Defines the Slick table mappings for stored track history. Tracks holds one row per track, with
 * its id, canonical path and value type. Samples is keyed by timestamp and carries a generation.
 * Each track's value, quality and good-generation columns are found by joining a prefix to an
 * integer index. TimeIndex is a single-column table of longs. The schema can only be mixed in
 * alongside the value-type and symbol-list registry components.
 */
package com.renvaro.controller.persistence.history

import org.joda.time.DateTime

import com.renvaro.controller.common.histories.service.Generation
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.persistence.{CommonSlickColumnMapping, Isos}
import com.renvaro.controller.persistence.implementation.slick.SlickComponent
import com.renvaro.controller.persistence.history.SlickHistoryPersistenceSchema.SamplesColumnPrefix
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import slick.lifted.ProvenShape
import slick.sql.SqlProfile
import slick.ast.{ColumnOption, TypedType}

object SlickHistoryPersistenceSchema {
  /**
   * The prefix is joined to a track index to name a per-track column, so Value with index 3 names
   * "value_3".
   */
  sealed case class SamplesColumnPrefix(prefix: String)
  object SamplesColumnPrefix {
    val Value = SamplesColumnPrefix("value_")
    val Quality = SamplesColumnPrefix("quality_")
    val GoodGeneration = SamplesColumnPrefix("good_generation_")

    val All = Seq(Value, Quality, GoodGeneration)
  }
}

trait SlickHistoryPersistenceSchema extends SlickComponent
                                       with CommonSlickColumnMapping {
  // The self-type means any class mixing in this schema must also mix in both registry components.
  this: ValueTypeRegistryComponent
    with SymbolListRegistryComponent =>

  import driver.api._

  case class Track(id: Int,
                   path: CanonicalPath,
                   valueType: ValueType[_])

  class Tracks(tag: Tag) extends Table[Track](tag, "Tracks") {

    import Isos.Implicits._

    def id: Rep[Int] = column("id", O.PrimaryKey)
    def path: Rep[CanonicalPath] = column("path", SqlProfile.ColumnOption.NotNull)
    def valueType: Rep[ValueType[_]] = column("value_type", SqlProfile.ColumnOption.NotNull)

    /**
     * Maps rows to Track in both directions: Track.tupled builds a Track from a fetched tuple, and
     * Track.unapply splits a Track back into columns for writes.
     */
    def * : ProvenShape[Track] = (id, path, valueType) <> (Track.tupled, Track.unapply)
  }

  class Samples(tag: Tag) extends Table[(DateTime, Generation)](tag, "Samples") {

    import Isos.DateTime.viaMillisUtcIso
    import Isos.Implicits._

    def timestamp: Rep[DateTime] = column("timestamp", ColumnOption.PrimaryKey)
    def generation: Rep[Generation] = column("generation", SqlProfile.ColumnOption.NotNull)
    /**
     * The value column is nullable and read as Option, so a sample with no value for a track gives
     * None. The caller picks T through its TypedType.
     */
    def value[T :TypedType](index: Int): Rep[Option[T]] = column(s"${SamplesColumnPrefix.Value.prefix}$index", SqlProfile.ColumnOption.Nullable)
    def quality(index: Int): Rep[Quality.Symbol] = column(s"${SamplesColumnPrefix.Quality.prefix}$index")
    def goodGeneration(index: Int): Rep[Generation] = column(s"${SamplesColumnPrefix.GoodGeneration.prefix}$index")

    /**
     * The default projection covers only timestamp and generation. Per-track columns must be
     * selected explicitly with value, quality or goodGeneration and an index.
     */
    def * : ProvenShape[(DateTime, Generation)] = (timestamp, generation)
  }

  class TimeIndex(tag: Tag) extends Table[Long](tag, "TimeIndex") {
    val timeIndex: Rep[Long] = column("time_index")
    val * : ProvenShape[Long] = timeIndex
  }

}
