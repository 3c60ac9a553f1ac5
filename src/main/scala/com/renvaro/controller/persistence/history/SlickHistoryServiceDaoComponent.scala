package com.renvaro.controller.persistence.history

import com.renvaro.controller.common.histories.api.request._
import com.renvaro.controller.common.histories.api.response._
import com.renvaro.controller.common.histories.api.DefaultSampleValues
import com.renvaro.controller.common.histories.service._
import com.renvaro.controller.common.informationmodel.constants.DeviceBranch
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.symbollists.Quality.{Bad, QualityClassification}
import com.renvaro.controller.common.informationmodel.auth.UnknownSubjectId
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.persistence.Isos.DateTime.viaMillisUtcIso
import com.renvaro.controller.persistence.Isos.Implicits.{canonicalPathIso, durationIso, generationIso, pathIso, qualityIso, uByteIso, uIntIso, uLongIso, uShortIso}
import com.renvaro.controller.persistence.SlickDatabaseAccess.FatalErrorPolicy.Implicits.lockdown
import com.renvaro.controller.persistence.implementation.slick.{ExplainQuerySupport, IGetResult, SQLActionBuilderOps, SlickComponent, setParameterByIsomorphism}
import com.renvaro.controller.persistence.implementation.slick.SlickComponent.OpenedDatabaseLike
import com.renvaro.controller.persistence.{Isos, SlickDatabaseAccess}
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.debug.RuntimeDebugComponent
import com.renvaro.controller.utils.environment.FatalErrorRaiseComponent
import com.renvaro.controller.utils.exception.UnsupportedValueTypeException
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.time.DateTimeOrdering._
import com.renvaro.controller.utils.unsigned.{UByte, UInt, ULong, UShort}
import org.joda.time.{DateTime, Duration}
import slick.ast.{FieldSymbol, TypedType}
import slick.jdbc.{GetResult, SetParameter}
import slick.relational.RelationalProfile
import slick.sql.SqlProfile

import scala.concurrent.ExecutionContextExecutor

