/*
 * Builds the ChildDefinition values that make up information-model items: function variables
 * (nickname, item name, enabled, mode, state, command, process value and set-point, calculated,
 * persisted and constant values) and collection domains for alarms, extensions, functions and
 * modes. Each variable helper fills in VariableMetadata, wraps it in a VariableDefinition with
 * either an explicit initial VariableValue or a metadata default via
 * VariableDefinition.withDefault, and binds it to an element reference with the variable actor
 * factory provider. functionValues delegates to functionValuesV2, which emits a PV definition and,
 * when set-point data is given, the SP and recently-used SP definitions from spDefinition. The
 * helpers hold no state, so calls may come in any order.
 */
package com.renvaro.controller.common.informationmodel.factory

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.{RecentlyUsedSPElement, SPElement, PVElement}
import com.renvaro.controller.common.informationmodel.patterns.AlarmMonitorCollection
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition}
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.symbollists.{Mode, Quality, Lid, NotificationChannel, State, SubState}
import com.renvaro.controller.common.informationmodel.structure.{Path, ChildReference}
import com.renvaro.controller.common.informationmodel.variables
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.constraint.Void
import com.renvaro.controller.common.informationmodel.constants._
import com.renvaro.controller.common.informationmodel.patterns.ExtensionCollection
import com.renvaro.controller.common.informationmodel.patterns.FunctionCollection
import com.renvaro.controller.common.informationmodel.patterns.ControlFunctionCollection

/**
 * Contract with one abstract method that turns a domain element reference into the ChildDefinition
 * of a function.
 */
trait DefinitionsFactory {
  def functionDefinition(domainElementReference: ChildReference): ChildDefinition
}

/**
 * Mixes in DefinitionsFactoryHelper so the PV and SP builders can fall back to a default
 * description through enrichWithDescription.
 */
object DefinitionsFactory extends DefinitionsFactoryHelper {

  /**
   * Set-point input for functionValues and functionValuesV2: value becomes the SP default with
   * Good quality, initialRecentlyUsed seeds the recently-used list, and initialQuality is the
   * starting quality of both SP variables, waiting for initial data unless overridden.
   */
  final case class SimpleSPData[A : SimpleValueType](
      value       : A,
      metadata    : DefaultVariableMetadata[A],
      initialRecentlyUsed   : Seq[A],
      initialQuality              : Quality.Symbol = Quality.BadWaitingForInitialData
  )

  /**
   * Defines the NameElement string variable, starting empty with BadWaitingForInitialData quality;
   * persisted maps to immediatePersistence, isWritable to writeable, and the description falls
   * back to a generic nickname text when descriptionOpt is None.
   */
  def nickName(name: String, descriptionOpt: Option[String] = None, persisted: Boolean = true, isWritable: Boolean = true): ChildDefinition = {
    import BaseElements.NameElement
    val metadata = VariableMetadata[String](
        description          = descriptionOpt getOrElse "The user defined nickname of the enclosing item.",
        immediatePersistence = persisted,
        writeable            = isWritable
    )(ValueType.StringValueType)

    ChildDefinition(NameElement,
        VariableDefinition(metadata,
            VariableValue("", quality = Quality.BadWaitingForInitialData)(ValueType.StringValueType))(
            ItemActorFactoryProvider.variableActorFactoryProvider)
    )
  }

  /**
   * Delegates to constant, so the item name is a read-only, non-persisted variable holding the
   * given name with Good quality.
   */
  def itemName(name: String, descriptionOpt: Option[String] = None): ChildDefinition =
    this.constant[String](
      constantValue       = name,
      description         = descriptionOpt getOrElse "The default display name of the enclosing information model item.",
      name                = BaseElements.ItemNameElement
    )

  /**
   * Enabled flag that is always writeable and immediately persisted; history is off unless a
   * HistoryKind is passed.
   */
  def enabled(
        initialValue  : Boolean,
        description   : String = "Specifies whether or not this function is currently enabled.",
        historyKind   : HistoryKind[Boolean] = variables.WithoutHistory
  ): ChildDefinition = {
    import FunctionSubElements.EnabledElement
    // The initial value goes into the metadata as a Good-quality default rather than straight into
    // the definition.
    val defaultValue = VariableValue(initialValue, quality = Quality.Good)(ValueType.BooleanValueType)

    val metadata = VariableMetadata[Boolean](
      description          = description,
      immediatePersistence = true,
      writeable            = true,
      historyKind          = historyKind,
      defaultVariableValue              = Some(defaultValue)
    )(ValueType.BooleanValueType)
  // withDefault receives the metadata carrying that default plus BadWaitingForInitialData as its
  // quality argument, in contrast to functionState, which passes an explicit VariableValue.
  ChildDefinition(EnabledElement,
        VariableDefinition.withDefault(metadata, Quality.BadWaitingForInitialData)(ItemActorFactoryProvider.variableActorFactoryProvider))
  }

