/*
 * Saves and reloads persistent variable values with Slick, keyed by a path string row. A simple
 * value is a header row that points to one row in the elementary value table for its type. A
 * sequence is a header row plus one index row per element, each pointing to an elementary value.
 * Saving builds one action per variable (look up the path id, then update or insert) and runs them
 * all together; loading joins the headers back to their path strings and resolves each value id.
 * The nested ValuePersistence object picks the per-type table handler from a ValueType through a
 * chain of partial functions.
 */
package com.renvaro.controller.persistence.immediate

import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path => StructurePath}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.persistence.{Isos, SlickDatabaseAccess}
import com.renvaro.controller.persistence.SlickDatabaseAccess.FatalErrorPolicy.Implicits.lockdown
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.environment.FatalErrorRaiseComponent
import com.renvaro.controller.utils.logging.{Logging, LoggingComponent}
import com.renvaro.controller.utils.unsigned.{UByte, UInt, ULong, UShort}
import org.joda.time.{DateTime, DateTimeZone, Duration}
import slick.lifted.CompiledFunction

import scala.reflect.{ClassTag, classTag}

trait SlickImmediatePersistenceDaoComponent extends ImmediatePersistenceDaoComponent {
  // The self-type supplies the schema tables, the Slick driver, the blocking executors, the
  // dispatcher and the symbol list registry that the DAO uses.
  this: SlickImmediatePersistenceSchema with LoggingComponent with SlickDatabaseAccess with FatalErrorRaiseComponent with ActorSystemComponent with SymbolListRegistryComponent =>

  import driver.api._

  def immediatePersistenceDao: SlickImmediatePersistenceDao

  class SlickImmediatePersistenceDao extends ImmediatePersistenceDao with Logging {
    /**
     * The dispatcher is the implicit ExecutionContext that every map and flatMap on the composed
     * DBIO actions needs.
     */
    private implicit val executionContext = actorSystem.dispatcher

    val logger = loggerFactory("SlickIMPDao")

    /**
     * Thrown inside map or flatMap callbacks when a row points at a missing counterpart, so the
     * composed action fails instead of returning partial data.
     */
    case class DatabaseInconsistencyException(message: String) extends Exception(message)

    /**
     * Returning the generated id lets insertPath yield the new path's key for the header rows that
     * follow.
     */
    private[this] val pathInsertInvoker =
      paths returning paths.map(_.id)

    /**
     * Matches on the exact path string; callers take headOption, so at most the first match is
     * used.
     */
    private[this] val pathIdByPathString = Compiled((pathString: Rep[String]) => {
      paths.filter(_.value === pathString).map(_.id)
    })

    /**
     * Joins through the path relation, so a simple value row only appears when its path row
     * exists.
     */
    private[this] val immediateSimpleValuesWithPath = Compiled {
      for {
        isv <- immediateSimpleValues
        path <- isv.path
      } yield (path.value, isv)
    }

    private[this] val immediateSimpleValuesByPathId = Compiled((pathId: Rep[Int]) =>
      immediateSimpleValues.filter(_.pathId === pathId)
    )

    private[this] val immediateSeqsWithPath = Compiled {
      for {
        is <- immediateSeqs
        path <- is.path
      } yield (path.value, is)
    }

    private[this] val immediateSeqByPathId = Compiled((pathId: Rep[Int]) =>
      immediateSeqs.filter(_.pathId === pathId)
    )

    private[this] val immediateSeqValuesByPathId = Compiled((pathId: Rep[Int]) =>
      immediateSeqValues.filter(_.pathId === pathId))


