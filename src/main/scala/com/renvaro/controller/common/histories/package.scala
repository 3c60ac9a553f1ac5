package com.renvaro.controller.common.histories

/**
 * <h3>Sampled Values</h3>
 * <p>SampledValues are information model values of subsystem variables sampled by the MSR system.
 * They differ from Event values by the fact, that events are information model values within a subsystem,
 * that are submitted to the MSR system to be processed as they are.
 * </p>
 *
 * <h4>Variables</h4>
 *
 * A [[com.renvaro.controller.common.histories.api.Variable]] represents one data object of a subsystem that is
 * sampled frequently by the MSR system and stored in a SampleTrack.
 * For each variable the MSR system creates a history. It typically consists of an index and archive.
 *
 * <h5>Example Variable Data Object</h5>
 * A variable data object with samples every 100ms may look like this:
 * {{{
 * | timestamp , value, quality |
 * 08:12:01.100 ,  7  , GOOD
 * 08:12:00.900 ,  1  , GOOD
 * 08:12:00.800 ,  2  , GOOD
 * 08:12:00.700 ,  0  , GOOD
 * 08:12:00.600 ,  1  , GOOD
 * 08:12:00.500 ,  2  , GOOD
 * 08:12:00.400 ,  0  , GOOD
 * 08:12:00.300 ,  2  , GOOD
 * 08:12:00.200 ,  0  , GOOD
 * 08:12:00.100 ,  7  , GOOD
 * ...
 * }}}
 *
 * <h5>Primary Storage - Sample Track</h5>
 * The Sample track is the primary storage of a variable history.
 * It holds all sampled variable values in descending order starting with the most recent.
 *
 * For each sample in the latest track the preceding 16 values are examined.
 * If any of the preceding 16 samples have a bad quality the sample in question is marked as follower of bad quality.
 * In nearly all use cases, any value following a bad one, should be ignored.
 * For example the shown example sample track, the samples at 08:12:00.600 and 08:12:01.100 are marked as followers of
 * bad quality.
 * The first 16 samples of a sample track are initially marked as following bad quality.
 * This reflects the fact that unless the track contains more than 16 samples, it can not be determined if a bad sample
 * happened shortly before.
 * However "following of bad quality" is intended to be a negative marking that shall be removed as soon as possible.
 * For the first 16 samples of a new created track it may often be possible to determine that there where no samples of
 * bad quality before. So they shall be remarked as 'not following bad'.
 * Currently only the variable manager marks samples as following bad or not.
 * However this decision can probably also be made by the historian.
 *
 * As long as the sample track has a reasonable size, samples older than the latest are not indexed.
 *
 * {{{
 *   SampleTracks:
 *   ------------
 *
 *    DefaultTrack[Double]                                   Track[Double]
 *           ^                                                     ^
 *           |                                                     |
 *    DoubleSampleTrack----------------------------------->DoubleTrack
 *           |                                                |
 *           | 1                                              |
 *           |                                                |
 *           |                                                |
 *           | *                                              | *
 *    SampleOfDoubleTrack                                 DoubleSample
 * 1) A DoubleSample represent a double value with quality and timestamp
 * 2) A SampleOfDoubleTrack is a DoubleSample with an additional flag indicating if all preceding samples have good quality.
 * 3) A DoubleSampleTrack holds a Vector of SampleOfDoubleTrack.
 * 4) A DoubleTrack holds a Vector of DoubleSample
 *
 *    DefaultTrack[String]                                   Track[String]
 *           ^                                                     ^
 *           |                                                     |
 *    StringSampleTrack---------------------------------->StringTrack
 *           |                                                |
 *           | 1                                              |
 *           |                                                |
 *           |                                                |
 *           | *                                              | *
 *    SampleOfStringTrack                               StringSample
 *
 * 5) A StringSample represent a String value with quality and timestamp
 * 6) A SampleOfStringTrack is a StringSample with an additional flag indicating if all preceding samples have good quality.
 * 7) A StringSampleTrack holds a Vector of SampleOfStringTrack.
 * 8) A StringTrack holds a Vector of StringSample
 *
 * }}}
 *
 * <h5>Secondary Storage - History Entry</h5>
 * The '''history''' entry is the secondary storage of a variable history.
 * All samples not stored in the sample track are stored here.
 * While the data of the sample track will typically be accessed by clients, the information stored here is typically
 * requested by maintenance personal to analyze malfunctions.
 * 1) the last written sample ( this sample will be written again to the sample track later, to keep the primary storage high
 *    pass filtered, and indexes for the last sample values current.
 *    The time stamp of this last sample defines the index of this entry. Whenever a new entry is written to the DB,
 *    all indexes of the fields listed below are set to this last written samples timestamp.
 * 2) the latest value set by the variable manager to the subsystem. This may be an 'artificial' sample, not really
 *    provided by the subsystem e.g. Conn.Bad or N.P.
 *    - this entry is only written, if it is different from the last written sample.
 *    - normally the timestamp and quality of this entry will be 'artificial' and provided by the variable manager.
 *    - the latest written sample will be stored in the sample track later as described above. (until then it can only
 *      be read from this entry. So either this or another entry must be indexed for some time.
 * 3) the set-point set by a client application. If a client sets multiple set points in between two samples, all
 *    set points except the last will be discarded.
 *    - the timestamp will be provided by the set-point server (variable manager)
 *    - the timestamp will be 'artificial' and provided by the set-point server, if the set-point is overridden.
 *    - the quality will probably always be 'good'. However, that depends on the set-point server.
 *    - this entry is only written, if it differs from the latest written sample.
 * 4) the timestamp of the last update, good or bad. This value will allow to check the system for working properly.
 *    Only the timestamp will be written.
 * 5) the set-point reset: This will indicate to the equipment that the last actual set point set by the MSR has timed out
 *    and waits to be overridden finally. If set to true the client will have to wait for the equipment to reset the flag.
 * 6) the set-point override: This will indicate to the equipment that the last actual set point set by the MSR has timed out
 *    and waits to be overridden finally. If set to true the client may set the final set up of the equipment.
 *
 * <h5>Requirements</h5>
 *
 * '''Packpipe'''
 *    - the variable value provides the interface between the equipment assembly and packpipe.
 *    - the variable value contains a sample track
 *      - the last record of the packpipe track history contain the earliest packpipe track values.
 *    - currently packpipe tracks will always be of a size of 100 values or less.
 *      However we may consider to add an option to increase the track size to the packpipe algorithm configuration
 *      ( not the variable ). So we have to consider this size to be arbitrary but limited in size.
 *
 * '''Recording'''
 *    - a history shall contain as little data as required.
 *    - a track of samples will enable a client to instantly show a live graph of the track.
 *    - history data need to have fields indicator to indicate that it can be purged safely.
 *      No system data must be purged, to recover a system from total loss of data. This means the latest data for each
 *      property of a variable need to be retained.
 *    - History retention time depends on the type of system. CV systems need to be retained longer than RV systems.
 *      For now we chose the maximum to be retained to be equal for CV and RV systems. Future extension to CV/RV
 *      discrimination must be possible and it is considered to be technically feasible.
 */
package object api {

}
