<?xml version="1.0" encoding="UTF-8"?>
<!-- Extracts the text of a DOCX document part or of a PPTX slide: one line per paragraph. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"
    xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:apply-templates select="//w:p | //a:p"/>
  </xsl:template>
  <xsl:template match="w:p | a:p">
    <xsl:for-each select=".//w:t | .//a:t">
      <xsl:value-of select="."/>
    </xsl:for-each>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>
</xsl:stylesheet>