    /**
     * The match runs eagerly while the action list is built, so an unsupported type throws before
     * any database work starts. Simple values are keyed by the canonicalized path, while sequences
     * use the path as given. A sequence type is accepted only when its unapply yields a value for
     * the current value.
     */
    def savePersistentVariables(vars: Seq[(StructurePath, VariableValue[_])]): Unit = {
      logger.debug("Saving persistent values")
      val actions = vars map {
        case (path, value) =>
          logger.debug(s"Saving $path")
          value.valueType match {
            case valueType: SimpleValueType[_] =>
              upsertSimpleValue(path.canonicalized, value)
            case valueType: SeqValueType[t] if !valueType.unapply(value.value).isEmpty =>
              upsertPersistentSequence(path, value.cast(valueType))(valueType)
            case valueType =>
              throw new IllegalArgumentException(s"$value with ${value.valueType} is not supported.")
          }
      }

      // All upserts are combined with DBIO.sequence into one action that runs in order, and the
      // caller blocks until it completes.
      executeBlockingQueryInTransaction(
        DBIO.sequence(actions)
      )
      logger.debug("Saved persistent values")
    }

    /**
     * The path lookup decides between two branches: update the rows that already exist, or create
     * the path, the value and the header from scratch.
     */
    private def upsertSimpleValue[T](path: CanonicalPath, variable: VariableValue[T]) = {

      pathIdByPathString(path.toString).result.headOption flatMap {
        case Some(pathId: Int) =>
          // found path id
          val existingSimpleValue = immediateSimpleValuesByPathId(pathId)
          existingSimpleValue.result.headOption flatMap {
            case Some(ImmediateSimpleValue(_, valueId, valueType, _, _, _, _)) =>

              // With the same type, the elementary row is overwritten and keeps its id. If the
              // type changed (for example Int to String), the old row is deleted from the Int
              // table and a new one is inserted into the String table, which yields a new id.
              val action1: DBIO[Int] = if (variable.valueType == valueType) {
                // old value column is reusable
                ValuePersistence(variable.valueType).updateValue(variable.value, valueId)
              } else {
                // values are from different type
                ValuePersistence(valueType).deleteValue(valueId) andThen
                  ValuePersistence(variable.valueType).insertValue(variable.value)
              }

              // The header is rewritten even when the id is unchanged, so the timestamp, quality,
              // limit and subject always follow the latest value.
              action1 flatMap { newValueId =>
                existingSimpleValue.update(ImmediateSimpleValue(
                  pathId, newValueId, variable.valueType, variable.timestamp, variable.quality, variable.limit, variable.subjectId
                ))
              }

            // A path that was saved as a sequence also has a path row but no simple value header,
            // so saving a simple value to it ends here.
            case None =>
              // inconsistent: the path exists without a simple value
              throw DatabaseInconsistencyException(s"No ImmediateSimpleValue was found under existing pathId '$pathId'")
          }

        case None =>
          // non existing entry, so:
          // - insert path
          // - insert value
          // - create ImmediateSimpleValue that is pointing to both
          val action1: DBIOAction[Int, NoStream, Effect.All] = insertPath(path)
          val action2: DBIOAction[Int, NoStream, Effect.All] = ValuePersistence(variable.valueType).insertValue(variable.value)
          // zip runs the path insert and then the value insert, and pairs the two generated keys
          // for the header row.
          action1.zip(action2) flatMap {
            case (pathId, valueId) =>
              immediateSimpleValues += ImmediateSimpleValue(
                pathId, valueId, variable.valueType, variable.timestamp, variable.quality, variable.limit, variable.subjectId
              )
          }
      }
    }

    /**
     * Reads the elementary value from the table chosen by the stored type and rebuilds a
     * VariableValue with a UTC timestamp.
     */
    private[this] def augmentPersistentVariable(isv: ImmediateSimpleValue): DBIO[VariableValue[_]] = {
      val valuePersistence = ValuePersistence(isv.valueType)
      valuePersistence.loadValue(isv.valueId).map {
        case Some(value) =>
          // The local generic helper binds the existential type, so the cast and the VariableValue
          // share one T.
          def typed[T](valueType: ValueType[T]): VariableValue[T] = VariableValue[T](
            valueType.cast(value, valueType), new DateTime(isv.timestamp, DateTimeZone.UTC), isv.quality, isv.limit)(valueType, isv.subjectId
          )
          typed(isv.valueType)
        case None =>
          throw DatabaseInconsistencyException(s"No elementary value was found under referenced valueId '${isv.valueId}'")
      }
    }