  /**
   * Writeable mode variable under ModeElement; like enabled, the initial mode is kept as a
   * Good-quality metadata default, and persistence can be turned off by the caller.
   */
  def mode(
        initialValue        : Mode.Symbol,
        immediatePersistence: Boolean = true
  ): ChildDefinition = {
    import FunctionSubElements.ModeElement
    val defaultValue = VariableValue(initialValue, quality = Quality.Good)(Mode.ValueType)

    val metadata = VariableMetadata[Mode.Symbol](
      description          = s"The mode of the associated function ${Mode.enumString}.",
      immediatePersistence = immediatePersistence,
      writeable            = true,
      defaultVariableValue              = Some(defaultValue)
    )(Mode.ValueType)
    ChildDefinition(ModeElement,
        VariableDefinition.withDefault(metadata, Quality.BadWaitingForInitialData)(ItemActorFactoryProvider.variableActorFactoryProvider))
  }

  /**
   * Function state under StateElement; by default it is read-only, not persisted, without history
   * and starts at BadWaitingForInitialData, while each of these can be overridden per call.
   */
  def functionState(
        initialValue        : State.Symbol,
        initialQuality      : Quality.Symbol = Quality.BadWaitingForInitialData,
        isWriteable         : Boolean = false,
        historyKind         : HistoryKind[State.Symbol] = variables.WithoutHistory,
        immediatePersistence: Boolean = false
  ): ChildDefinition = {
    import FunctionSubElements.StateElement

    val metadata = VariableMetadata[State.Symbol](
        description          = s"The current state of the function ${State.enumString}.",
        historyKind          = historyKind,
        writeable            = isWriteable,
        immediatePersistence = immediatePersistence
    )(State.ValueType)
    ChildDefinition(StateElement,
        VariableDefinition(metadata,
                           VariableValue(initialValue, quality = initialQuality)(State.ValueType))(
                           ItemActorFactoryProvider.variableActorFactoryProvider)
    )
  }

  /**
   * Only the description is set, so writeability, persistence and history take VariableMetadata's
   * defaults, and the value takes VariableValue's default quality because none is passed.
   */
  def subState(initialValue: SubState.Symbol): ChildDefinition = {
    import FunctionSubElements.SubStateElement
    val metadata = VariableMetadata[SubState.Symbol](
        description = s"The current sub state of function indicating a state between the issuing of a command and the resulting function state ${SubState.enumString}."
    )(SubState.ValueType)
    ChildDefinition(SubStateElement,
        VariableDefinition(metadata,
                           VariableValue(initialValue)(SubState.ValueType))(
                           ItemActorFactoryProvider.variableActorFactoryProvider)
    )
  }

  /**
   * Lid or door state that also uses StateElement, but keeps history available by default, built
   * from Lid.State.ValueType.
   */
  def lidState(
      initialValue        : Lid.State.Symbol,
      historyKind         : HistoryKind[Lid.State.Symbol] = variables.WithHistoryAvailable[Lid.State.Symbol](Lid.State.ValueType),
      initialQuality      : Quality.Symbol = Quality.BadWaitingForInitialData
  ): ChildDefinition = {
    import FunctionSubElements.StateElement
    val metadata = VariableMetadata[Lid.State.Symbol](
      description     = s"The current state of lid or door ${Lid.State.enumString}.",
      historyKind     = historyKind
    )(Lid.State.ValueType)
    ChildDefinition(StateElement,
        VariableDefinition(metadata,
                           VariableValue(initialValue, quality = initialQuality)(Lid.State.ValueType))(
                           ItemActorFactoryProvider.variableActorFactoryProvider)
    )
  }

  /**
   * Notification channel state under StateElement, never immediately persisted and always without
   * history; only the initial value and quality are configurable.
   */
  def notificationChannelState(
      initialValue        : NotificationChannel.State.Symbol,
      initialQuality      : Quality.Symbol = Quality.BadWaitingForInitialData
  ): ChildDefinition = {
    import FunctionSubElements.StateElement

    val metadata = VariableMetadata[NotificationChannel.State.Symbol](
      description          = s"The current state of the notification channel ${NotificationChannel.State.enumString}.",
      immediatePersistence = false,
      historyKind          = variables.WithoutHistory
    )(NotificationChannel.State.ValueType)
    ChildDefinition(StateElement,
        VariableDefinition(metadata,
                           VariableValue(initialValue, quality = initialQuality)(NotificationChannel.State.ValueType))(
                           ItemActorFactoryProvider.variableActorFactoryProvider)
    )
  }

