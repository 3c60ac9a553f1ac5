package com.valsavel.bpc.fbs.puzzlepieces.events

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor.AbsolutePath
import com.renvaro.controller.common.informationmodel.imaccess.events.{EventBuildingBlocks, EventCreator}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference, Path, PathElement}
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.BpcEvents.cascadeParameterChanged
import com.valsavel.bpc.fbs.api.BpcFbsRealm
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.{FunctionBlockElement, FunctionBlocksElement, ParamsElement}

object CascadeChanged {
  object ActuatorNames {
    val O2 = "O2"
    val CO2 = "CO2"
    val Flow = "Flow"
    val Agitation = "Agitation"
    val Acid = "Acid"
    val Base = "Base"
  }

  /**
   * Builds every combination of init and tail. For example, 1 init, 2 tails and 3 further tails
   * give 6 paths, and an empty side gives none.
   */
  private implicit class Paths(inits: Seq[Path]) {
    def multiply(tails: Seq[Path]): Seq[Path] = {
      inits.flatMap(init => tails.map(tail => init concat tail))
    }
  }

  private val functionsPath: Path = FunctionSubElements.ExtensionsElement / FunctionBlockElement / FunctionBlocksElement
  private val allXYPaths = BpcFbsRealm.allXYElements.map(x => x.toPath)

  /**
   * An unknown cascade is only logged and yields no paths, so the returned creator then watches
   * nothing. The result is every cascade / params / actuator / XY combination.
   */
  private def pathsForCascade(cascade: ChildReference)(implicit logger: Logger) = {
    val actuators = BpcFbsRealm.cascadeActuators
      .getOrElse(cascade, {
        logger.warn("No actuator for cascade " + cascade + " in " + BpcFbsRealm.cascadeActuators)
        Seq.empty[PathElement]
      })
      .map(x => x.toPath)
    (Seq(functionsPath / cascade / ParamsElement) multiply actuators multiply allXYPaths).map(_.canonicalized)
  }

  private def actuatorNameForPath(p: CanonicalPath, actuatorNames :Map[PathElement, String])(implicit logger: Logger) = {
    // Expected layout: extensions / function block / function blocks / cascade / params / actuator / coordinate
    p match {
      // Matches only seven-element paths. That holds for pathsForCascade output when each actuator
      // and XY path is a single element; any other shape falls back to "ActuatorN".
      case CanonicalPath(FunctionSubElements.ExtensionsElement,
               FunctionBlockElement,
               FunctionBlocksElement,
               _,
               ParamsElement,
               actuatorValueElement,
               _) =>
        // Actuators missing from actuatorNames are shown by their raw element text.
        actuatorNames.getOrElse(actuatorValueElement, actuatorValueElement.toString)
      case _                       =>
        logger.warn(s"Unexpected path structure during cascade parameter changed event generation: $p The actuator will be named 'ActuatorN' in the event message.")
        "ActuatorN"
    }
  }

  /** Create an [[com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator]] to generate logbook entries for changed cascades.
    * Each coordinate of each actuator of the cascade will be checked. The event message will contain the name of the actuator and
    * the changed coordinate.
    * @param ownPath - path of the owning IM access actor
    * @param processPath - path of the process the events belong to
    * @param cascade - Name of the cascade which changes should be monitored.
    * @param actuatorNames - mapping of the actuator name inside [[com.renvaro.controller.common.informationmodel]] and its user friendly name
    * @return The [[com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator]] producing cascade change messages
    */
  def apply[StateData](ownPath: AbsolutePath,
                       processPath: CanonicalPath,
                       cascade: ChildReference,
                       actuatorNames: Map[PathElement, String])(implicit logger: Logger): EventCreator[StateData] = {
    // This always returns Right, so a watched change never yields an error value here.
    def eventForValues(checkedPath: CanonicalPath, values: EventCreator.ValueChanged[Double]) = {
      val c = EventBuildingBlocks.forValueChange(ownPath,
                                                 checkedPath,
                                                 values,
                                                 processPath)(ValueType.DoubleValueType,
                                                              Formatter.DoubleFormatter)
      // The coordinate name is taken from the final path element, for example the XY element.
      Right(cascadeParameterChanged(actuatorNameForPath(checkedPath, actuatorNames),
                                    checkedPath.last.toString,
                                    values.from,
                                    values.to,
                                    c.functionName,
                                    c.euWithBlank,
                                    c.eventContext,
                                    c.eventSubject,
                                    c.proceduralContext))

    }
    // Each actuator/coordinate path is watched as a double and produces its own event on change.
    EventCreator(pathsForCascade(cascade), eventForValues _)(ValueType.DoubleValueType)
  }
}