    /**
     * Both queries are zipped into one blocking action; the result lists the simple values first,
     * followed by the sequences.
     */
    override def loadPersistentVariables: Seq[(StructurePath, VariableValue[_])] = {
      val loadSimpleValues = immediateSimpleValuesWithPath.result flatMap { v =>
        DBIO.sequence(
          v.map {
            case (pathString, simpleValue) =>
              augmentPersistentVariable(simpleValue).map { vv => StructurePath(pathString) -> vv }
          }
        )
      }

      val loadSeqValues = immediateSeqsWithPath.result flatMap { v =>
        DBIO.sequence(v.map {
          case (pathenstring, sequence) =>
            // Only sequences whose stored element type is a SimpleValueType are loaded; any other
            // stored type throws.
            val persistentSequenceAction = sequence.valueType match {
              case svt: SimpleValueType[_] =>
                loadPersistentSequence(svt, sequence)
              case _ =>
                throw new IllegalArgumentException("TODO: Should not occur ...")
            }
            // The ascription widens the typed sequence value, so both branches fit one Seq of
            // pairs.
            persistentSequenceAction.map { vv => StructurePath(pathenstring) -> (vv: VariableValue[_]) }
        }: Seq[DBIO[(StructurePath, VariableValue[_])]])
      }

      executeBlockingQueryInTransaction(
        loadSimpleValues.zip(loadSeqValues).map {
          case (simpleValues, seqValues) => simpleValues ++ seqValues
        }
      )
    }

    /**
     * Runs two separate blocking queries, one for the header and one for the value. It returns
     * None when the path id has no simple value header.
     */
    private[persistence] def loadPersistentVariable(pathId: Int): Option[VariableValue[_]] = {
      val optionalIsv = executeBlockingQuery(
        immediateSimpleValuesByPathId(pathId).result.headOption
      )
      optionalIsv.map { isv =>
        executeBlockingQuery(augmentPersistentVariable(isv))
      }
    }

    /**
     * For an existing sequence, the old elements are removed using the element type stored in the
     * header, because the new sequence may use a different type. Then the new elements are
     * inserted and the header is replaced.
     */
    private def upsertPersistentSequence[T](path: StructurePath, variable: VariableValue[Seq[T]])(implicit valueType: SeqValueType[T]) = {
      pathIdByPathString(path.toString).result.headOption flatMap {
        case Some(pathId: Int) =>
          // found path id
          val existingSequence = immediateSeqByPathId(pathId)
          existingSequence.result.headOption flatMap {
            case Some(existingSeq) =>
              deletePersistentSequenceValues(pathId)(ValuePersistence(existingSeq.valueType)) andThen
                // Slick's andFinally runs the header update or insert whether or not the steps
                // before it succeeded, and still reports an earlier failure afterwards.
                insertPersistentSequenceValues(pathId, variable)(ValuePersistence(valueType.elementType)) andFinally
                existingSequence.update(
                  ImmediateSeq(pathId, valueType.elementType, new DateTime(variable.timestamp, DateTimeZone.UTC), variable.quality, variable.limit, variable.subjectId)
                )
            case None =>
              throw DatabaseInconsistencyException(s"No ImmediateSequence was found under existing pathId '$pathId'")
          }

        case None =>
          insertPath(path) flatMap { pathId =>
            val sequence = ImmediateSeq(pathId, valueType.elementType, variable.timestamp, variable.quality, variable.limit, variable.subjectId)
            insertPersistentSequenceValues(pathId, variable)(ValuePersistence(valueType.elementType)) andFinally DBIO.seq(immediateSeqs += sequence)
          }
      }
    }

    /**
     * Inserts each element into its elementary table, then writes all index rows in one batch. For
     * example, Seq(a, b) under path 7 gives the rows (7, 0, id of a) and (7, 1, id of b).
     */
    private[persistence] def insertPersistentSequenceValues[T](pathId: Int, variable: VariableValue[Seq[T]])(implicit valuePersistence: ValuePersistence[T]) = {
      val isvs = for {
        (value, ix) <- variable.value.view.zipWithIndex
      } yield {
          valuePersistence.insertValue(value).map(valueId => ImmediateSeqValue(pathId, ix, valueId))
        }
      // DBIO.sequence runs the element inserts one after another, so all value ids exist before
      // the index rows that refer to them are added.
      DBIO.sequence(isvs) flatMap { values =>
        immediateSeqValues ++= values
      }
    }