trait SlickHistoryServiceDaoComponent extends HistoryServiceDaoComponent with SlickDatabaseAccess with SlickHistoryPersistenceSchema
  with ExplainQuerySupport {
  self: ActorSystemComponent with Logging with RuntimeDebugComponent with FatalErrorRaiseComponent
    with ValueTypeRegistryComponent with SymbolListRegistryComponent =>

  protected[this] def historyServiceSettingsV2: HistoryServiceSettingsV2

  override protected[this] type HistoryServiceDao = SlickHistoryServiceDao

  import driver.api.{TableQuery => STableQuery, _}

  /**
    * Factory method for creating a Slick based history service dao. The caller is responsible for opening and closing the supplied database handle
    * including cleaning any resources allocated in the variable sized heap of the database handle.
    * @return a Slick based history service dao. The caller is responsible for opening and closing the supplied database handle
    * including cleaning any resources allocated in the variable sized heap of the database handle.
    */
  override def createHistoryServiceDao(openedDatabase: SlickComponent.OpenedDatabaseLike, generations: Generations): SlickHistoryServiceDao = {
    new SlickHistoryServiceDao(openedDatabase, generations)
  }

  import SlickHistoryPersistenceSchema.SamplesColumnPrefix
  import SamplesColumnPrefix._
  import SlickHistoryServiceDaoComponent._

  import scala.collection.mutable

  /**
    * Provides static utility methods for getting and setting parameters to and results from a Database. These methods
    * and instances need not be part of the stable API of this class.
    *
    * 2 major principles for this class are applied:
    *   - When type classes, more specifically [[scala.reflect.ClassTag]] and [[scala.math.Numeric]] can be avoided they should be avoided
    *   - For conversions between Database. type and scala type respectively java type, there is ensured to exist a [[com.renvaro.controller.persistence.Isos.Iso]].
    *
    */
  private object SetParameterAndGetResultInstances {
    private def throwUnsupportedValueTypeException(valueType: ValueType[_]): Nothing = {
      throw new UnsupportedValueTypeException("ValueType " + valueType.getClass.getName + " is unsupported.")
    }

    implicit def variableValueSetParameter[T](implicit setParameterDateTime: SetParameter[DateTime]): SetParameter[VariableValue[T]] = {
      SetParameter[VariableValue[T]] { (vv, pp) =>
        // get throws when the value does not match the declared value type.
        def extractValue[V](svt: SimpleValueType[V]): V = svt.unapply(vv.value).get

        vv.valueType match {
          case ValueType.BooleanValueType =>
            pp.setBoolean(extractValue(ValueType.BooleanValueType))
          case ValueType.ByteValueType =>
            pp.setByte(extractValue(ValueType.ByteValueType))
          case ValueType.ShortValueType =>
            pp.setShort(extractValue(ValueType.ShortValueType))
          case ValueType.IntValueType =>
            pp.setInt(extractValue(ValueType.IntValueType))
          case ValueType.LongValueType =>
            pp.setLong(extractValue(ValueType.LongValueType))
          case ValueType.FloatValueType =>
            pp.setFloat(extractValue(ValueType.FloatValueType))
          case ValueType.DoubleValueType =>
            pp.setDouble(extractValue(ValueType.DoubleValueType))
          case ValueType.StringValueType =>
            pp.setString(extractValue(ValueType.StringValueType))
          case ValueType.UByteValueType =>
            // Unsigned values are narrowed to the signed type of the same width. Reading goes back
            // through the matching unsigned iso.
            pp.setByte(extractValue(ValueType.UByteValueType).byteValue())
          case ValueType.UShortValueType =>
            pp.setShort(extractValue(ValueType.UShortValueType).shortValue())
          case ValueType.UIntValueType =>
            pp.setInt(extractValue(ValueType.UIntValueType).intValue())
          case ValueType.ULongValueType =>
            pp.setLong(extractValue(ValueType.ULongValueType).longValue)
          case ValueType.DurationValueType =>
            // Durations are stored as milliseconds. selectAsDuration relies on this when it
            // formats exports.
            pp.setLong(extractValue(ValueType.DurationValueType).getMillis)
          case ValueType.PathValueType =>
            pp.setString(vv.value.toString)
          case vt: SymbolListValueType[_] =>
            // A symbol is stored as its Int value and read back through the symbol list's iso.
            pp.setInt(vt.cast(vv.value, vv.valueType).asInstanceOf[SymbolList.Symbol].value)
          case ValueType.DateTimeValueType =>
            setParameterDateTime(extractValue(ValueType.DateTimeValueType), pp)
          case ValueType.DecimalValueType =>
            // A Decimal track gets a column when created, but its values can be neither written
            // nor read here.
            throwUnsupportedValueTypeException(vv.valueType)
          case _: SeqValueType[_] =>
            throwUnsupportedValueTypeException(vv.valueType)
          case _ =>
            throw new UnsupportedValueTypeException(s"ValueType '${vv.valueType.name}' not supported in method variableValueSetParameter.")
        }
      }
    }

    /**
      * According to the input parameter `valueType` this method returns a [[slick.jdbc.GetResult]] returning and `Option[T]`
      * where the `T` depends on the valueType.
      * @param valueType the value type to derive the `GetResult`
      * @return the `GetResult` dependent on the value type.
      */
    def valueGetResultByValueType(valueType: ValueType[_])(implicit dateTimeIGetResult: IGetResult[DateTime]): GetResult[Option[_]] = {
      def optGetResult(gr: GetResult[Option[_]]): GetResult[Option[_]] = gr

      // Option.apply turns a NULL read as null into None.
      def optIGetResult[T](implicit igr: IGetResult[T]): GetResult[Option[_]] = igr.andThen(Option.apply)

      valueType match {
        case ValueType.BooleanValueType => optGetResult(GetResult.GetBooleanOption)
        case ValueType.ByteValueType => optGetResult(GetResult.GetByteOption)
        case ValueType.ShortValueType => optGetResult(GetResult.GetShortOption)
        case ValueType.IntValueType => optGetResult(GetResult.GetIntOption)
        case ValueType.LongValueType => optGetResult(GetResult.GetLongOption)
        case ValueType.FloatValueType => optGetResult(GetResult.GetFloatOption)
        case ValueType.DoubleValueType => optGetResult(GetResult.GetDoubleOption)
        case ValueType.StringValueType => optGetResult(GetResult.GetStringOption)
        case ValueType.PathValueType => optIGetResult[Path]
        case ValueType.UByteValueType => optIGetResult[UByte]
        case ValueType.UShortValueType => optIGetResult[UShort]
        case ValueType.UIntValueType => optIGetResult[UInt]
        case ValueType.ULongValueType => optIGetResult[ULong]
        case ValueType.DurationValueType => optIGetResult[Duration]
        case vt: SymbolListValueType[_] =>
          optIGetResult(IGetResult.iGetResultByIso(Isos.Implicits.symbolIso(vt.list), IGetResult.default(GetResult.GetInt)))
        case ValueType.DateTimeValueType => dateTimeIGetResult.andThen(Option.apply)
        case ValueType.DecimalValueType => throwUnsupportedValueTypeException(valueType)
        case seqValueType: SeqValueType[_] => throwUnsupportedValueTypeException(valueType)

        case vt: ValueType[_] =>
          throw new UnsupportedValueTypeException(s"ValueType '${valueType.name}' not supported in method valueGetResultByValueType.")
      }
    }
  }

  /**
    * A specialization of [[com.renvaro.controller.common.histories.service.HistoryServiceDao]] to the type returned by
    * [[SlickHistoryServiceDaoComponent#createHistoryServiceDao]].
    *
    * @param openedDatabase the opened database
    */
  final class SlickHistoryServiceDao(openedDatabase: OpenedDatabaseLike, generations: Generations) extends HistoryServiceDaoLike {

    private implicit def executionContext: ExecutionContextExecutor = actorSystem.dispatcher

    private val samplesTableQuery = STableQuery(new Samples(_))
    private val tracksTableQuery = STableQuery(new Tracks(_))
    private val timeIndexTableQuery = STableQuery(new TimeIndex(_))

    private val timeIndexQuery = Compiled(timeIndexTableQuery.map(_.timeIndex))
    private val dateTimeMaxQuery = Compiled(samplesTableQuery.map(_.timestamp).max)
    private val dateTimeMinQuery = Compiled(samplesTableQuery.map(_.timestamp).min)

    private val getAllPaths = Compiled {
      tracksTableQuery map { tracks =>
        tracks.path -> tracks.id
      }
    }

    protected val sampleCount = Compiled(samplesTableQuery.length)

    /**
     * Both time bounds are inclusive.
     */
    private def countQuery(from: Rep[DateTime], until: Rep[DateTime], minGeneration: Rep[Generation]) = {
      val qry = for {
        sample <- samplesTableQuery
        if sample.timestamp >= from && sample.timestamp <= until && sample.generation >= minGeneration
      } yield sample
      qry.length
    }

    private[history] val filteredSampleCount =
      Compiled { (from: Rep[DateTime], until: Rep[DateTime], minGeneration: Rep[Generation]) =>
        countQuery(from, until, minGeneration)
      }

    private val getAllTracks = Compiled {
      tracksTableQuery
    }

    /**
      * When the timestamp of two samples have a delta times smaller than this value a check to purge invalid samples take place. Currently only samples
      * in the future, later than this duration are purged.
      */
    private val thresholdDuration = Duration.standardMinutes(5)

    private var timeIndex = 0l
    private var lastDateTimeOpt = Option.empty[DateTime]

    private var tracksByPath = Map.empty[CanonicalPath, Track]

    private var typesByValue = Map.empty[String, ValueType[_]]
    private var sampleQualityStates = Map.empty[CanonicalPath, HistoryQualityState]

    private val dateTimeMinus = SimpleBinaryOperator[DateTime]("-")

    /**
      * Creates the minimal initial set of columns.
      * @param paths the currently available paths
      */
    def createInitialColumns(paths: Map[CanonicalPath, ValueType[_]]): Unit = {

      val action = getAllPaths.result.flatMap { pathsAndIndexes =>
        val indexByPath = pathsAndIndexes.toMap
        sampleQualityStates = paths.keys.map(path => path -> HistoryQualityState(generations)).toMap
        val newPaths = paths.filterKeys(!indexByPath.contains(_)).toSeq
        // New ids continue after the highest stored id, not after the count, so gaps are kept.
        // Stored ids 1, 2 and 5 give 5; two new paths then get 6 and 7.
        val numberOfTracksBefore = if(indexByPath.isEmpty) 0 else indexByPath.values.max

        // Sorting by the path string makes id assignment repeatable for the same set of new paths.
        val tracksToAdd = newPaths.sortBy { case  (path, valueType) => path.toString }.zipWithIndex map { case ((path, valueType), idx) =>
          val trackId = numberOfTracksBefore + idx + 1
          Track(trackId, path, valueType)
        }

        val createColumnsAction = tracksToAdd.flatMap { track =>

          val optionalCreateColumnAction = addSampleTableEntry(track.id, track.valueType)

          // Only tracks whose type has a column type, other than Decimal, enter the caches. A track of another type is
          // still inserted into the Tracks table but gets no columns. The caches change when this
          // action body runs, before the inserts and ALTERs finish.
          optionalCreateColumnAction.filter(_ => isCached(track)) foreach { a =>
            tracksByPath = tracksByPath + (track.path -> track)
            typesByValue = typesByValue + (samplesColumnName(Value, track.id) -> track.valueType)
          }

          // Mapping to Unit gives all column actions one type for DBIO.sequence.
          optionalCreateColumnAction.map(_.map { _ => //DBIOAction unification
            logger.info(s"Try adding history columns for track ${track.id} : ${track.path}")
          })
        }

        (tracksTableQuery ++= tracksToAdd) andThen DBIO.sequence(createColumnsAction)
      }

      executeActionTransactionally(openedDatabase, action)
    }

    def initializeLocalCache(): Unit = {
      val ((tracks, timeIndexFromDB), lastDateTime) =
        executeAction(openedDatabase, getAllTracks.result zip timeIndexQuery.result.headOption zip dateTimeMaxQuery.result)

      val cachedTracks = tracks.filter(isCached)
      tracksByPath = tracksByPath ++ cachedTracks.map(track => track.path -> track)
      typesByValue = typesByValue ++ cachedTracks.map(track => samplesColumnName(Value, track.id) -> track.valueType)

      timeIndex = timeIndexFromDB match {
        // Resumes at the next index of the highest generation after the stored one, so new samples
        // continue the generation pattern.
        case Some(index) => generations.nextIndexForGeneration(generations.highestGeneration)(index)
        // With no stored index the current value is kept, which is 0 on a new instance.
        case None => timeIndex
      }

      lastDateTimeOpt = lastDateTime

      //TODO: mark a generation as corrupted, when samples are added after or removed before it
      //TODO: if this is the case, do not serve this generation (or mark it in the response header as incomplete)
      //TODO: write unit tests for that
    }

    /**
      * The minimum generation statisfying the [[resolution]]. Note that this is a def instead of a val since
      * the [[HistoryServiceSettingsV2#samplingInterval]] can change
      */
    private def minGen(resolution: Duration) = {
      generations.getGenerationForResolution(resolution, historyServiceSettingsV2.samplingInterval).value
    }

    /**
      * @inheritdoc
      */
    def countHistorySamples(queryOpt: Option[HistoryQuery]) = {

      val countAction = queryOpt.fold(sampleCount.result) { query =>
        runtimeDebugger.executeAndAnalyse("Counting samples in Database") {
          // Only samples of the generation needed for the resolution, or higher, are counted.
          filteredSampleCount(query.from, query.until, Generation(minGen(query.resolution))).result
        }
      }

      SampleCount(executeAction(openedDatabase, countAction), queryOpt)
    }

    private def samplesColumnName(prefix: SamplesColumnPrefix, id: Int): String = {
      prefix.prefix + id.toString
    }

    private def isCached(track: Track): Boolean =
      track.valueType != ValueType.DecimalValueType && valueColumn(samplesColumnName(Value, track.id), track.valueType).isDefined

    private def tracksToSampleColumns(tracks: Seq[Track], prefixes: Seq[SamplesColumnPrefix]): Seq[String] = {
      tracks flatMap { track =>
        prefixes map { prefix => samplesColumnName(prefix, track.id)}
      }
    }

    private def tracksToSampleValues(tracks: Seq[Track]): Seq[String] = tracksToSampleColumns(tracks, Seq(Value))

    private def samplesSelectBase(extraColumns: Seq[String],
                                  columnFormatter: (String, Option[ValueType[_]]) => String = (col, _) => col): String = {
      val samples = samplesTableQuery.baseTableRow.tableName
      // The column's value type, if known, lets the formatter treat it specially. Timestamp and
      // untracked columns get None.
      val columns = (Timestamp +: extraColumns).map(col => columnFormatter(col, typesByValue.get(col))).mkString(", ")
      s"select $columns from $samples "
    }

    private def loadRowsWithAllTracks(minGeneration: Int,
                                      tracks: Vector[Track],
                                      from: DateTime,
                                      until: DateTime,
                                      takeOpt: Option[Int]): Vector[Vector[TrackSampleData]] = {

      if(tracks.isEmpty) {
        Vector.empty
      } else {

        implicit val rowWithAllTracksGetResult = GetResult { pr =>

          // Read order is timestamp first, then value, quality and good generation for each track.
          // It must match the column order produced by All in tracksToSampleColumns.
          val timestamp = implicitly[IGetResult[DateTime]].getResult(pr)

          tracks map { track =>
            val getResult = SetParameterAndGetResultInstances.valueGetResultByValueType(track.valueType)
            val valueOpt = getResult(pr)

            val quality = implicitly[IGetResult[com.renvaro.controller.common.informationmodel.symbollists.Quality.Symbol]].getResult(pr)
            val goodGeneration = implicitly[IGetResult[Generation]].getResult(pr)
            TrackSampleData(timestamp, valueOpt, quality, goodGeneration)
          }
        }

        val selectTrackColumnNames = tracksToSampleColumns(tracks, All)
        val take = takeOpt.fold("") { amount =>
          // "LIMIT 0,n" skips no rows and returns at most n.
          s"LIMIT 0,$amount"
        }

        val baseSelect = samplesSelectBase(selectTrackColumnNames)

        //Note: It is not possible to use placeholders (?) for the table and column names. Only literal values can be filled via placeholders.
        val action = sql"""#$baseSelect
            WHERE #$Timestamp >= $from AND #$Timestamp <= $until AND generation >= ${Generation(minGeneration)}
            #$take
          """.as[Vector[TrackSampleData]](rowWithAllTracksGetResult)

        executeAction(openedDatabase, action)
      }
    }

    /**
     * Paths without a track are dropped silently.
     */
    private def tracksForPaths(paths: Iterable[CanonicalPath]): Vector[Track] = paths.flatMap(tracksByPath.get).toVector

    /**
      * @inheritdoc
      */
    def loadHistoryValues(query: HistoryQuery): HistoricalData = runtimeDebugger.executeAndAnalyse("Loading history values"){

      val minGeneration = minGen(query.resolution)

      val tracks = tracksForPaths(query.paths)

      val rowsWithAllTracks = loadRowsWithAllTracks(minGeneration = minGeneration, tracks, from = query.from, until = query.until, takeOpt = None)

      val trackPerPath: Map[CanonicalPath, com.renvaro.controller.common.histories.api.Track[_]] = {
        if(rowsWithAllTracks.nonEmpty) {
          // Every row holds exactly one entry per track, so transpose turns rows into one vector
          // per track. 3 rows of 2 tracks become 2 vectors of 3.
          val columns: Vector[Vector[TrackSampleData]] = rowsWithAllTracks.transpose

          // Relies on the columns keeping the order of tracks, which loadRowsWithAllTracks
          // preserves.
          tracks.view.zip(columns).map { case (track, columnForOneTrack) =>
            val ht = TrackFromTrackSampleData(Generation(minGeneration), columnForOneTrack)(track.valueType)
            track.path -> ht
          }.toMap
        } else {
          tracks.map { track =>
            track.path -> com.renvaro.controller.common.histories.api.Track.empty(track.valueType)
          } toMap
        }
      }

      DefaultHistoricalData(trackPerPath)
    }

    /**
      * @inheritdoc
      */
    def loadSamples(query: SamplesQuery): SamplesByTimestamp = runtimeDebugger.executeAndAnalyse("Loading samples"){
      val minGeneration = minGen(query.resolution)

      // Without a path filter every known track is loaded.
      val tracks: Vector[Track] = tracksForPaths(query.pathsOpt.getOrElse(tracksByPath.keys))

      val rowsWithAllTracks: Vector[Vector[TrackSampleData]]  = loadRowsWithAllTracks(minGeneration = minGeneration, tracks, from = query.from, until = query.until,
        takeOpt = query.take map (_ + 1)) //Get one more to see if the database holds more than requested

      val effectiveRows = query.take.fold(rowsWithAllTracks)(rowsWithAllTracks.take)

      // The query asked for take + 1 rows, so getting more than take means more data exists. With
      // take 10 and 11 rows, 10 are returned and incomplete is true.
      val incomplete = query.take.exists(_ < rowsWithAllTracks.length)

      val values: Vector[DefaultSampleValues] = effectiveRows.map { row =>
        // row.head cannot fail: rows are only returned when tracks is non-empty, and each row has
        // one entry per track.
        val TrackSampleData(timestamp, _, _, _) = row.head

        val values: Map[CanonicalPath, VariableValue[_]] = tracks.view.zip(row).map {
          case (track @ Track(_, path, valueType), TrackSampleData(ts, valueOpt, quality, goodGeneration)) =>
            def typed[T](valueType: ValueType[T]): VariableValue[T] = valueOpt match {
              // A NULL value becomes the type's default with Bad quality, whatever quality was
              // stored.
              case None => VariableValue(valueType.default, ts, Bad)(valueType, UnknownSubjectId)
              case Some(value) => VariableValue(valueType.cast(value, valueType), ts, quality)(valueType, UnknownSubjectId)
            }
            val value = typed(valueType)
            path -> value
        }.toMap

        DefaultSampleValues(timestamp = timestamp, values)
      }

      SamplesByTimestamp(values, incomplete)
    }

    /**
      * @inheritdoc
      */
    def saveSamples(data: SampledValues): Unit = {
      runtimeDebugger.executeAndAnalyse("Remove invalid samples") {
        deleteSamplesWithIncorrectTimeStamp(data.timestamp)
      }
      runtimeDebugger.executeAndAnalyse("Saving Samples") {
        saveSamplesInDatabase(data)
      }
      runtimeDebugger.executeAndAnalyse("CleanUp") {
        deleteOldValues()
      }
    }

    /**
      * Delete all samples from the `Samples` table which are outdated.
      *
      * @return The number of deleted rows. If the table is empty or every sample in the table is still up to date the result
      *         is `0`.
      */
    private def deleteOldValues(): Int = {
      val now = DateTime.now
      executeActionWithRetries(openedDatabase, "deleteOldValues")(
        deleteOldValuesCompiled(now).delete.transactionally)
    }

    //delete older samples than today minus LifeTime. In the worst case a complete generation worth of samples stays in the database for double the it's lifetime unused.
    //the alternative is to store for each sample the expiration time, which leads to much current storage space consumption.
    private lazy val deleteOldValuesCompiled = Compiled { (currentTime: Rep[DateTime]) =>

      val generationsLifeTime = historyServiceSettingsV2.lifeTimeGenerations

      def sampleToOldForGeneration(samples: Samples, generation: Int) = {
        samples.generation === Generation(generation) &&
          samples.timestamp <= dateTimeMinus(currentTime, generationsLifeTime(generation))
      }

      samplesTableQuery.filter { samples =>
        generationsLifeTime.indices.map { generation =>
          sampleToOldForGeneration(samples, generation)
        }.reduce(_ || _) || samples.generation >= Generation(generationsLifeTime.size)
      }
    }

    /**
      * Stores the samples in the supplied map along it's timestamp.
      * @param data The samples that will be stored.
      */
    protected def saveSamplesInDatabase(data: SampledValues): Unit = {

      // A path without a cached track, such as one of Decimal type, is left out. Sorting by id fixes
      // one column order for both the column list and the bound values.
      val sortedTracks: Seq[Track] = tracksForPaths(data.values.keys).sortBy(_.id)

      //Header information in the many VALUES(...), (...), .. rows clauses
      val currMaxGeneration = generations.maxGenerationForIndex(timeIndex)
      var currSampleQualityState = sampleQualityStates

      val sqlString = {
        val trackColumns = tracksToSampleColumns(sortedTracks, All)
        // With no tracks the insert writes only timestamp and generation.
        val trackSqlPart = if (trackColumns.isEmpty) "" else trackColumns.mkString(", ", ", ", "")
        s"INSERT INTO ${samplesTableQuery.baseTableRow.tableName} (" +
          s"$Timestamp, generation$trackSqlPart) VALUES ("
      }

      // Bound values follow the column list: timestamp and generation, then value, quality and
      // good generation for each track in sortedTracks order. The prefixes in All must keep that
      // same order.
      val startVal = sql" #$sqlString ${data.timestamp}, ${currMaxGeneration}"

      val sqlActions =
        sortedTracks.foldLeft(startVal) {
          case (builder, track) =>

            // Throws for a path that was not passed to createInitialColumns.
            val preState = currSampleQualityState(track.path)

            val sampleHolder = data.values(track.path)
            val sample = sampleHolder.variableValue
            // A sample counts as good only if it was continuously good and its own quality is
            // good.
            val stateQuality = sampleHolder.wasContinuouslyGood && sample.quality.isGood

            val currentState = preState.updated(timeIndex, stateQuality)
            val goodGeneration = currentState.highestGenerationWithAllSamplesGood

            currSampleQualityState = currSampleQualityState + (track.path -> currentState)

            import SetParameterAndGetResultInstances.variableValueSetParameter
            builder ++ sql", $sample, ${sample.quality}, ${goodGeneration}"
        }

      // The in-memory index and quality states advance before the write runs. The stored time
      // index below is this incremented value.
      timeIndex += 1

      sampleQualityStates = currSampleQualityState

      // The insert and the time index update share one transaction, so the stored index never gets
      // ahead of or behind the stored samples.
      executeActionWithRetries(openedDatabase, "saveSamplesAndUpdateTimeIndex")(
        (sqlActions ++ sql")").asUpdate andThen timeIndexQuery.update(timeIndex) transactionally)

      // Set only after the write returned without throwing. It is the reference for the
      // backward-jump check on the next save.
      lastDateTimeOpt = Some(data.timestamp)
    }

    /**
      * Deletes all samples from the database which are obviously invalid because they are in the future. This situation
      * a potential source of error is caused by the requirement that every sample requires a unique timestamp. If the
      * sample rate is higher than the available time resolution we have to make up some times. In order not to fake
      * the timestamps to much the times of previous samples are reused if this situation occurs. If the sample rate
      * drops again and the system time drifts back in sync the timestamps are still out of sync.
      *
      * @param currentTimestamp The current sample's timestamp.
      */
    private def deleteSamplesWithIncorrectTimeStamp(currentTimestamp: DateTime): Unit = {
      for (lastTime <- lastDateTimeOpt) {
        val millisDiff = currentTimestamp.getMillis - lastTime.getMillis
        // Fires only when the clock went back by more than thresholdDuration. With the last sample
        // at 12:10 and the current one at 12:00, the difference is -10 min and every sample after
        // 12:00 is deleted.
        if (millisDiff < -1 * thresholdDuration.getMillis) {
          executeActionWithRetries(openedDatabase, "deleteSamplesWithIncorrectTimeStamp")(
            samplesTableQuery.filter(_.timestamp > currentTimestamp).delete.transactionally)
        }
      }
    }

    /**
      * Builds the DDL of a nullable value column for the given value type.
      *
      * @param columnName The name of the column.
      * @param valueType The type of the underlying elements stored in the column.
      * @return The column definition, or `None` if the value type has no column type.
      */
    private def valueColumn(columnName: String, valueType: ValueType[_]): Option[String] = {

      val columnType: PartialFunction[ValueType[_], TypedType[_]] = {
        case ValueType.IntValueType => implicitly[TypedType[Option[Int]]]
        case ValueType.UIntValueType => implicitly[TypedType[Option[UInt]]]
        case ValueType.BooleanValueType => implicitly[TypedType[Option[Boolean]]]
        case ValueType.ByteValueType => implicitly[TypedType[Option[Byte]]]
        case ValueType.UByteValueType => implicitly[TypedType[Option[UByte]]]
        case ValueType.ShortValueType => implicitly[TypedType[Option[Short]]]
        case ValueType.UShortValueType => implicitly[TypedType[Option[UShort]]]
        case _: SymbolListValueType[_] => implicitly[TypedType[Option[Int]]]
        case ValueType.DateTimeValueType => implicitly[TypedType[Option[DateTime]]]
        case ValueType.DurationValueType => implicitly[TypedType[Option[Duration]]]
        case ValueType.FloatValueType => implicitly[TypedType[Option[Float]]]
        case ValueType.DoubleValueType => implicitly[TypedType[Option[Double]]]
        case ValueType.StringValueType => implicitly[TypedType[Option[String]]]
        case ValueType.PathValueType => pathColumnType.optionType
        case ValueType.DecimalValueType => implicitly[TypedType[Option[BigDecimal]]]
      }

      columnType.lift(valueType) map { typedType =>
        // Default(None) makes the value column nullable with NULL as default. Rows written before
        // the column existed, and tracks left out of an insert, read back as NULL.
        val fs = new FieldSymbol(columnName)(Seq(new RelationalProfile.ColumnOption.Default(None)), typedType)
        val cb = new driver.ColumnDDLBuilder(fs)
        val sb = new mutable.StringBuilder
        cb.appendColumn(sb)
        sb.toString()
      }
    }

    private def qualityColumn(columnName: String): String = {
      // NOT NULL with default Bad, so older rows get Bad quality when the column is added.
      val fs = new FieldSymbol(columnName)(Seq(SqlProfile.ColumnOption.NotNull, new RelationalProfile.ColumnOption.Default(Bad)), implicitly[TypedType[Symbol]])
      val cb = new driver.ColumnDDLBuilder(fs)
      val sb = new mutable.StringBuilder
      cb.appendColumn(sb)
      sb.toString()
    }

    private def goodGenerationColumn(columnName: String): String = {
      // NOT NULL with default -1, below any generation a good state can reach for older rows.
      val fs = new FieldSymbol(columnName)(Seq(SqlProfile.ColumnOption.NotNull, new RelationalProfile.ColumnOption.Default(Generation(-1))), implicitly[TypedType[Generation]])
      val cb = new driver.ColumnDDLBuilder(fs)
      val sb = new mutable.StringBuilder
      cb.appendColumn(sb)
      sb.toString()
    }

    /**
      * Add columns dynamically to the samples table.
      *
      * @param index The id of the column. Even if the id in the track is stored in the same way this id is completely
      *              independent of the one in the Track. This way we could theoretically change the mapping of tracks
      *              to columns dynamically. The id has to be appended to the column names of the value and quality
      *              column.
      * @param valueType The type of the underlying elements stored in the columns.
      * @return The action adding the value, quality and good generation columns to the samples table, or `None` if the
      *         value type is not supported.
      */
    private def addSampleTableEntry(index: Int, valueType: ValueType[_]) = {
      val alterStatement = "alter table Samples add column "

      def sdbio(statement: String) = SimpleDBIO { ctx =>
        val ps = ctx.connection.prepareStatement(statement)
        try ps.execute() finally ps.close()
      }

      val optionalValueColumn = valueColumn(s"value_$index", valueType)
      optionalValueColumn map { valueColumn =>
        sdbio(s"$alterStatement $valueColumn") andThen
          sdbio(s"$alterStatement ${qualityColumn(s"quality_$index")}") andThen
          sdbio(s"$alterStatement ${goodGenerationColumn(s"good_generation_$index")}")
      }
    }

    def saveSampleWithDefaultInDB() = {
      def createDefaultVariableValue[T: ValueType](timestamp: DateTime) = {
        val vt = implicitly[ValueType[T]]
        VariableValue(value = vt.default, timestamp = timestamp)
      }

      val currentTimestamp = DateTime.now
      // Every default sample is marked continuously good.
      val map = tracksByPath.values.map(track => track.path -> SampleHolder(createDefaultVariableValue(currentTimestamp)(track.valueType), true)) toMap

      val data = SampledValues(currentTimestamp, map)
      saveSamples(data)
    }

    def loadFiveSampledValues(from: DateTime, resolution: Duration) = {
      // A Set has no defined order, so which five tracks load is unspecified.
      val query: HistoryQuery = HistoryQuery(tracksByPath.keySet take 5, from, resolution = resolution)
      loadHistoryValues(query)
    }

    def samplesExportBatchGenerator(exportFilter: ExportFilter,
                                    pathOrdering: Ordering[CanonicalPath],
                                    nameForPath: (CanonicalPath) => String): ExportBatches = {

      //TODO to guarantee consistency in one transaction
      val (((allTracks, dateTimeMin), dateTimeMax), sampleCnt) = executeAction(openedDatabase,
        getAllTracks.result zip dateTimeMinQuery.result zip dateTimeMaxQuery.result zip sampleCount.result)

      val allPaths = allTracks.map(_.path).toSet
      // Filter paths with no track are dropped. Without a filter every track is exported.
      val neededPaths = allPaths.intersect(exportFilter.pathsFilter.getOrElse(allPaths))
      val sortedPaths = neededPaths.toSeq.sorted(pathOrdering)

      {
        if (allTracks.isEmpty) logger.warn("No tracks during Samples export!?")
        if (neededPaths.isEmpty) logger.warn("No paths to export!")
        if (sampleCnt == 0) logger.warn("Empty Samples during export!?")
        // The UTC offset path is added so a missing offset track is warned about too.
        val invalidPaths = exportFilter.pathsFilter.getOrElse(allPaths) + utcOffsetPath -- allPaths
        if (invalidPaths.nonEmpty) {
          logger.warn(s"Invalid paths for export: $invalidPaths")
        }
        if (dateTimeMin.isEmpty) {
          logger.warn("Min(samples.timestamp) is unknown at export!?")
        }
        if (dateTimeMax.isEmpty) {
          logger.warn("Max(samples.timestamp) is unknown at export!?")
        }
        if (exportFilter.until.isBefore(dateTimeMin.getOrElse(exportFilter.until))) {
          logger.warn(s"exportFilter.until is too early: ${viaMillisUtcIso.map(exportFilter.until)} < ${viaMillisUtcIso.map(dateTimeMin.get)}")
        }
        if (exportFilter.from.isAfter(dateTimeMax.getOrElse(exportFilter.from))) {
          logger.warn(s"exportFilter.from is too late: ${viaMillisUtcIso.map(exportFilter.from)} > ${viaMillisUtcIso.map(dateTimeMax.get)}")
        }
      }

      // Clamps the export range to the stored data while staying inside the filter. With a filter
      // of 10:00 to 12:00 and data from 11:00 to 11:30, from is 11:00 and to is 11:30. If the
      // filter ends before the first sample, from becomes until. With no data the filter bounds
      // are kept.
      val from = exportFilter.from max (exportFilter.until min dateTimeMin.getOrElse(exportFilter.from))
      val to = exportFilter.until min (exportFilter.from max dateTimeMax.getOrElse(exportFilter.until))
      // Integer millisecond division; the remainder goes to the last batch. A span of 1,000,050 ms
      // gives batches of 10,000 ms, and the last covers 990,000 to 1,000,050.
      val batchSize: Long = (viaMillisUtcIso.map(to) - viaMillisUtcIso.map(from)) / NumOfBatches

      def timestampForZeroBasedIndex(i: Int): DateTime = {
        from.plus(i * batchSize)
      }

      // If the offset track is missing, the literal 0 stands in for the offset column, so local
      // time equals UTC.
      val utcOffset = tracksToSampleValues(tracksForPaths(Seq(utcOffsetPath))).toList match {
        case columnName :: Nil => columnName
        case columnNames =>
          logger.warn("UTC offset is not found in DB -> '0' is used as offset -> local time query will return UTC. " +
            s"Not found UTC offset path: $utcOffsetPath; columnNames: ${columnNames}")
          defaultUtcOffset.toString
      }

      val baseSelect = samplesSelectBase(
        tracksToSampleColumns(tracksForPaths(sortedPaths), Seq(Value)),
        csvColumnFormatter(utcOffset, _, _)
      )

      def selectStatement(batchFrom: DateTime, batchTo: DateTime, comparator: String) = {
        val from = viaMillisUtcIso.map(batchFrom)
        val to = viaMillisUtcIso.map(batchTo)
        // Millisecond literals are inlined because this is a plain SQL string with no bound
        // parameters.
        s"""$baseSelect WHERE $from <= $Timestamp AND $Timestamp $comparator $to;"""
      }

      val header = csvHeader(sortedPaths, nameForPath)
      // An empty range needs an equality test. The half-open batches below would select nothing.
      if (from == to) {
        logger.warn("Export filtering for 1 timestamp: " + viaMillisUtcIso.map(from))
        ExportBatches(header, Iterator.single(selectStatement(from, to, "=")), batchLength = 1)

      } else {
        // 100 start points give 99 half-open batches [t_i, t_i+1), and the last batch [t_99, to]
        // includes the end, for NumOfBatches in total. If the span is under 100 ms, batchSize is 0
        // and only the last batch holds rows.
        val batches = Iterator.tabulate(NumOfBatches)(timestampForZeroBasedIndex)
        val selects: Iterator[String] =
          batches.sliding(2).map { case batchFrom :: batchTo :: Nil =>
            selectStatement(batchFrom, batchTo, "<")
          } ++
            Iterator.single {
              selectStatement(timestampForZeroBasedIndex(NumOfBatches - 1), to, "<=")
            }
        ExportBatches(
          header,
          selects,
          batchLength = NumOfBatches)
      }
    }

  }

}

