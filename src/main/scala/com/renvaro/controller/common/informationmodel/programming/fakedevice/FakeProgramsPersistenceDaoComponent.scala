/*
 * An in-memory program store for a fake device, seeded with six fixed programs keyed by id. All
 * state is one immutable Map held in a var: reads query the current map, and every write builds a
 * new map and reassigns the var. New ids come from a counter that starts one above the highest
 * seeded key and moves forward only through nextFreeIds. Duplicate and rename copy a stored
 * program, change its metadata, and store it again through addProgram.
 */
package com.renvaro.controller.common.informationmodel.programming.fakedevice

import com.renvaro.controller.common.informationmodel.auth.{SubjectId, LocalUserId}
import com.renvaro.controller.common.informationmodel.programming._
import com.renvaro.controller.common.informationmodel.programming.parametersequence.RepeatMode
import com.renvaro.controller.common.informationmodel.user.Modification
import com.renvaro.controller.utils.mutator.Transformer
import org.joda.time.{Duration, DateTime}

import scala.collection.immutable.{IndexedSeq, NumericRange, Seq}
import ProgramPersistenceDaoComponent._
import scala.concurrent.duration.DurationInt

/**
 * Store the programs in for the fake dO2, CO2 device in memory.  Initialized with some static run program instances.
 */
trait FakeProgramsPersistenceDaoComponent extends ProgramPersistenceDaoComponent {
  // The component can only be mixed into a type that is also a FakeProgrammingComponent.
  self : FakeProgrammingComponent =>

  /**
   * Created once per component instance, so every caller of this component shares the same stored
   * programs.
   */
  override val persistenceDao = new ShakerFakeProgramPersistenceDao

  class ShakerFakeProgramPersistenceDao extends ProgramPersistenceDao {