    /**
     * Selects every elementary value whose id is referenced by the sequence's index rows and wraps
     * them with the sequence type of svt.
     */
    private[persistence] def loadPersistentSequence[T](svt: SimpleValueType[T], seq: ImmediateSeq): DBIO[VariableValue[Seq[T]]] = {
      // no need for casting stuff, because value type param comes from runtime type info
      // meaning: if we got here, T MUST be the underlying type of the SeqValueType
      val valuePersistence = ValuePersistence(svt)
      valuePersistence.valueByPathId(seq.pathId).result.map { sequenceValues =>
        VariableValue(
          sequenceValues, new DateTime(seq.timestamp, DateTimeZone.UTC), seq.quality, seq.limit)(svt.seqType, seq.subjectId
        )
      }
    }

    /**
     * The elementary values go first, while the index rows still exist to select their ids.
     * Deleting the index rows first would leave nothing to match, and the value rows would remain.
     */
    private[persistence] def deletePersistentSequenceValues[T](pathId: Int)(implicit valuePersistence: ValuePersistence[T]) = {
      valuePersistence.valueByPathId(pathId).delete andThen immediateSeqValuesByPathId(pathId).delete
    }

    /**
     * Passing None lets the database assign the key, which the returning insert then yields.
     */
    private[persistence] def insertPath(path: StructurePath, id: Option[Int] = None): DBIO[Int] = {
      pathInsertInvoker += Path(id, path.toString)
    }

    /**
     * Handles create, read, update and delete for one element type's table, plus the sequence
     * lookup by path id and the type match that ValuePersistence.apply uses.
     */
    private[persistence] trait ValuePersistence[T] {
      def insertValue(value: T, id: Option[Int] = None): DBIO[Int]

      def updateValue(value: T, id: Int): DBIO[Int]

      def loadValue(id: Int): DBIO[Option[T]]

      def deleteValue(id: Int): DBIO[Int]

      def tableQuery: TableQuery[ElementaryValues[T]]

      def valueByPathId: CompiledFunction[Rep[Int] => Query[Rep[T], T, Seq], Rep[Int], Int, Query[Rep[T], T, Seq], Seq[T]]

      def matchValueType: PartialFunction[ValueType[_], this.type]
    }

    /**
     * Each concrete handler builds its own TableQuery over ElementaryValues[T], so each handled
     * type gets its own table mapping.
     */
    abstract private[SlickImmediatePersistenceDaoComponent] class AbstractValuePersistence[T](implicit typedType: BaseColumnType[T], classTag: ClassTag[T]) extends ValuePersistence[T] {
      val tableQuery = TableQuery[ElementaryValues[T]](new ElementaryValues[T](_))

      private[this] val insertInvoker = tableQuery returning tableQuery.map(_.id)

      private[this] val valueById = Compiled((id: Rep[Int]) => {
        tableQuery.filter(_.id === id).map(_.value)
      })

      def insertValue(value: T, id: Option[Int] = None): DBIO[Int] =
        insertInvoker += ElementaryValue(id, value)

      def updateValue(value: T, id: Int): DBIO[Int] =
        // Returns the id it was given rather than the affected row count, so both branches of the
        // simple value upsert produce a value id.
        valueById(id).update(value).map(_ => id)

      def loadValue(id: Int): DBIO[Option[T]] =
        valueById(id).result.headOption

      /**
       * The result is the number of deleted rows, not an id.
       */
      def deleteValue(id: Int): DBIO[Int] = valueById(id).delete

      /**
       * Reuses the compiled index row query through extract as a subquery on value ids.
       */
      val valueByPathId = Compiled((pathId: Rep[Int]) => {
        tableQuery.filter(_.id in immediateSeqValuesByPathId.extract(pathId).map(_.valueId)).map(_.value)
      })

    }

