/*
 * Holds the settings of a text watermark: the text plus its font name, size and color. The only
 * constructor fills all four, so the empty and zero field defaults are always replaced by its
 * arguments, and the setters change single values afterwards.
 */
package com.galvilio.kupload.util;

public class TextWaterMarkVo{
	private String strFontName = "";
	private int iFontSize = 0;
	private String strFontColor = "";
	private String strWaterMarkText = "";

	public String getFontName()
	{
		return strFontName;
	}
	public void setFontName(String pFontName)
	{
		strFontName = pFontName;
	}
	
	public int getFontSize()
	{
		return iFontSize;
	}
	public void setFontSize(int pFontSize)
	{
		iFontSize = pFontSize;
	}
	
	public String getFontColor()
	{
		return strFontColor;
	}
	public void setFontColor(String pFontColor)
	{
		strFontColor = pFontColor;
	}
	
	public String getWaterMarkText()
	{
		return strWaterMarkText;
	}
	/**
	 * Sets the text that getWaterMarkText returns, though its name follows a different pattern.
	 */
	public void set_waterMarkText(String pWaterMarkText)
	{
		strWaterMarkText = pWaterMarkText;
	}
	
	public TextWaterMarkVo(String pWaterMarkText, String pFontName, int pFontSize, String pFontColor)
	{
		strWaterMarkText = pWaterMarkText;
		strFontName = pFontName;
		iFontSize = pFontSize;
		strFontColor = pFontColor;
	}
}
