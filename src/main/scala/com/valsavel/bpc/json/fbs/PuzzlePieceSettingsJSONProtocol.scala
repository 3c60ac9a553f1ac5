/*
 * Converts the controller's puzzle-piece settings objects to and from spray-json values. Each
 * settings type has its own JsonFormat, which writes a flat JsObject using the keys in FieldNames
 * and reads those keys back into the case constructor by position. The outer formats find the
 * nested PID, cascade, point and motor-type formats implicitly. puzzlePieceSettingsFormat wraps
 * any supported settings object in a one-key object that names its kind, and on reading it
 * dispatches on that key. Every reader goes through parseOrThrow, which turns JSON of the wrong
 * shape into a deserialization error.
 */
package com.valsavel.bpc.json.fbs

import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.renvaro.controller.utils.formatter.Formatter
import com.valsavel.bpc.fbs.api.PuzzlePieceSettings
import com.valsavel.bpc.fbs.instance._
import org.joda.time.Duration
import com.valsavel.bpc.symbollists.MotorType
import spray.json._
import spray.json.DefaultJsonProtocol._

object PuzzlePieceSettingsJSONProtocol {

  /**
   * Builds a format that writes a symbol as its name string and reads a name back through the
   * given list's apply. Any non-string JSON falls to parseOrThrow's error, whose expected text is
   * fixed as shown below.
   */
  def symbolJsonFormat[S <: SymbolList](symbolList: S): JsonFormat[S#Symbol] =
    new JsonFormat[S#Symbol] {
      override def write(obj: S#Symbol): JsValue = JsString(obj.name)
      override def read(json: JsValue): S#Symbol = parseOrThrow(json, "A valid symbol name for motor type.") {
        case JsString(name) => symbolList.apply(name)
      }
    }

  /**
   * These are the wire keys shared by all settings formats. Changing a string here changes the
   * JSON written, and JSON written with the old key then fails to read. Several formats reuse the
   * same key; for example, SP appears in most settings objects.
   */
  private[this] object FieldNames {
    val SP = "sp"
    val SelectedMotorType = "selectedMotorType"
    val PidKey = "pid"
    val Kp = "kp"
    val Ki = "ki"
    val Kd = "kd"
    val DeadbandEnabled = "deadbandEnabled"
    val NegativeDeadbandWidth = "negativeDeadbandWidth"
    val PositiveDeadbandWidth = "positiveDeadbandWidth"
    /**
     * The constant name and the wire key differ here: the JSON key is automaticResetEnabled.
     */
    val AutoresetEnabled = "automaticResetEnabled"

    val CascadeKey = "cascade"
    val SupportingPoints1 = "supportingPoints1"
    val SupportingPoints2 = "supportingPoints2"
    val SupportingPoints3 = "supportingPoints3"
    val ExtrapolateToBoundaryValues = "extrapolateToBoundaryValues"
    val MinX = "minX"
    val MaxX = "maxX"
    val X = "x"
    val Y = "y"

    val FSP = "fsp"
    val VSP = "vsp"
    val RefractoryPeriod = "refractoryPeriod"
    val Delay = "delay"
    val Threshold = "threshold"
  }

  /**
   * Declared with an explicit type, so it works as an implicit throughout the object, not only
   * below this line. The symbol-valued selectedMotorType fields of DOMicrobial and Agitation are
   * converted through it.
   */
  implicit val motorTypeFormat: JsonFormat[MotorType.Symbol] = symbolJsonFormat(MotorType)

  /**
   * Reads only JSON strings that Formatter.DurationFormatter.fromString accepts. A non-string
   * value and an unparseable string both end in a deserialization error that quotes the input.
   */
  implicit val DurationJsonFormat = new JsonFormat[Duration] {

    override def read(json: JsValue): Duration = {
      val durationOption = json match {
        case JsString(string) => Formatter.DurationFormatter.fromString(string)
        case _ => None
      }
      durationOption.getOrElse(deserializationError(s"Expected a duration string but got $json"))
    }

    override def write(obj: Duration): JsValue = JsString(Formatter.DurationFormatter.toString(obj))
  }

  /**
   * The result type is inferred, so in Scala 2 this implicit is only found by code after this
   * definition. Keep it above the DO, pH and Temperature formats, which look it up for their pid
   * field.
   */
  implicit val pidSettingsFormat = new JsonFormat[PID.Settings[Double]] {

    import FieldNames._

    override def write(obj: PID.Settings[Double]): JsValue = JsObject(
      SP -> obj.sp.toJson,
      Kp -> obj.kp.toJson,
      Ki -> obj.ki.toJson,
      Kd -> obj.kd.toJson,
      DeadbandEnabled -> obj.deadbandEnabled.toJson,
      NegativeDeadbandWidth -> obj.negativeDeadbandWidth.toJson,
      PositiveDeadbandWidth -> obj.positiveDeadbandWidth.toJson,
      AutoresetEnabled -> obj.autoresetEnabled.toJson
    )

    // Each key is fetched with Map.apply, so a missing key throws NoSuchElementException rather
    // than a deserialization error, and extra keys are ignored. A value of the wrong JSON type
    // fails inside convertTo. The arguments are positional and must follow the order of
    // PID.Settings' parameters.
    override def read(json: JsValue): PID.Settings[Double] = parseOrThrow(json, "PID.Settings") {
      case JsObject(fields) =>
        PID.Settings(
          fields(SP).convertTo[Double],
          fields(Kp).convertTo[Double],
          fields(Ki).convertTo[Double],
          fields(Kd).convertTo[Double],
          fields(DeadbandEnabled).convertTo[Boolean],
          fields(NegativeDeadbandWidth).convertTo[Double],
          fields(PositiveDeadbandWidth).convertTo[Double],
          fields(AutoresetEnabled).convertTo[Boolean]
        )
    }
  }

  /**
   * Encodes a point as {"x": 1.0, "y": 2.5}. The cascade formats rely on it implicitly to turn
   * supporting-point lists into JSON arrays of such objects through DefaultJsonProtocol's Seq
   * support.
   */
  implicit val pointFormat = new JsonFormat[Cascade.Point[Double]] {

    import FieldNames._

    override def write(obj: Cascade.Point[Double]): JsValue = JsObject(
      X -> obj.x.toJson,
      Y -> obj.y.toJson
    )

    override def read(json: JsValue): Cascade.Point[Double] = parseOrThrow(json, "Point") {
      case JsObject(fields) => Cascade.Point(
          fields(X).convertTo[Double],
          fields(Y).convertTo[Double]
        )
    }
  }

  /**
   * Writes the two supporting-point lists as arrays, plus the x range and the extrapolation flag,
   * e.g. {"minX":0.0,"maxX":100.0,"supportingPoints1":[{"x":0.0,"y":10.0}],...}. The point format
   * must be defined above this one for the Seq conversions to resolve.
   */
  implicit val cascade2Format = new JsonFormat[Cascade2.Settings[Double]] {

    import FieldNames._

    override def write(obj: Cascade2.Settings[Double]): JsValue = JsObject(
      MinX -> obj.minX.toJson,
      MaxX -> obj.maxX.toJson,
      SupportingPoints1 -> obj.supportingPoints1.toJson,
      SupportingPoints2 -> obj.supportingPoints2.toJson,
      ExtrapolateToBoundaryValues -> obj.extrapolateToBoundaryValues.toJson
    )

    override def read(json: JsValue): Cascade2.Settings[Double] = parseOrThrow(json, "Cascade2.Settings") {
      case JsObject(fields) =>
        Cascade2.Settings(
          fields(MinX).convertTo[Double],
          fields(MaxX).convertTo[Double],
          fields(SupportingPoints1).convertTo[Seq[Cascade.Point[Double]]],
          fields(SupportingPoints2).convertTo[Seq[Cascade.Point[Double]]],
          fields(ExtrapolateToBoundaryValues).convertTo[Boolean]
        )
    }
  }

  /**
   * Same shape as the two-list cascade, but with a third point list and no
   * extrapolateToBoundaryValues key. Among the formats here, only DOMicrobial nests it.
   */
  implicit val cascade3Format = new JsonFormat[Cascade3.Settings[Double]] {

    import FieldNames._

    override def write(obj: Cascade3.Settings[Double]): JsValue = JsObject(
      MinX -> obj.minX.toJson,
      MaxX -> obj.maxX.toJson,
      SupportingPoints1 -> obj.supportingPoints1.toJson,
      SupportingPoints2 -> obj.supportingPoints2.toJson,
      SupportingPoints3 -> obj.supportingPoints3.toJson
    )

    override def read(json: JsValue): Cascade3.Settings[Double] = parseOrThrow(json, "Cascade3.Settings") {
      case JsObject(fields) =>
        Cascade3.Settings(
          fields(MinX).convertTo[Double],
          fields(MaxX).convertTo[Double],
          fields(SupportingPoints1).convertTo[Seq[Cascade.Point[Double]]],
          fields(SupportingPoints2).convertTo[Seq[Cascade.Point[Double]]],
          fields(SupportingPoints3).convertTo[Seq[Cascade.Point[Double]]]
        )
    }
  }

  /**
   * Nests the PID settings and the three-list cascade settings as JSON objects under pid and
   * cascade, beside the setpoint and the motor type name. Reading therefore depends on the PID,
   * Cascade3 and motor type formats all being in implicit scope.
   */
  implicit val DOMiBiSettingsFormat = new JsonFormat[DOMicrobial.Settings] {

    import FieldNames._

    override def write(obj: DOMicrobial.Settings): JsValue = JsObject(
      SP -> obj.sp.toJson,
      SelectedMotorType -> obj.selectedMotorType.toJson,
      PidKey -> obj.pid.toJson,
      CascadeKey -> obj.cascade.toJson
    )

    override def read(json: JsValue): DOMicrobial.Settings = parseOrThrow(json, "DOMiBiSettings") {
      case JsObject(fields) =>
        DOMicrobial.Settings(
          fields(SP).convertTo[Double],
          fields(SelectedMotorType).convertTo[MotorType.Symbol],
          fields(PidKey).convertTo[PID.Settings[Double]],
          fields(CascadeKey).convertTo[Cascade3.Settings[Double]]
        )
    }
  }

  /**
   * Uses the same three keys as the two pH formats below, each with a two-list cascade. The three
   * writers produce identical shapes, so the JSON alone does not tell these kinds apart; the
   * wrapper key added by puzzlePieceSettingsFormat does.
   */
  implicit val DOCellCultureSettingsFormat = new JsonFormat[DOCellCulture.Settings] {

    import FieldNames._

    override def write(obj: DOCellCulture.Settings): JsValue = JsObject(
      SP -> obj.sp.toJson,
      PidKey -> obj.pid.toJson,
      CascadeKey -> obj.cascade.toJson
    )

    override def read(json: JsValue): DOCellCulture.Settings = parseOrThrow(json, "DOCCSettings") {
      case JsObject(fields) =>
        DOCellCulture.Settings(
          fields(SP).convertTo[Double],
          fields(PidKey).convertTo[PID.Settings[Double]],
          fields(CascadeKey).convertTo[Cascade2.Settings[Double]]
        )
    }
  }

  implicit val PHMiBiSettingsFormat = new JsonFormat[PHMicrobial.Settings] {

    import FieldNames._

    override def write(obj: PHMicrobial.Settings): JsValue = JsObject(
      SP -> obj.sp.toJson,
      PidKey -> obj.pid.toJson,
      CascadeKey -> obj.cascade.toJson
    )

    override def read(json: JsValue): PHMicrobial.Settings = parseOrThrow(json, "PHMiBiSettings") {
      case JsObject(fields) =>
        PHMicrobial.Settings(
          fields(SP).convertTo[Double],
          fields(PidKey).convertTo[PID.Settings[Double]],
          fields(CascadeKey).convertTo[Cascade2.Settings[Double]]
        )
    }
  }

  implicit val PHCellCultureSettingsFormat = new JsonFormat[PHCellculture.Settings] {

    import FieldNames._

    override def write(obj: PHCellculture.Settings): JsValue = JsObject(
      SP -> obj.sp.toJson,
      PidKey -> obj.pid.toJson,
      CascadeKey -> obj.cascade.toJson
    )

    override def read(json: JsValue): PHCellculture.Settings = parseOrThrow(json, "PHCCSettings") {
      case JsObject(fields) =>
        PHCellculture.Settings(
          fields(SP).convertTo[Double],
          fields(PidKey).convertTo[PID.Settings[Double]],
          fields(CascadeKey).convertTo[Cascade2.Settings[Double]]
        )
    }
  }

  /**
   * Pairs the setpoint with a motor type symbol, which is written as its name string.
   */
  implicit val AgitationFormat = new JsonFormat[Agitation.Settings] {

    import FieldNames._

    override def write(obj: Agitation.Settings): JsValue = JsObject(
      SP -> obj.sp.toJson,
      SelectedMotorType -> obj.selectedMotorType.toJson
    )

    override def read(json: JsValue): Agitation.Settings = parseOrThrow(json, "Agitation.Settings") {
      case JsObject(fields) =>
        Agitation.Settings(
          fields(SP).convertTo[Double],
          fields(SelectedMotorType).convertTo[MotorType.Symbol]
        )
    }
  }

  /**
   * Five plain numbers under their own keys, with no sp key. refractoryPeriod and delay are read
   * and written as Double, not through DurationJsonFormat.
   */
  implicit val AntifoamFormat = new JsonFormat[Antifoam.Settings] {

    import FieldNames._

    override def write(obj: Antifoam.Settings): JsValue = JsObject(
      FSP -> obj.fsp.toJson,
      VSP -> obj.vsp.toJson,
      RefractoryPeriod -> obj.refractoryPeriod.toJson,
      Delay -> obj.delay.toJson,
      Threshold -> obj.threshold.toJson
    )

    override def read(json: JsValue): Antifoam.Settings = parseOrThrow(json, "Antifoam.Settings") {
      case JsObject(fields) =>
        Antifoam.Settings(
          fields(FSP).convertTo[Double],
          fields(VSP).convertTo[Double],
          fields(RefractoryPeriod).convertTo[Double],
          fields(Delay).convertTo[Double],
          fields(Threshold).convertTo[Double]
        )
    }
  }

  /**
   * A setpoint plus nested PID settings, without a cascade.
   */
  implicit val TemperatureFormat = new JsonFormat[Temperature.Settings] {

    import FieldNames._

    override def write(obj: Temperature.Settings): JsValue = JsObject(
      SP -> obj.sp.toJson,
      PidKey -> obj.pid.toJson
    )

    override def read(json: JsValue): Temperature.Settings = parseOrThrow(json, "Temperature.Settings") {
      case JsObject(fields) =>
        Temperature.Settings(
          fields(SP).convertTo[Double],
          fields(PidKey).convertTo[PID.Settings[Double]]
        )
    }
  }

  /**
   * EGC and Feed settings both hold only a setpoint, so {"sp": 30.0} reads as either type,
   * depending on which format is asked for.
   */
  implicit val EGCFormat = new JsonFormat[EGC.Settings] {

    import FieldNames._

    override def write(obj: EGC.Settings): JsValue = JsObject(
      SP -> obj.sp.toJson
    )

    override def read(json: JsValue): EGC.Settings = parseOrThrow(json, "EGC.Settings") {
      case JsObject(fields) =>
        EGC.Settings(
          fields(SP).convertTo[Double]
        )
    }
  }

  implicit val FeedFormat = new JsonFormat[Feed.Settings] {

    import FieldNames._

    override def write(obj: Feed.Settings): JsValue = JsObject(
      SP -> obj.sp.toJson
    )

    override def read(json: JsValue): Feed.Settings = parseOrThrow(json, "Feed.Settings") {
      case JsObject(fields) =>
        Feed.Settings(
          fields(SP).convertTo[Double]
        )
    }
  }

  /**
   * Wrapper keys naming each settings kind. They are compared as constants when reading, so each
   * must be distinct from the others.
   */
  private[this] object SettingsNames {
    val DOMiBiSettings = "doMicrobial"
    val DOCCSettings = "doCellCulture"
    val PHMiBiSettings = "phMicrobial"
    val PHCCSettings = "phCellCulture"
    val TemperatureSettings = "temperature"
    val EGCSettings = "egc"
    val AntifoamSettings = "antifoam"
    val AgitationSettings = "agitation"
    val FeedSettings = "feed"
  }

  /**
   * Wraps a settings object in a one-key object that names its kind. For example, EGC.Settings
   * with sp 30.0 becomes {"egc":{"sp":30.0}}, and reading that value dispatches on the key back to
   * EGC.Settings.
   */
  implicit val puzzlePieceSettingsFormat = new JsonFormat[PuzzlePieceSettings] {

    import SettingsNames._

    // Dispatch is by runtime class. A PuzzlePieceSettings subtype not listed here raises a
    // serialization error, so a new kind needs a case here, a key in SettingsNames and a case in
    // read.
    override def write(pps: PuzzlePieceSettings): JsValue = pps match {
      case settings: DOMicrobial.Settings =>
        JsObject(DOMiBiSettings -> settings.toJson)
      case settings: DOCellCulture.Settings =>
        JsObject(DOCCSettings -> settings.toJson)
      case settings: PHMicrobial.Settings =>
        JsObject(PHMiBiSettings -> settings.toJson)
      case settings: PHCellculture.Settings =>
        JsObject(PHCCSettings -> settings.toJson)
      case settings: Temperature.Settings =>
        JsObject(TemperatureSettings -> settings.toJson)
      case settings: EGC.Settings =>
        JsObject(EGCSettings -> settings.toJson)
      case settings: Antifoam.Settings =>
        JsObject(AntifoamSettings -> settings.toJson)
      case settings: Agitation.Settings =>
        JsObject(AgitationSettings -> settings.toJson)
      case settings: Feed.Settings =>
        JsObject(FeedSettings -> settings.toJson)
      case settings =>
        serializationError(s"Unsupported puzzle piece settings: $settings")
    }

    override def read(json: JsValue): PuzzlePieceSettings = parseOrThrow(json, "PuzzlePieceSettings") {
      case JsObject(fields) =>
        // Only the first entry of the field map is inspected. For a one-key object that is its
        // key; an empty object yields None and fails below; with several keys, the entry chosen
        // depends on the map's iteration order.
        val firstOption = fields.headOption
        firstOption match {
          // The capitalised names are stable identifiers, so each case compares the key to that
          // constant. Renamed to lowercase, they would become variables that match any key.
          case Some((DOMiBiSettings, settingsJson)) => settingsJson.convertTo[DOMicrobial.Settings]
          case Some((DOCCSettings, settingsJson)) => settingsJson.convertTo[DOCellCulture.Settings]
          case Some((PHMiBiSettings, settingsJson)) => settingsJson.convertTo[PHMicrobial.Settings]
          case Some((PHCCSettings, settingsJson)) => settingsJson.convertTo[PHCellculture.Settings]
          case Some((TemperatureSettings, settingsJson)) => settingsJson.convertTo[Temperature.Settings]
          case Some((EGCSettings, settingsJson)) => settingsJson.convertTo[EGC.Settings]
          case Some((AntifoamSettings, settingsJson)) => settingsJson.convertTo[Antifoam.Settings]
          case Some((AgitationSettings, settingsJson)) => settingsJson.convertTo[Agitation.Settings]
          case Some((FeedSettings, settingsJson)) => settingsJson.convertTo[Feed.Settings]
          // Covers an unknown key and the empty object. The message shows the Option itself, such
          // as None or Some((key,value)).
          case _ => deserializationError(s"Unable to parse $firstOption as PuzzlePieceSettings.")
        }
    }
  }

  // Applies happyPath, or raises a deserialization error naming the expected type for any other input.
  private[this] def parseOrThrow[T](value: JsValue, expected: String)(happyPath: PartialFunction[JsValue, T]): T = {
    // Matches every value, so after orElse any input outside happyPath's patterns, such as a JSON
    // array given to a format expecting an object, becomes a deserialization error. Exceptions
    // thrown inside a matched happyPath case, like a missing key, pass through unchanged. Its
    // parameter shadows the outer expected, which is the value passed in.
    def throwDeserializationError(expected: String): PartialFunction[JsValue, Nothing] = {
      case x => deserializationError(s"Unable to parse $x as $expected.")
    }

    (happyPath orElse throwDeserializationError(expected)).apply(value)
  }
}