    private[SlickImmediatePersistenceDaoComponent] case class DefaultValuePersistence[T]()(implicit valueType: ValueType[T], typedType: BaseColumnType[T], classTag: ClassTag[T])
      extends AbstractValuePersistence[T]() with Product with Serializable {

      /**
       * The backticked pattern matches only a value type equal to the implicit valueType this
       * handler was built with.
       */
      val matchValueType: PartialFunction[ValueType[_], this.type] = {
        case `valueType` => this
      }

    }

    private[SlickImmediatePersistenceDaoComponent] object SymbolListValuePersistence extends AbstractValuePersistence[SymbolList#Symbol] {

      val matchValueType: PartialFunction[ValueType[_], SymbolListValuePersistence.type] = {
        // Every registered symbol list type maps to this one handler, so symbols from all lists
        // share a single table.
        case svt: SymbolListValueType[_] if symbolListRegistry.all.contains(svt.list) => SymbolListValuePersistence
      }

    }

    private[persistence] object ValuePersistence {

      import Isos.DateTime.viaMillisUtcIso

      implicit object BooleanValuePersistence extends DefaultValuePersistence[Boolean]

      implicit object ByteValuePersistence extends DefaultValuePersistence[Byte]

      implicit object ShortValuePersistence extends DefaultValuePersistence[Short]

      implicit object IntValuePersistence extends DefaultValuePersistence[Int]

      implicit object LongValuePersistence extends DefaultValuePersistence[Long]

      implicit object UByteValuePersistence extends DefaultValuePersistence[UByte]

      implicit object UShortValuePersistence extends DefaultValuePersistence[UShort]

      implicit object UIntValuePersistence extends DefaultValuePersistence[UInt]

      implicit object ULongValuePersistence extends DefaultValuePersistence[ULong]

      implicit object FloatValuePersistence extends DefaultValuePersistence[Float]

      implicit object DoubleValuePersistence extends DefaultValuePersistence[Double]

      /**
       * BigDecimal passes its implicits explicitly so that it uses the custom decimal column type.
       */
      implicit object DecimalValuePersistence
        extends DefaultValuePersistence[BigDecimal]()(ValueType.DecimalValueType, customBigDecimalColumnType, classTag[BigDecimal])

      implicit object StringValuePersistence extends DefaultValuePersistence[String]

      implicit object PathValuePersistence extends DefaultValuePersistence[StructurePath]

      implicit object DurationValuePersistence extends DefaultValuePersistence[Duration]

      implicit object DateTimeValuePersistence extends DefaultValuePersistence[DateTime]

      /**
       * The order matters: the partial functions are chained with orElse, so the first handler
       * that matches a type wins.
       */
      val all: Vector[ValuePersistence[_]] = Vector(
        BooleanValuePersistence,
        ByteValuePersistence,
        ShortValuePersistence,
        IntValuePersistence,
        LongValuePersistence,
        UByteValuePersistence,
        UShortValuePersistence,
        UIntValuePersistence,
        ULongValuePersistence,
        FloatValuePersistence,
        DoubleValuePersistence,
        DecimalValuePersistence,
        StringValuePersistence,
        DurationValuePersistence,
        PathValuePersistence,
        DateTimeValuePersistence,
        SymbolListValuePersistence
      )

      /**
       * Built once from all; reduce needs a non-empty collection, and all always has entries.
       */
      private[this] val matchDefinedValueType: PartialFunction[ValueType[_], ValuePersistence[_]] = all.map(_.matchValueType).reduce(_ orElse _)

      /**
       * A value type that no handler matches throws IllegalArgumentException. The cast to
       * ValuePersistence[T] is unchecked and relies on the match having picked the handler for
       * that type.
       */
      def apply[T](implicit valueType: ValueType[T]): ValuePersistence[T] = {
        val matched: ValuePersistence[T] = matchDefinedValueType.applyOrElse(valueType, {
          candidate: ValueType[T] =>
            throw new IllegalArgumentException(s"Operations on elementary value tables are not applicable for the requested type $candidate")
        }).asInstanceOf[ValuePersistence[T]]
        matched
      }
    }

  }

}
