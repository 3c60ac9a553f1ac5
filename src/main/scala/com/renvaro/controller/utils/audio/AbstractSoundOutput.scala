package com.renvaro.controller.utils.audio

import com.renvaro.controller.utils.audio.AbstractSoundOutput._

/**
  * A sound device/engine.
  */
trait AbstractSoundOutput {

  /**
    * Plays the default sound for the given sound type.
    */
  def play(soundType: Sound): Unit

  /**
    * Play sound with the given ID.
    */
  def play(id: Int): Unit

  /**
    * Stops a currently playing sound if it matches the given sound type.
    *
    * Only sounds that started to play on the stop command will be stopped. Sounds that require preparation (e.g.
    * from a file) will only be stopped if the preparation has been finished by the time of the stop command.
    *
    * @return Returns `true` if a matching sound was found and stopped.
    */
  def stop(soundType: Sound): Boolean

  /**
    * Stops a currently playing sound with the given ID.
    *
    * Only sounds that started to play on the stop command will be stopped. Sounds that require preparation (e.g.
    * from a file) will only be stopped if the preparation has been finished by the time of the stop command.
    *
    * @return Returns `true` if the sound was found and stopped.
    */
  def stop(id: Int): Boolean

}

/**
 * The trait imports this object's members, so the Sound in the play and stop signatures is the
 * sealed type defined here. Callers outside this file need the same import or qualified names.
 */
object AbstractSoundOutput {

  /** Describes the category of a sound type. Some functions are done on a per-category basis. */
  sealed trait SoundCategory

  /** Immediate UI feedback. */
  case object ImmediateCategory extends SoundCategory
  /** Multimodal feedback. */
  case object FeedbackCategory extends SoundCategory
  /** Alarms. */
  case object AlarmCategory extends SoundCategory

  /**
    * All kinds of sounds that can be played.
    */
  sealed trait Sound

  /** Assigns a sound ID to a category */
  case class GenericSound(id: Int, category: SoundCategory = ImmediateCategory) extends Sound

  /** Immediate acoustic feedback of some form of interaction. */
  case object ImmediateInteraction extends Sound

  /** Tactile feedback related to the interaction engagement. */
  case object Engagement extends Sound
  /** Tactile feedback related to the interaction disengagement. */
  case object Disengagement extends Sound
  /** Tactile feedback related to the interaction closure. */
  case object Closure extends Sound

  /** Tactile feedback related to a harmful interaction. */
  case object HarmfulInteractionWarning extends Sound
  /** Alarm: irrecoverable application error. */
  case object FatalError extends Sound
  /** Feedback: vehicle status or context warnings. */
  case object Information extends Sound
  /** Alarm: application warnings. */
  case object Error extends Sound
  /** Alarm: vehicle warnings. */
  case object Alarm extends Sound
  /** Alarm: vehicle system warnings. */
  case object Warning extends Sound
  /** Feedback: application status information. */
  case object Attention extends Sound

  /**
    * Maps sound types to a category.
    */
  def categoryForSoundType(soundType: Sound) = soundType match {
    // Every case object of the sealed Sound trait must appear in exactly one branch here. A new
    // Sound left unmatched only draws a compiler warning and then throws a MatchError at runtime.
    case Alarm | Error | Warning | FatalError                     => AlarmCategory
    // HarmfulInteractionWarning is documented as tactile feedback but is grouped with the alarms,
    // so per-category handling treats it like Alarm rather than Engagement.
    case HarmfulInteractionWarning                                => AlarmCategory
    case ImmediateInteraction                                     => ImmediateCategory
    case Engagement | Disengagement | Closure | Attention | Information => FeedbackCategory
    // GenericSound carries its own category, so the answer depends on the instance. For example,
    // GenericSound(5) yields ImmediateCategory through the default parameter, while
    // GenericSound(5, AlarmCategory) yields AlarmCategory. Equal ids with different categories are
    // distinct values.
    case GenericSound(_, category)                                => category
  }

  // ========================================================================================

  /** Determines when a sound is played. */
  sealed trait LoopMode
  /** Keep playing the sound. */
  case object Forever extends LoopMode
  /** Play the sound once. */
  case object Once extends LoopMode

  /**
    * Determines how to react when a sound cannot be played.
    * */
  sealed trait SoundPriority
  /** Stop other sounds to play this sound. */
  case object VeryHigh extends SoundPriority
  /** Stop other sounds to play this sound if no sounds with `VeryHigh` priority are playing. */
  case object High extends SoundPriority
  /** Temporarily duck other sounds to play this sound if no sounds with `VeryHigh` priority are playing. */
  case object Moderate extends SoundPriority
  /** Temporarily duck other sounds to play this sound if no sounds with `High` priority are playing. */
  case object Low extends SoundPriority
  /** Don't play this sound if any other sounds are playing. */
  case object VeryLow extends SoundPriority
}
