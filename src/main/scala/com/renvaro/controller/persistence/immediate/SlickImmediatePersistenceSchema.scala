/*
 * Defines the Slick schema for immediately persisted values. A PATH table gives each distinct path
 * string an integer id. Simple values and sequences hold per-path metadata (value type, timestamp,
 * quality, limit, subject) and reference values through integer value ids. Sequence elements take
 * one row per index. The trait only works when mixed into a component that also provides the DAO,
 * registries, database access and fatal-error raising listed in its self type.
 */
package com.renvaro.controller.persistence.immediate

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.{Limit, SymbolListRegistryComponent, ValueType, ValueTypeRegistryComponent}
import com.renvaro.controller.persistence.implementation.slick.SlickComponent
import com.renvaro.controller.persistence.{CommonSlickColumnMapping, Isos, SlickDatabaseAccess}
import com.renvaro.controller.persistence.SlickDatabaseAccess.FatalErrorPolicy.Implicits.lockdown
import com.renvaro.controller.utils.environment.FatalErrorRaiseComponent
import com.github.tototoshi.slick.GenericJodaSupport
import org.joda.time.DateTime
import scala.reflect.{ClassTag, classTag}
import slick.SlickException
import slick.lifted.Index

trait SlickImmediatePersistenceSchema
  extends SlickComponent
  with CommonSlickColumnMapping {
  this: SlickImmediatePersistenceDaoComponent
    with ValueTypeRegistryComponent
    with SymbolListRegistryComponent
    with SlickDatabaseAccess
    with FatalErrorRaiseComponent =>

  /**
   * Bound to the active driver, so DateTime columns use that profile's Joda mapping.
   */
  object JodaSupport extends GenericJodaSupport(driver)
  import JodaSupport.datetimeTypeMapper

  import driver.api.{BaseColumnType => _, _}
  import Isos.Implicits.{qualityIso => _, _}

  implicit val qualityColumnType: driver.BaseColumnType[Quality.Symbol] =
    MappedColumnType.base[Quality.Symbol, String](
      { quality => // map Quality to String
        // Stored text is the symbol name with its first letter capitalised; for example, a name
        // "abc" is written as "Abc".
        quality.name.capitalize
      }, { string => // map String to Quality
        // lower case first character, to match Symbol naming
        val processedString = if(string.isEmpty) string else
          // An empty string passes through unchanged and then fails the lookup below.
          string.replaceFirst(string.substring(0, 1), string.substring(0, 1).toLowerCase)

        // An unrecognised name throws a SlickException, which fails the whole read that loads the
        // row.
        Quality.get(processedString).getOrElse(
          throw new SlickException("There is no Quality.Symbol for name " + string))
      }
    )

  case class ElementaryValue[T]
  (
    id: Option[Int],
    value: T
    )

  object ElementaryValue {
    /**
     * Supplied by hand for the <> projection, because the companion of a generic case class does
     * not provide tupled.
     */
    def tupled[T](idAndValue: (Option[Int], T)): ElementaryValue[T] =
      new ElementaryValue(idAndValue._1, idAndValue._2)
  }

  // table name is derived from the element type
  class ElementaryValues[T: driver.api.BaseColumnType : ClassTag]
  (tag: Tag)
    extends Table[ElementaryValue[T]](tag, classTag[T].toString) {
    /**
     * Auto-incremented, so new rows are inserted with id None and the database assigns the key.
     */
    def id = column[Int]("id", O.PrimaryKey, O.AutoInc)

    def value = column[T]("value")

    /**
     * id.? turns the Int column into Option[Int] to match the case-class field.
     */
    def * = (id.?, value) <>(ElementaryValue.tupled[T], ElementaryValue.unapply[T])
  }

  val immediateSimpleValues = TableQuery(tag => new ImmediateSimpleValues(tag))

  case class ImmediateSimpleValue(
    pathId: Int,
    valueId: Int,
    valueType: ValueType[_],
    timestamp: DateTime,
    quality: Quality.Symbol,
    limit: Limit,
    subjectId: SubjectId
    )

  class ImmediateSimpleValues
  (tag: Tag)
    extends Table[ImmediateSimpleValue](tag, "IMMEDIATE_SIMPLE_VALUE") {
    /**
     * Primary key on its own, so each path holds at most one simple value.
     */
    def pathId = column[Int]("path_id", O.PrimaryKey)

    /**
     * Uses the same constraint name, path_fk, as the other two path foreign keys below.
     */
    def path = foreignKey("path_fk", pathId, paths)(_.id)

    /**
     * Has no foreign key, unlike path_id.
     */
    def valueId = column[Int]("value_id")

    def valueType = column[ValueType[_]]("value_type")

    def timestamp = column[DateTime]("timestamp")(JodaSupport.datetimeTypeMapper)

    def quality = column[Quality.Symbol]("quality")

    def limit = column[Limit]("limit")

    def subjectId = column[SubjectId]("subject_id")

    def * = (pathId, valueId, valueType, timestamp, quality, limit, subjectId) <>(ImmediateSimpleValue.tupled, ImmediateSimpleValue.unapply)
  }

  val immediateSeqs = TableQuery(tag => new ImmediateSeqs(tag))

  case class ImmediateSeq(
    pathId: Int,
    valueType: ValueType[_],
    timestamp: DateTime,
    quality: Quality.Symbol,
    limit: Limit,
    subjectId: SubjectId
    )

  class ImmediateSeqs
  (tag: Tag)
    extends Table[ImmediateSeq](tag, "IMMEDIATE_SEQ") {
    /**
     * As for simple values, each path has at most one sequence header row.
     */
    def pathId = column[Int]("path_id", O.PrimaryKey)

    def path = foreignKey("path_fk", pathId, paths)(_.id)

    def valueType = column[ValueType[_]]("value_type")

    def timestamp = column[DateTime]("timestamp")(JodaSupport.datetimeTypeMapper)

    def quality = column[Quality.Symbol]("quality")

    def limit = column[Limit]("limit")

    def subjectId = column[SubjectId]("subject_id")

    def * = (pathId, valueType, timestamp, quality, limit, subjectId) <>(ImmediateSeq.tupled, ImmediateSeq.unapply)
  }

  val immediateSeqValues = TableQuery(tag => new ImmediateSeqValues(tag))

  case class ImmediateSeqValue(
    pathId: Int,
    ix: Int,
    valueId: Int
    )

  class ImmediateSeqValues
  (tag: Tag)
    extends Table[ImmediateSeqValue](tag, "IMMEDIATE_SEQ_VALUE") {
    def pathId = column[Int]("path_id")

    def path = foreignKey("path_fk", pathId, paths)(_.id)

    def ix = column[Int]("ix")

    def valueId = column[Int]("value_id")

    /**
     * The composite key allows one element per index per path; for example, path 7 with three
     * elements has rows (7, ix, valueId) with three distinct ix values.
     */
    def pk = primaryKey("path_id_ix", (pathId, ix))

    def * = (pathId, ix, valueId) <>(ImmediateSeqValue.tupled, ImmediateSeqValue.unapply)
  }

  val paths = TableQuery(tag => new Paths(tag))

  case class Path(
    id: Option[Int],
    value: String
    )

  class Paths
  (tag: Tag)
    extends Table[Path](tag, "PATH") {
    def id = column[Int]("id", O.PrimaryKey, O.AutoInc)

    def value = column[String]("value")

    /**
     * Unique, so each path string maps to exactly one id, which idOf relies on.
     */
    def valueUnique = index("PATH_VAL_UQ", value, unique = true)

    def * = (id.?, value) <>(Path.tupled, Path.unapply)

    /**
     * Registers the index with the table definition, so schema creation builds it.
     */
    override def indexes: Iterable[Index] = Seq(valueUnique)
  }

  implicit class PathWithIDOf(wrapped: TableQuery[Paths]) {
    /**
     * Blocks until the lookup completes. If no row has this path string, head fails the action
     * instead of returning a value.
     */
    def idOf(pathString: String): Int = executeBlockingQuery(
      wrapped.filter(_.value === pathString).map(_.id).result.head
    )
  }
}