object SlickHistoryServiceDaoComponent {

  def csvColumnFormatter(utcOffsetCol: String, columnName: String, valueType: Option[ValueType[_]]): String = (columnName, valueType) match {
    // The timestamp is selected twice, as UTC and shifted by the offset column, matching the two
    // timestamp headers of csvHeader.
    case (Timestamp, _) => selectAsTimestamp(Timestamp) + ", " + selectAsTimestamp(s"$Timestamp + $utcOffsetCol")
    case (col, Some(ValueType.DurationValueType)) => selectAsDuration(col)
    case (col, _) => col
  }

  /**
    * Just a reminder to convert `timestamp` from/to UTC.
    *
    * @param millis value
    */
  def selectAsTimestamp(millis: String) = s"strftime('$TimestampFormat', ${selectMsAsSeconds(millis)}, 'unixepoch')"

  /**
    * Converting [[Duration]] (`millis` from DB) to an ASCIIbetically sortable string.
    *
    * @param millis value
    */
  def selectAsDuration(millis: String) = {
    val restMillis = s"$millis % 1000"
    val seconds = s"($millis / 1000) % 60"
    val minutes = s"($millis / 1000 / 60) % 60"
    val hours = s"($millis / 1000 / 60 / 60) % 24"
    val days = s"($millis / 1000 / 60 / 60 / 24)"
    // Days, hours, minutes, seconds and milliseconds, with NULL kept as NULL. 90,061,001 ms gives
    // 1:01:01:01.001.
    s"""case
       |when $millis is null
       |then null
       |else printf(\"%01u:%02u:%02u:%02u.%03u\", $days, $hours, $minutes, $seconds, $restMillis)
       |end""".stripMargin
  }

  /**
   * Dividing by 1000.0 forces floating-point division, so milliseconds are not truncated.
   */
  def selectMsAsSeconds(millis: String) = s"($millis)/1000.0"

  //Internal constants for this implementation of HistoryServiceDaoComponent
  val NumOfBatches = 100

  val Timestamp = "timestamp"

  private[history] val utcOffsetPath = DeviceBranch.defaultPrimaryUtcOffsetPath.canonicalized

  /**
   * Added to millisecond timestamps in the export, so it is an offset in milliseconds.
   */
  private[history] val defaultUtcOffset = 0l //UTC

  val TimestampFormat = "%Y-%m-%d %H:%M:%f"
  val UtcTimestampHeader = "Timestamp (UTC)"
  val LocalTimestampHeader = "Timestamp (Local)"

  private[history] def csvHeader(sortedPaths: Seq[CanonicalPath], nameForPath: (CanonicalPath) => String): Seq[String] =
    Seq(UtcTimestampHeader, LocalTimestampHeader) ++ sortedPaths.map(nameForPath)
}
