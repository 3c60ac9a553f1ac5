package com.renvaro.controller.common.informationmodel.patterns

import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.structure.definition.{AbstractDomainDefinition, ChildDefinition, DefinitionWithPatternType}
import com.renvaro.controller.common.informationmodel.structure.definition.mutable.DomainDefinition
import com.renvaro.controller.utils.types.ProperSerializable

/**
  * This is the parent class for all patterns. Patterns are the types of the domains.
  * This class contains logic for child definition enforcement using patterns.
  */
sealed abstract class PatternType(val canonicalName: String) {
  // Every concrete pattern must mix in ProperSerializable, or it will not compile.
  self: ProperSerializable =>

  /**
    * This is the enforcement function. Given another PatternType (our this implementer), returns whether we are of
    * type that.
    */
  private[patterns] def conformsTo[P <: PatternType](pattern: P) = {
    // Patterns are singletons, so equality means identity. Wider conformance comes only from
    // overrides, and it is one step deep: a target listed in an override is not followed any
    // further.
    pattern == this
  }

  /**
    * Tells you whether a given ChildDefinition is invalid. Must be implemented by each PatternType, according to
    * its enforcement rules.
    */
  protected[this] def isInvalidChildPattern(childDefinition: ChildDefinition): Boolean

  /**
    * Tells you whether a the item of a given ChildDefinition is invalid.
    */
  def isInvalidChild(childDefinition: ChildDefinition): Boolean = this.isInvalidChildPattern(childDefinition)

  /**
    * Given a sequence of ChildDefinition's, returns a [[Boolean]] that will tell you if they are a valid children
    * for the PatternType implementing this function.
    *
    * @param childDefinitions a [[Seq]] of [[ChildDefinition]]'s we will check against.
    * @return true if children are valid, false if not.
    */
  def areChildrenValid(childDefinitions: Seq[ChildDefinition]): Boolean = {
    // An empty sequence has no invalid child, so it counts as valid.
    !childDefinitions.exists(this.isInvalidChild)
  }
}

/**
  * This is the parent for all common patterns. Their canonical names carry the common prefix.
  */
sealed abstract class CommonPatternType private[patterns](name: String) extends PatternType(CommonPatternType.Prefix + name) {
  // Repeated because a self-type is not inherited, and subclasses must restate it.
  self: ProperSerializable =>
}

object CommonPatternType {
  /**
   * Private to the companion, yet still readable by CommonPatternType. For example, "Device"
   * becomes "common.Device".
   */
  private val Prefix = "common."
}

/**
 * The canonical name nests the child's canonical name. For example, DeviceCollection becomes
 * "common.Collection[common.Device]".
 */
sealed abstract class CollectionPatternType[ChildPattern <: PatternType](private val childPattern: ChildPattern)
  extends CommonPatternType("Collection["+childPattern.canonicalName+"]") {
  self: ProperSerializable =>

  def isInvalidChildPattern(itemDefinition: ChildDefinition): Boolean = itemDefinition match {
    // Conformance is asked of the child's pattern, so a narrower child passes. For example, a
    // TimerFunctionPattern item is accepted in FunctionCollection. Items whose definition carries
    // no pattern type are always invalid here.
    case ChildDefinition(_, definition: DefinitionWithPatternType) => !definition.patternType.conformsTo(childPattern)
    case _ => true
  }
}

abstract class ExtensionPatternType[ParentPattern <: PatternType](canonicalExtensionName: String)
  extends PatternType(canonicalExtensionName) { self: ProperSerializable =>

    private[patterns] override def conformsTo[P <: PatternType](pattern: P) = {
      // Every extension subclass is accepted wherever the generic Extension pattern is expected,
      // such as inside ExtensionCollection.
      super.conformsTo(pattern) || // our parents or we conform here
      pattern == Extension // extensions are allowed where extensions are allowed
    }
  }

import com.renvaro.controller.common.informationmodel.{patterns => ownPackage}

// here are all the common pattern types

case object UnspecificPattern extends CommonPatternType("Any") with ProperSerializable {
  def isInvalidChildPattern(itemDefinition: ChildDefinition) = false
}

case object TimerFunctionPattern extends CommonPatternType("TimerFunction") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false

  /**
   * A timer function item is accepted in FunctionCollection. The control, multi-modal control and
   * lid/door function patterns below widen the same way.
   */
  private[patterns] override def conformsTo[P <: PatternType](pattern: P) = {
    super.conformsTo(pattern) || // our parents or we conform here
      pattern == FunctionPattern // timerFunctions are allowed where functions are allowed
  }
}