    /**
     * Each map key equals its program's metadata id. DateTime.now() runs when the dao is
     * constructed, so every created and modified stamp is the construction time. The step
     * durations add up to each program's stated total, for example 10 + 20 = 30 minutes for id 0.
     */
    protected[programming] var _programs =
      Map(
        0l -> Program(
          ProgramMetadata(0L, "Program 1", FiniteProgramDuration(new Duration(30.minutes.toMillis)),
            Modification(LocalUserId("User 1"), DateTime.now()), Modification(LocalUserId("User 1"), DateTime.now()), isPublic = true),
          Instructions(
            RepeatMode.NoRepeat,
            IndexedSeq(
              Step(new Duration(10.minutes.toMillis), Seq(Agitation.Value(100d, true), Temperature.Value(36d), CO2.Value(10.3d, true), O2.Value(5.2d, false))),
              Step(new Duration(20.minutes.toMillis), Seq(Agitation.Value(200d, true), Temperature.Value(20d), CO2.Value(15.8d, true), O2.Value(20d, false))))
          )
        ),
        1l -> Program(
          ProgramMetadata(1L, "Program 2", FiniteProgramDuration(new Duration(40.minutes.toMillis)),
            Modification(LocalUserId("User 1"), DateTime.now()), Modification(LocalUserId("User 1"), DateTime.now()), isPublic = true),
          Instructions(
            RepeatMode.NoRepeat,
            IndexedSeq(
              Step(new Duration(10.minutes.toMillis), Seq(Agitation.Value(100d, true), Temperature.Value(36d), CO2.Value(10.3d, true), O2.Value(5.2d, false))),
              Step(new Duration(10.minutes.toMillis), Seq(Agitation.Value(200d, true), Temperature.Value(48d), CO2.Value(5.23d, true), O2.Value(15.2d, false))),
              Step(new Duration(20.minutes.toMillis), Seq(Agitation.Value(300d, true), Temperature.Value(20d), CO2.Value(15.8d, true), O2.Value(20d, false))))
          )
        ),
        2l -> Program(
          ProgramMetadata(2L, "Program 3", FiniteProgramDuration(new Duration(18.minutes.toMillis)),
            Modification(LocalUserId("User 1"), DateTime.now()), Modification(LocalUserId("User 1"), DateTime.now()), isPublic = true),
          Instructions(
            RepeatMode.NoRepeat,
            IndexedSeq(
              Step(new Duration(15.minutes.toMillis), Seq(Agitation.Value(100d, true), Temperature.Value(21d), CO2.Value(1.3d, true), O2.Value(8.2d, false))),
              Step(new Duration(1.minutes.toMillis), Seq(Agitation.Value(200d, true), Temperature.Value(60d), CO2.Value(4.23d, true), O2.Value(5.2d, false))),
              Step(new Duration(2.minutes.toMillis), Seq(Agitation.Value(300d, true), Temperature.Value(2d), CO2.Value(18.4d, true), O2.Value(12d, false))))
          )
        ),
        3l -> Program(
          ProgramMetadata(3L, "Program 4", FiniteProgramDuration(new Duration(18.minutes.toMillis)),
            Modification(LocalUserId("User 1"), DateTime.now()), Modification(LocalUserId("User 1"), DateTime.now()), isPublic = true),
          Instructions(
            RepeatMode.NoRepeat,
            IndexedSeq(
              Step(new Duration(15.minutes.toMillis), Seq(Agitation.Value(100d, true), Temperature.Value(21d), CO2.Value(1.3d, true))),
              Step(new Duration(1.minutes.toMillis), Seq(Agitation.Value(200d, true), Temperature.Value(60d), CO2.Value(4.23d, true))),
              Step(new Duration(2.minutes.toMillis), Seq(Agitation.Value(300d, true), Temperature.Value(2d), CO2.Value(18.4d, true))))
          )
        ),
        4l -> Program(
          ProgramMetadata(4L, "Program 5 - unevaluated but should be incompatible due to range violation.", FiniteProgramDuration(new Duration(18.minutes.toMillis)),
            Modification(LocalUserId("User 1"), DateTime.now()), Modification(LocalUserId("User 1"), DateTime.now()), isPublic = true),
          Instructions(
            RepeatMode.NoRepeat,
            IndexedSeq(
              Step(new Duration(15.minutes.toMillis), Seq(Agitation.Value(100d, true), Temperature.Value(88d), CO2.Value(1.3d, true), O2.Value(8.2d, false))),
              Step(new Duration(1.minutes.toMillis), Seq(Agitation.Value(200d, true), Temperature.Value(60d), CO2.Value(4.23d, true), O2.Value(5.2d, false))),
              Step(new Duration(2.minutes.toMillis), Seq(Agitation.Value(300d, true), Temperature.Value(2d), CO2.Value(18.4d, true), O2.Value(12d, false))))
          )
        ),
        5l -> Program(
          ProgramMetadata(5L, "Program 6 - unevaluated but should be incompatible due to function enabled state violation.", FiniteProgramDuration(new Duration(18.minutes.toMillis)),
            Modification(LocalUserId("User 1"), DateTime.now()), Modification(LocalUserId("User 1"), DateTime.now()), isPublic = true),
          Instructions(
            RepeatMode.NoRepeat,
            IndexedSeq(
              Step(new Duration(15.minutes.toMillis), Seq(Agitation.Value(100d, true), Temperature.Value(42d), CO2.Value(1.3d, true), O2.Value(8.2d, true))),
              Step(new Duration(1.minutes.toMillis), Seq(Agitation.Value(200d, true), Temperature.Value(60d), CO2.Value(4.23d, true), O2.Value(5.2d, false))),
              Step(new Duration(2.minutes.toMillis), Seq(Agitation.Value(300d, true), Temperature.Value(2d), CO2.Value(18.4d, true), O2.Value(12d, false))))
          )
        )
      )

    /**
     * Takes the largest key and adds one. With seeded keys 0 to 5 this gives 6, and an empty map
     * would give 1. Programs stored later under their own ids do not move this counter.
     */
    private[this] var nextAvailableId: Long = _programs.foldLeft(0l)( (x, y) => math.max(x, y._1)) + 1

