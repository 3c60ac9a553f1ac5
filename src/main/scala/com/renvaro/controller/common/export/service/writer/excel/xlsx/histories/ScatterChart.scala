package com.renvaro.controller.common.export.service.writer.excel.xlsx.histories

import com.renvaro.controller.common.export.service.writer.excel.xlsx.Xlsx

import scala.xml.{Node, NodeSeq}

class ScatterChart(numSampleRows:Int, pathCount:Int,  nonChartColumns:Int = 0) {

	private[this] def dataSeries:NodeSeq =
		(nonChartColumns.+(1) to pathCount.+(nonChartColumns))
			.map{ index =>
			val column = Xlsx.colRef(index)

<c:ser>
	<c:idx val={(index - nonChartColumns).toString}/>
	<c:order val={(index - nonChartColumns).toString}/>
	<c:tx>
		<c:strRef>
			<c:f>{raw"Histories!${"$" + column + "$"}1"}</c:f>
			<c:strCache>
				<c:ptCount val="1"/>
			</c:strCache>
		</c:strRef>
	</c:tx>
	<c:xVal>
		<c:numRef>
			<c:f>{raw"Histories!${"$"}A${"$"}2:${"$"}A${"$"}"+(numSampleRows+1)}</c:f>
			<c:numCache>
				<c:formatCode>yyyy\-mm\-dd\ hh:mm:ss</c:formatCode>
				<c:ptCount val={numSampleRows.toString}/>
			</c:numCache>
		</c:numRef>
	</c:xVal>
	<c:yVal>
		<c:numRef>
			<c:f>{raw"Histories!${"$" + column + "$"}2:${"$" + column + "$"}" + (numSampleRows + 1)}</c:f>
			<c:numCache>
				<c:formatCode>0.00</c:formatCode>
				<c:ptCount val={numSampleRows.toString}/>
			</c:numCache>
		</c:numRef>
	</c:yVal>
	<c:smooth val="1"/>
</c:ser>
		}

	def chartXml: Node =
		{<c:chartSpace xmlns:c="http://schemas.openxmlformats.org/drawingml/2006/chart" xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main" xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships">
			<c:date1904 val="0"/>
			<c:lang val="en-US"/>
			<c:roundedCorners val="0"/>
			<mc:AlternateContent xmlns:mc="http://schemas.openxmlformats.org/markup-compatibility/2006">
				<mc:Choice xmlns:c14="http://schemas.microsoft.com/office/drawing/2007/8/2/chart" Requires="c14">
					<c14:style val="102"/>
				</mc:Choice>
				<mc:Fallback>
					<c:style val="2"/>
				</mc:Fallback>
			</mc:AlternateContent>
			<c:chart>
				<c:autoTitleDeleted val="0"/>
				<c:plotArea>
					<c:layout>
						<c:manualLayout>
							<c:layoutTarget val="inner"/>
							<c:xMode val="edge"/>
							<c:yMode val="edge"/>
							<c:x val="6.3933090332710038E-2"/>
							<c:y val="2.2618411318156648E-2"/>
							<c:w val="0.75469177032404666"/>
							<c:h val="0.69206384140515764"/>
						</c:manualLayout>
					</c:layout>
					<c:scatterChart>
						<c:scatterStyle val="smoothMarker"/>
						<c:varyColors val="0"/>
						{dataSeries}

						<c:dLbls>
							<c:showLegendKey val="0"/>
							<c:showVal val="0"/>
							<c:showCatName val="0"/>
							<c:showSerName val="0"/>
							<c:showPercent val="0"/>
							<c:showBubbleSize val="0"/>
						</c:dLbls>
						<c:axId val="114875776"/>
						<c:axId val="114386816"/>
					</c:scatterChart>
					<c:valAx>
						<c:axId val="114875776"/>
						<c:scaling>
							<c:orientation val="minMax"/>
						</c:scaling>
						<c:delete val="0"/>
						<c:axPos val="b"/>
						<c:numFmt formatCode="yyyy\-mm\-dd\ hh:mm:ss" sourceLinked="0"/>
						<c:majorTickMark val="out"/>
						<c:minorTickMark val="none"/>
						<c:tickLblPos val="nextTo"/>
						<c:txPr>
							<a:bodyPr rot="5400000" vert="horz"/>
							<a:lstStyle/>
							<a:p>
								<a:pPr>
									<a:defRPr/>
								</a:pPr>
								<a:endParaRPr lang="en-US"/>
							</a:p>
						</c:txPr>
						<c:crossAx val="114386816"/>
						<c:crosses val="autoZero"/>
						<c:crossBetween val="midCat"/>
					</c:valAx>
					<c:valAx>
						<c:axId val="114386816"/>
						<c:scaling>
							<c:orientation val="minMax"/>
						</c:scaling>
						<c:delete val="0"/>
						<c:axPos val="l"/>
						<c:majorGridlines/>
						<c:numFmt formatCode="0.00" sourceLinked="1"/>
						<c:majorTickMark val="out"/>
						<c:minorTickMark val="none"/>
						<c:tickLblPos val="nextTo"/>
						<c:crossAx val="114875776"/>
						<c:crosses val="autoZero"/>
						<c:crossBetween val="midCat"/>
					</c:valAx>
				</c:plotArea>
				<c:legend>
					<c:legendPos val="r"/>
					<c:layout/>
					<c:overlay val="0"/>
				</c:legend>
				<c:plotVisOnly val="1"/>
				<c:dispBlanksAs val="gap"/>
				<c:showDLblsOverMax val="0"/>
			</c:chart>
		</c:chartSpace>
		}
}
