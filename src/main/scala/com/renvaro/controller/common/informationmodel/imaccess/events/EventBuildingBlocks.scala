/*
 * Gathers the parts an event needs: where it happened, who caused it and the procedural context it
 * ran under. The companion's apply builds these parts from a value change, and forValueChange
 * reuses that result, adding the function name, the engineering-unit text and a localizer for the
 * changed value.
 */
package com.renvaro.controller.common.informationmodel.imaccess.events

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events.{EventDefinition, RemoteAwareLocalizer, euWithBlank}
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor.AbsolutePath
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator.{ValueChanged, localizer}
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.SimpleValueType
import com.renvaro.controller.utils.formatter.Formatter

trait EventBuildingBlocks {

  def eventContext: CanonicalPath

  def eventSubject: Option[SubjectId]

  /**
   * Implementations that do not override this get the shared default; the anonymous instance built
   * by apply always overrides it.
   */
  def proceduralContext: Option[CanonicalPath] = EventDefinition.defaultProceduralContext
}

class EventBuildingBlocksForValueChange[V](
  val eventContext:      CanonicalPath,
  val eventSubject:      Option[SubjectId],
  override val proceduralContext: Option[CanonicalPath] = EventDefinition.defaultProceduralContext,
  val functionName:       String,
  val euWithBlank:        String,
  val localizer:          RemoteAwareLocalizer[V]
)extends EventBuildingBlocks

object EventBuildingBlocks{
  /**
   * The event context joins ownPath and checkedPath. Option(...) turns a null values.by or
   * processPath into None rather than Some(null).
   */
  def apply[V]( ownPath: AbsolutePath, checkedPath: CanonicalPath, values: ValueChanged[V], processPath: CanonicalPath ): EventBuildingBlocks = new EventBuildingBlocks {
    override val eventContext: CanonicalPath = ownPath ++ checkedPath
    override val eventSubject: Option[SubjectId] = Option(values.by)
    override val proceduralContext: Option[CanonicalPath] = Option(processPath)
  }

  /**
   * Delegates to apply so both builders derive context, subject and procedural context the same
   * way. The function name is the text of ownPath's last element, and the unit text and localizer
   * come from values.metadata.
   */
  def forValueChange[V]( ownPath: AbsolutePath, checkedPath: CanonicalPath, values: ValueChanged[V], processPath: CanonicalPath )( implicit svt: SimpleValueType[V], formatter: Formatter[V] ): EventBuildingBlocksForValueChange[V] = {
    val ebb = EventBuildingBlocks( ownPath, checkedPath, values, processPath )
    new EventBuildingBlocksForValueChange[V](
      eventContext    = ebb.eventContext,
      eventSubject    = ebb.eventSubject,
      proceduralContext = ebb.proceduralContext,
      functionName    = ownPath.last.toString,
      euWithBlank     = euWithBlank( values.metadata.eu.eu ),
      localizer       = localizer( values.metadata )
    )
  }

}
