<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders the information model XML (/v1/items/...?format=xmlstructure) as nested lists. -->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:im="http://www.vendor.example/xml/informationmodel">
  <xsl:output method="html"/>

  <xsl:template match="/im:model">
    <html>
      <body>
        <ul><xsl:apply-templates select="im:domain|im:variable"/></ul>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="im:domain">
    <li>
      <b><xsl:value-of select="@name"/></b>
      <xsl:text> </xsl:text><i><xsl:value-of select="@description"/></i>
      <ul><xsl:apply-templates select="im:domain|im:variable"/></ul>
    </li>
  </xsl:template>

  <xsl:template match="im:variable">
    <li>
      <xsl:value-of select="@name"/>
      <xsl:text> = </xsl:text><xsl:value-of select=".//im:variableValue"/>
      <xsl:text> (</xsl:text><xsl:value-of select=".//im:variableValue/@quality"/><xsl:text>) </xsl:text>
      <i><xsl:value-of select="@description"/></i>
    </li>
  </xsl:template>
</xsl:stylesheet>
