/*
 * Maps pattern types to integer indices and canonical names, starting from a fixed built-in list
 * that grows as extension types are appended. Index and name lookups read two mutable fields that
 * registration replaces together, so the name map is rebuilt after each append. Built-in indices
 * stay put because registration only appends.
 */
package com.renvaro.controller.common.informationmodel.patterns

/**
 * This pattern type registry is used within Navigator paths and Model Matchers
 * to encode the pattern type of a domain with a single integer instead of an URI.
 *
 * Plugins can add new types.
 */
object PatternTypeRegistry {
   /**
    * This order fixes each built-in type's index, so reordering changes what apply and indexOf
    * return.
    */
   private val ControllerPatterns = IndexedSeq[PatternType](
      UnspecificPattern,
      TimerFunctionPattern,
      SystemPattern,
      UnitPattern,
      DevicePattern,
      ComponentPattern,
      ContactPattern,
      ContactsPattern,
      LocationPattern,
      GeographicalLocationPattern,
      PhysicalLocationPattern,
      InternalPattern,
      FunctionPattern,
      ControlFunctionPattern,
      LidDoorFunctionPattern,
      AlarmMonitorPattern,
      ProgrammingPattern,
      ActiveProgramPattern,
      UnitCollection,
      DeviceCollection,
      FunctionCollection,
      AlarmMonitorCollection,
      ComponentCollection,
      ContactCollection,
      RecurringTaskPattern,
      PreventiveMaintenancePattern,
      RecurringTaskCollection,
      Extension,
      ExtensionCollection,
      EventCatalogPattern
   )
  private var all = ControllerPatterns
 private var allByName = deriveAllByName

  // If two types share a canonical name, the later one in all wins the map entry.
  private[this] def deriveAllByName: Map[String, PatternType] = all.map(pattern => pattern.canonicalName -> pattern)(collection.breakOut)

  def apply(index: Int): PatternType = all.apply(index)

  def byName(name: String): Option[PatternType] = allByName.get(name)

  // Returns -1 for an unregistered type.
  def indexOf(patternType : PatternType): Int = all.indexOf(patternType)

  def registerExtensionPatternType[Parent <: PatternType](newPatternType: ExtensionPatternType[Parent]) : Unit = {
    require(!all.contains(newPatternType), s"$newPatternType is already registered!")
    all = all :+ newPatternType
    allByName = deriveAllByName
  }
}