    /**
     * Returns only the metadata, one entry per stored program, and leaves out the instructions.
     */
    override def listOfPrograms: Seq[ProgramMetadata] = _programs.toList.map(p => p._2.metadata )

    override def programForId(id: Long): Option[Program] = _programs.get(id)

    /**
     * Uses exact, case-sensitive equality on the name.
     */
    override def doesProgramExist(name: String) = _programs.exists( p => p._2.metadata.name == name )

    /**
     * Reserves a block of ids and moves the counter past it. For example, a first call with count
     * 3 returns 6, 7 and 8 and leaves the counter at 9. A count of 0 returns an empty range and
     * leaves the counter unchanged.
     */
    override def nextFreeIds(count: Int): NumericRange[Long] = {
      val range = nextAvailableId until (nextAvailableId + count)
      nextAvailableId += count
      range
    }

    /**
     * Generates a new name for a new program
     */
    override def generateName( prefix: String = localizedNewProgramName ): String = prefix  + " (2)"

    /**
     * Nothing to load here, because the seed map is already built when the dao is constructed.
     */
    override def initialize(): Unit = {  }

    /**
     * If the name is already taken, the base is added in front once and the result is not checked
     * again. Duplicating "Program 1" twice therefore gives "Duplicate of Program 1" both times.
     */
    protected[this] def newName( base: String, name: String): String = {
      if ( _programs.exists( p => p._2.metadata.name == name ) ) base + name else name
    }

    /**
     * Adds the program to in memory map.
     * @param prg in memory representation of program to persist.
     */
    private def addProgram(prg: Program): Unit = {
      // Adds a new entry, or replaces the entry that already has the same id.
      _programs = _programs + (prg.metadata.id -> prg)
    }

    override def updateProgram(prg: Program): Unit = {
      // Removing the id and then adding it again has the same effect as replacing the entry. A
      // missing id is simply added.
      _programs = otherPrograms(prg.metadata.id) + (prg.metadata.id -> prg)
    }

    override def insertProgram(prg: Program): Unit = {
      // Works exactly like updateProgram, so inserting under an existing id replaces that program.
      _programs = otherPrograms(prg.metadata.id) + (prg.metadata.id -> prg)
    }

    override def removeProgram(id: Long): Unit = {
      // If the id is not stored, the map stays the same.
      _programs = _programs.filterNot( p => p._1 == id )
    }

    /**
     * Returns the current map without the entry for this id. It is used by updateProgram and
     * insertProgram before they add the new entry.
     */
    private[this] def otherPrograms(id: Long) = _programs filterNot ( p => p._1 == id )

    /**
     * Does nothing if sourceId is not stored. Any program already stored under targetId is
     * replaced.
     */
    override def duplicateProgram(subjectId: SubjectId, sourceId: Long, targetId: Long, transformerOpt: Option[Transformer[Program]]): Unit = {
      for {
        p <- _programs.get(sourceId)
      } {
        val timestamp = DateTime.now()
        // The same Modification, made from the calling subject and one timestamp, is used for both
        // created and lastModified on the copy.
        val modified = Modification(subjectId, timestamp)
        val assignedName = newName("Duplicate of ", p.metadata.name)
        val programCopy = p.copy( metadata = p.metadata.copy(id = targetId, name = assignedName, lastModified = modified, created = modified))
        // The transformer runs after the new id and name are set, so it can still change them.
        // With no transformer, the copy is stored as it is.
        val newProgram = transformerOpt.fold (programCopy) ( t => t( programCopy))
        addProgram(newProgram)
      }
    }

    override def renameProgram(id: Long, newName: String): Unit = {
      for {
        // Goes ahead only if the id exists and no stored program, including this one, already has
        // newName. Otherwise nothing changes.
        p <- _programs.get(id) if _programs.forall( q => q._2.metadata.name != newName )
      } {
        // Removing and adding again under the same id leaves every other entry untouched and
        // changes only this program's name.
        removeProgram(id)
        val newProgram = p.copy(metadata = p.metadata.copy( name = newName ))
        addProgram(newProgram)
      }
    }
  }
}
