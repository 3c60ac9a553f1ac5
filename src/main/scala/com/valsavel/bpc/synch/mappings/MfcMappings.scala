/*
 * Builds the path mappings that pair the internal MFC path tree with the HAL MFC path tree, with
 * one set for each Position. mappings joins an overlay block and a submerse block. Each block
 * joins four gas channels and a mixer, and each of those pairs same-named paths through identity
 * or a conversion.
 */
package com.valsavel.bpc.synch.mappings

import com.valsavel.bpc.hal.api.paths.MFCPaths
import com.valsavel.bpc.informationmodel.mappings.Conversions._
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.synch.PathMappings
import com.valsavel.bpc.synch.paths.internal

object MfcMappings {

  /**
   * Left and Right are evaluated once, when the object is first used, and can be shared.
   */
  val Left = mappings(internal.MFCPaths(Position.Left), MFCPaths(Position.Left))
  val Right = mappings(internal.MFCPaths(Position.Right), MFCPaths(Position.Right))

  /**
   * The overlay entries come before the submerse entries in the result, because ++ keeps order.
   */
  def mappings(internalPaths: internal.MFCPaths, halPaths: MFCPaths): PathMappings =
    gassingMappings(internalPaths.overlay, halPaths.overlay) ++
      gassingMappings(internalPaths.submerse, halPaths.submerse)

  def gassingMappings(internalPaths: internal.MFCPaths.Mfc, halPaths: MFCPaths.Mfc): PathMappings =
    // The order is n2, air, o2, co2, then mixer. Paths are paired by name, so a path added to
    // either tree only takes part in the mapping once it gets a line here.
    channelMappings(internalPaths.n2, halPaths.n2) ++
      channelMappings(internalPaths.air, halPaths.air) ++
      channelMappings(internalPaths.o2, halPaths.o2) ++
      channelMappings(internalPaths.co2, halPaths.co2) ++
      mixerMappings(internalPaths.mixer, halPaths.mixer)

  /**
   * Operators ending in ':' are right-associative in Scala, so a <--: f <--: b is invoked on b
   * first. Cmd and VPVTot each get one mapping per arrow direction, and the two VPVTot mappings
   * each carry a filter.
   */
  def channelMappings(internalPaths: internal.MFCPaths.Channel, halPaths: MFCPaths.Channel): PathMappings = Seq(
    internalPaths.HardwareAvailable :--> identity :--> halPaths.HardwareAvailable,
    internalPaths.FlowRange :--> identity :--> halPaths.FlowRange,
    internalPaths.Cmd <--: CmdIssued <--: halPaths.Cmd,
    internalPaths.Cmd :--> CmdAcknowledge :--> halPaths.Cmd,
    internalPaths.SP <--: DoubleToFloat <--: halPaths.SP,
    internalPaths.XCorr <--: DoubleToFloat <--: halPaths.XCorr,
    halPaths.XCorrMode :--> identity :--> internalPaths.XCorrMode,
    internalPaths.VPVTot :? NonZeroFloatFilter :--> FloatToDouble :--> halPaths.VPVTot,
    internalPaths.VPVTot <--: DoubleToFloat <--: ZeroOnlyDoubleFilter ?: halPaths.VPVTot,
    internalPaths.State :--> identity :--> halPaths.State,
    internalPaths.PV :--> FloatToDouble :--> halPaths.PV
  )

  /**
   * GasInput is the only mixer entry whose arrow starts at the HAL path. TCycle is the only one
   * that goes through FloatAsSecondsToDuration.
   */
  def mixerMappings(internalPaths: internal.MFCPaths.Mixer, halPaths: MFCPaths.Mixer): PathMappings = Seq(
    internalPaths.MixerType :--> identity :--> halPaths.MixerType,
    halPaths.GasInput :--> identity :--> internalPaths.GasInput,
    internalPaths.Cmd <--: CmdIssued <--: halPaths.Cmd,
    internalPaths.Cmd :--> CmdAcknowledge :--> halPaths.Cmd,
    internalPaths.State :--> identity :--> halPaths.State,
    internalPaths.TCycle :--> FloatAsSecondsToDuration :--> halPaths.TCycle,
    internalPaths.FSP <--: DoubleToFloat <--: halPaths.FSP,
    internalPaths.FPV :--> FloatToDouble :--> halPaths.FPV,
    internalPaths.XO2SP <--: DoubleToFloat <--: halPaths.XO2SP,
    internalPaths.XO2PV :--> FloatToDouble :--> halPaths.XO2PV,
    internalPaths.XCO2SP <--: DoubleToFloat <--: halPaths.XCO2SP,
    internalPaths.XCO2PV :--> FloatToDouble :--> halPaths.XCO2PV,
    internalPaths.XN2PV :--> FloatToDouble :--> halPaths.XN2PV
  )

}