case object SystemPattern extends CommonPatternType("System") with ProperSerializable {
  protected[this] def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

case object UnitPattern extends CommonPatternType("Unit") with ProperSerializable {
  // every branch currently accepts the child
  def isInvalidChildPattern(childDefinition: ChildDefinition) =
    childDefinition match {

      case ChildDefinition(_, definition: AbstractDomainDefinition) => definition.patternType match {
        case DeviceCollection | DevicePattern => false
        case _ => false
      }

      case ChildDefinition(name, _) if BaseElements.DomainVersionElement == name => false

      case _ => false
    }
}

case object DevicePattern extends CommonPatternType("Device") with ProperSerializable {
  /**
   * A device item therefore passes in ComponentCollection. A pattern that conforms to
   * DevicePattern would not reach ComponentPattern through this.
   */
  private[patterns] override def conformsTo[P <: PatternType](pattern: P) = {
    super.conformsTo(pattern) || // our parents or we conform here
      pattern == ComponentPattern // devices are allowed where components are allowed
  }

  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

case object ComponentPattern extends CommonPatternType("Component") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

case object ContactPattern extends CommonPatternType("Contact") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

case object ContactsPattern extends CommonPatternType("Contacts") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = childDefinition.item match {
    // A DomainDefinition child is valid only if its pattern is exactly ContactCollection. This is
    // an equality check, not conformsTo. Items of any other kind are accepted.
    case definition: DomainDefinition => !(definition.patternType == ownPackage.ContactCollection)
    case _ => false
  }
}

case object RecurringTaskPattern extends CommonPatternType("RecurringTask") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

case object PreventiveMaintenancePattern extends CommonPatternType("PreventiveMaintenance") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

case object LocationPattern extends CommonPatternType("Location") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

case object GeographicalLocationPattern extends CommonPatternType("GeographicalLocation") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

case object PhysicalLocationPattern extends CommonPatternType("PhysicalLocation") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

case object InternalPattern extends CommonPatternType("Internal") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

case object FunctionPattern extends CommonPatternType("Function") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

case object ControlFunctionPattern extends CommonPatternType("ControlFunction") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false

  private[patterns] override def conformsTo[P <: PatternType](pattern: P) = {
    super.conformsTo(pattern) || // our parents or we conform here
      pattern == FunctionPattern // controlFunctions are allowed where functions are allowed
  }
}
case object MultiModalControlFunctionPattern extends CommonPatternType("MultiModalControlFunction") with ProperSerializable {

  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
  private[patterns] override def conformsTo[P <: PatternType](pattern: P) = {
    super.conformsTo(pattern) || // our parents or we conform here
      pattern == FunctionPattern // multiModalControlFunctions are allowed where functions are allowed
  }
}

case object LidDoorFunctionPattern extends CommonPatternType("LidDoorFunction") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
  private[patterns] override def conformsTo[P <: PatternType](pattern: P) = {
    super.conformsTo(pattern) || // our parents or we conform here
      pattern == FunctionPattern // lidDoorFunctions are allowed where functions are allowed
  }
}

case object AlarmMonitorPattern extends CommonPatternType("AlarmMonitor") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

case object ProgrammingPattern extends CommonPatternType("Programming") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}
case object ActiveProgramPattern extends CommonPatternType("ActiveProgram") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

case object EventCatalogPattern extends CommonPatternType("EventCatalog") with ProperSerializable {
  def isInvalidChildPattern(childDefinition: ChildDefinition) = false
}

// Here we have all the collection patterns

case object UnitCollection extends CollectionPatternType(UnitPattern) with ProperSerializable

case object DeviceCollection extends CollectionPatternType(DevicePattern) with ProperSerializable
case object FunctionCollection extends CollectionPatternType(FunctionPattern) with ProperSerializable
case object ControlFunctionCollection extends CollectionPatternType(ControlFunctionPattern) with ProperSerializable
case object AlarmMonitorCollection extends CollectionPatternType(AlarmMonitorPattern) with ProperSerializable
case object ComponentCollection extends CollectionPatternType(ComponentPattern) with ProperSerializable
case object ContactCollection extends CollectionPatternType(ContactPattern) with ProperSerializable
case object RecurringTaskCollection extends CollectionPatternType(RecurringTaskPattern) with ProperSerializable

// This is the extension pattern type - there can be many of these
private[patterns] case object Extension extends PatternType("Extension") with ProperSerializable {
  def isInvalidChildPattern(itemDefinition: ChildDefinition) = false
}

/**
 * Extension extends PatternType directly, without the common prefix. So this name is
 * "common.Collection[Extension]".
 */
case object ExtensionCollection extends CollectionPatternType(Extension) with ProperSerializable