  /**
   * Writeable command variable typed by the given symbol list, so one helper serves every command
   * list whose first symbol is 'Nothing'.
   */
  def cmd[A <: SymbolList](
        cmdSymbolList : A,
        initialValue: A#Symbol): ChildDefinition = {
    import FunctionSubElements.CmdElement

    // headOption makes an empty symbol list fail as well; a failed check throws
    // IllegalArgumentException before any definition is built.
    require(cmdSymbolList.all.headOption.exists(_.name == "Nothing"), "The passed symbol list MUST be a command symbol list with 'Nothing' as first symbol!")

    // The value type reached through cmdSymbolList is path-dependent, so it is cast to
    // ValueType[A#Symbol] to match the metadata and initial value types.
    val valueType = cmdSymbolList.ValueType.asInstanceOf[ValueType[A#Symbol]]
    val metadata = VariableMetadata[A#Symbol](
        description = s"The command to start or stop the function ${cmdSymbolList.enumString}. " +
                       "As soon as the command has been processed by the underlying hardware, the command value is reset to 'Nothing'",
        writeable   = true
    )(valueType)
    ChildDefinition(CmdElement,
        VariableDefinition(metadata,
                           VariableValue(initialValue, quality = Quality.BadWaitingForInitialData)(valueType))(
                           ItemActorFactoryProvider.variableActorFactoryProvider)
    )
  }

  /**
   * Boolean-flag wrapper over functionValuesV2: withHistory = true becomes
   * WithHistoryAvailable[A], false becomes WithoutHistory; for example withHistory = false with
   * spData = None yields a single PV definition without history.
   */
  def functionValues[A : SimpleValueType](pvValue: A,
                                          pvMeta: DefaultVariableMetadata[A],
                                          spData: Option[SimpleSPData[A]] = None,
                                          withHistory: Boolean = false,
                                          initialQuality: Quality.Symbol = Quality.BadWaitingForInitialData): Seq[ChildDefinition] = {
    functionValuesV2(
      pvValue        = pvValue,
      pvMeta         = pvMeta,
      spData         = spData,
      historyKind    =  if (withHistory) variables.WithHistoryAvailable[A] else variables.WithoutHistory,
      initialQuality = initialQuality)
  }

  /**
   * Returns the PV definition first, followed by the SP and recently-used SP definitions only when
   * spData is defined, so the result has either one or three elements.
   */
  def functionValuesV2[A : SimpleValueType](pvValue: A,
                                          pvMeta: DefaultVariableMetadata[A],
                                          spData: Option[SimpleSPData[A]] = None,
                                          historyKind: HistoryKind[A] = variables.WithoutHistory,
                                          initialQuality: Quality.Symbol = Quality.BadWaitingForInitialData): Seq[ChildDefinition] = {

    // A non-empty pvMeta description is kept and an empty one is replaced by the PV text; the
    // historyKind argument always replaces the one in pvMeta.
    val pvMetaWithDescription = pvMeta.copy(
      description = enrichWithDescription(pvMeta, "Function process value."),
      historyKind = historyKind
    )

    // The PV starts at pvValue with initialQuality; its value type comes from the SimpleValueType
    // context bound.
    val definitions = Seq(
      ChildDefinition(PVElement,
        VariableDefinition(pvMetaWithDescription,
                           VariableValue(pvValue, quality = initialQuality))(
                           ItemActorFactoryProvider.variableActorFactoryProvider)
        )
    )

    // The SP side uses the quality stored in SimpleSPData, not this method's initialQuality, while
    // historyKind is shared by PV and SP.
    definitions ++ (spData match {
      case Some(SimpleSPData(spValue, spMetadata, initialRecentlyUsed, spInitialQuality)) =>
        spDefinition(spValue, spMetadata, initialRecentlyUsed, historyKind, spInitialQuality)
      case _ =>
        Seq.empty
    })
  }

  /**
   * Returns two definitions in order: the writeable SP and then the list of recently used SP
   * values.
   */
  private[this] def spDefinition[A : SimpleValueType](
                               spValue: A,
                               metadata: DefaultVariableMetadata[A],
                               initialRecentlyUsed : Seq[A],
                               historyKind: HistoryKind[A],
                               initialQuality: Quality.Symbol): Seq[ChildDefinition] = {

    // writeable is forced to true whatever the caller's metadata says, and the description follows
    // the same empty-fallback rule as the PV.
    val spMetaWithDescription = metadata.copy(
        description = enrichWithDescription(metadata, "Function set-point."),
        writeable   = true,
        historyKind = historyKind
    )

    // spValue becomes a Good-quality metadata default, and withDefault gets initialQuality as its
    // quality argument.
    val definitions = Seq(
      ChildDefinition(
        SPElement,
        VariableDefinition.withDefault(
          spMetaWithDescription.copy(defaultVariableValue = Some(VariableValue(spValue, quality = Quality.Good))),
          initialQuality)(
          ItemActorFactoryProvider.variableActorFactoryProvider)
      )
    )

    // The list copies the SP's engineering unit and fractional digits and gets no history; it is
    // persisted immediately only when initialQuality is BadWaitingForInitialData, so
    // SimpleSPData's default quality gives a persisted list and Quality.Good gives one that is
    // not.
    val metadata1 = VariableMetadata[Seq[A]](
      description = "A list of recently used SP values for this function.",
      eu                   = metadata.eu,
      fractionalDigits     = metadata.fractionalDigits,
      immediatePersistence = initialQuality == Quality.BadWaitingForInitialData)
    // seqType from the SimpleValueType instance supplies the value type for Seq[A], which the
    // element type alone would not give.
    definitions :+
        ChildDefinition(
          RecentlyUsedSPElement,
          VariableDefinition(
            metadata1,
            VariableValue(initialRecentlyUsed, quality = initialQuality)(implicitly[SimpleValueType[A]].seqType)
          )(ItemActorFactoryProvider.variableActorFactoryProvider)
        )
  }

  /**
   * Same as the four-argument overload with the quality fixed at BadWaitingForInitialData.
   */
  def calculatedVariable[A: ValueType](name: ChildReference, initialValue: A, description: String): ChildDefinition = {
     calculatedVariable(name, initialValue, description, Quality.BadWaitingForInitialData)
  }

  /**
   * Read-only, non-persisted variable whose value starts at initialValue with the given quality.
   */
  def calculatedVariable[A: ValueType](name: ChildReference, initialValue: A, description: String, initialQuality: Quality.Symbol): ChildDefinition = {
    val metadata = VariableMetadata[A](
      description          = description,
      immediatePersistence = false,
      writeable            = false
    )

    ChildDefinition(name,
        VariableDefinition(metadata,
                           VariableValue(initialValue, quality = initialQuality))(
                           ItemActorFactoryProvider.variableActorFactoryProvider)
    )
  }

  /**
   * Writeable but not immediately persisted, starting at initialValue with
   * BadWaitingForInitialData quality.
   */
  def eepromVariable[A : ValueType](name: ChildReference, initialValue: A, description: String): ChildDefinition = {
    val metadata = VariableMetadata[A](
        description          = description,
        immediatePersistence = false,
        writeable            = true
    )
    ChildDefinition(name,
        VariableDefinition(metadata,
                           VariableValue(initialValue, quality = Quality.BadWaitingForInitialData))(
                           ItemActorFactoryProvider.variableActorFactoryProvider)
    )
  }

  /**
   * Immediately persisted variable, writeable only when externallyWriteable is true; defaultOpt
   * picks between an explicit initial value and a metadata default.
   */
  def persistedVariable[A : ValueType](name: ChildReference,
                                        initialValue        : A,
                                        description         : String,
                                        defaultOpt          : Option[A] = None,
                                        externallyWriteable : Boolean = false,
                                        defaultQuality: Option[Quality.Symbol] = None): ChildDefinition = {
    ChildDefinition(name,
      defaultOpt.fold {
              val metadata = VariableMetadata[A](
                description          = description,
                immediatePersistence = true,
                writeable            = externallyWriteable,
                defaultVariableValue              = defaultQuality.map(dq => VariableValue(initialValue, quality = dq))
            )
            VariableDefinition(metadata,
                VariableValue(initialValue, quality = Quality.BadWaitingForInitialData))(
                ItemActorFactoryProvider.variableActorFactoryProvider)
      } { defaultValue =>
            // The given default becomes the metadata default, with Good quality unless another is given.
            val metadata = VariableMetadata[A](
                description          = description,
                immediatePersistence = true,
                writeable            = externallyWriteable,
                defaultVariableValue              = Some(VariableValue(defaultValue, quality = defaultQuality.getOrElse(Quality.Good)))
            )
            // Built with withDefault and BadWaitingForInitialData, like enabled and mode.
            VariableDefinition.withDefault(
                metadata,
                Quality.BadWaitingForInitialData)(
                ItemActorFactoryProvider.variableActorFactoryProvider)
       }
    )
  }

  /**
   * Read-only and not persisted, with a Void constraint and RejectionPolicy validation; the value
   * is Good from the start and carries ConstantLmt as its limit.
   */
  def constant[A : ValueType](name: ChildReference, constantValue: A, description: String): ChildDefinition = {
    val metadata = VariableMetadata[A](
        description          = description,
        immediatePersistence = false,
        writeable            = false,
        constraint           = Void,
        validation           = RejectionPolicy
    )

    ChildDefinition(name,
        VariableDefinition(metadata,
                           VariableValue(constantValue, quality = Quality.Good, limit = ConstantLmt))(
                           ItemActorFactoryProvider.variableActorFactoryProvider)
    )
  }

  /**
   * Immutable domain under AlarmsElement using the AlarmMonitorCollection pattern for the given
   * children.
   */
  def alarms(children: Seq[ChildDefinition]): ChildDefinition =
    ChildDefinition(FunctionSubElements.AlarmsElement,
        DomainDefinition("Collection domain containing AlarmMonitors.",
            children = children,
            patternType = AlarmMonitorCollection)(
            ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)
    )

  /**
   * Immutable domain under ExtensionsElement with the ExtensionCollection pattern; only its
   * description can be changed by the caller.
   */
  def extensions(children: Seq[ChildDefinition], description: String = "Collection domain containing function extensions."): ChildDefinition =
    ChildDefinition(FunctionSubElements.ExtensionsElement,
        DomainDefinition(description = description,
            children = children,
            patternType = ExtensionCollection)(
            ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)
    )

  /**
   * Uses the same FunctionsElement reference as functions, but builds an immutable domain with a
   * different description.
   */
  def subFunctions(children: Seq[ChildDefinition]): ChildDefinition =
    ChildDefinition(UnitElements.FunctionsElement,
        DomainDefinition("Collection domain containing additional sub-functions.",
            children = children,
            patternType = FunctionCollection)(
            ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)
    )

  /**
   * Fully qualified because the imported DomainDefinition is the immutable one; this mutable
   * domain also needs MutableDomainActorFactoryProvider instead of the immutable provider.
   */
  def functions(children: Seq[ChildDefinition]): ChildDefinition = ChildDefinition(UnitElements.FunctionsElement,
      com.renvaro.controller.common.informationmodel.structure.definition.mutable.DomainDefinition(
        description = "Collection domain containing functions.",
        children    = children,
        patternType = FunctionCollection)(
        ItemActorFactoryProvider.MutableDomainActorFactoryProvider)
  )

  /**
   * Two definitions: a writeable Path variable under ModeElement linking to the current mode,
   * taking initialMode with whatever quality the caller gave it, and a mutable ModesElement domain
   * with the ControlFunctionCollection pattern holding the mode definitions.
   */
  def multiModalControlFunctionDefinitions(modes: Seq[ChildDefinition], initialMode: VariableValue[Path], immediatePersistence: Boolean): Seq[ChildDefinition] = Seq (
      ChildDefinition(FunctionSubElements.ModeElement,
          VariableDefinition(VariableMetadata[Path](
            description = "Link to the current control function mode of this multi-modal function.",
            immediatePersistence = immediatePersistence,
            writeable = true
          )(ValueType.PathValueType),
          initialMode)(
          ItemActorFactoryProvider.variableActorFactoryProvider)
      ),
      ChildDefinition(FunctionSubElements.ModesElement,
          com.renvaro.controller.common.informationmodel.structure.definition.mutable.DomainDefinition(
            description = "Collection domain containing the subordinate control function definitions of the modes of this multi-modal control function.",
            children    = modes,
            patternType = ControlFunctionCollection)(
            ItemActorFactoryProvider.MutableDomainActorFactoryProvider)
      )
  )
}

/**
 * Supplies enrichWithDescription to DefinitionsFactory.
 */
trait DefinitionsFactoryHelper {
  /**
   * The fallback is used only when meta.description is empty: an empty SP description becomes
   * "Function set-point.", while any non-empty one is returned unchanged.
   */
  protected[this] def enrichWithDescription(meta: DefaultVariableMetadata[_], description: String): String =
      if (meta.description.isEmpty) description
      else meta.description
}
