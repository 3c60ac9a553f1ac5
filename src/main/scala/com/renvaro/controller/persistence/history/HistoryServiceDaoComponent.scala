package com.renvaro.controller.persistence.history

import com.renvaro.controller.common.histories.api.response.HistoricalData
import com.renvaro.controller.common.histories.service.Generations
import com.renvaro.controller.common.histories.api.response.SamplesByTimestamp
import com.renvaro.controller.common.histories.api.request.ExportFilter
import com.renvaro.controller.common.histories.service.SampledValues
import com.renvaro.controller.persistence.implementation.slick.SlickComponent
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.histories.api.response.SampleCount
import com.renvaro.controller.common.histories.api.request.HistoryQuery
import com.renvaro.controller.common.histories.api.request.SamplesQuery
import com.renvaro.controller.common.histories.api.request.ExportBatches

/**
 * DAO component for history persistence.
 */
trait HistoryServiceDaoComponent {
  // The self-type requires a SlickComponent, which supplies the OpenedDatabase type used by the
  // factory below.
  this: SlickComponent =>

  /**
   * The DAO type stays abstract and bounded by the Like trait; the implementing component decides
   * the concrete class.
   */
  protected[this] type HistoryServiceDao <: HistoryServiceDaoLike

  /**
   * Each DAO is tied to one opened database and the Generations instance passed here. A new
   * database or Generations needs a new DAO.
   */
  protected[this] def createHistoryServiceDao(openedDatabase: OpenedDatabase, generations: Generations): HistoryServiceDao

  trait HistoryServiceDaoLike {

    /**
     * Creates new (empty) columns for the supplied value type information.
     */
    def createInitialColumns(paths: Map[CanonicalPath, ValueType[_]]): Unit

    /**
     * Returns the number of samples found for the supplied query.
     */
    def countHistorySamples(queryOpt: Option[HistoryQuery]): SampleCount

    def loadSamples(query: SamplesQuery): SamplesByTimestamp
    /**
     * Returns historical values for the used variables matching the query.
     */
    def loadHistoryValues(query: HistoryQuery): HistoricalData

    /**
     * Saves the samples of given values into the data storage.
     */
    def saveSamples(data: SampledValues): Unit

    /**
     * Initializes the local cache of the histories DAO.
     */
    def initializeLocalCache(): Unit

    /**
     * Returns the export batches for the samples matching the export filter. The columns are
     * ordered by `pathOrdering` and named using `nameForPath`.
     */
    def samplesExportBatchGenerator(
        exportFilter: ExportFilter,
        pathOrdering: Ordering[CanonicalPath],
        nameForPath: CanonicalPath => String): ExportBatches
  }
}
