/*
 * Collects relative links from an HTML string by taking the double-quoted values of src attributes
 * and then href attributes, matching case-insensitively. Values that start with http in any case,
 * or with #, are skipped. The list keeps duplicates and puts all src values before all href
 * values. It is null if anything throws, for example when html is null.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlParser
{
	public ArrayList<String> parse(String html)
	{
		ArrayList<String> listcomsources = null;
		
		try
		{
			listcomsources = new ArrayList<String>();

			// Line breaks are removed first, so a value split across lines comes back as one
			// string without them.
			html = html.replace("\n", "");
			html = html.replace("\r", "");
			
			Pattern sources = Pattern.compile("src=\"([^\"]*)",Pattern.CASE_INSENSITIVE);	
			
			Pattern imlinks = Pattern.compile("href=\"([^\"]*)",Pattern.CASE_INSENSITIVE);
			
			Matcher matchsources = sources.matcher(html);
			
			while(matchsources.find())
			{
				String url = matchsources.group(1);
				
				if (!(url.toLowerCase().startsWith("http")) && !url.startsWith("#"))
				{
					listcomsources.add(matchsources.group(1));	
				}		
			}	
			
			Matcher matchimlinks = imlinks.matcher(html);
			
			while(matchimlinks.find())
			{	
				String url = matchimlinks.group(1);
				
				if (!(url.toLowerCase().startsWith("http")) && !url.startsWith("#"))
				{
					listcomsources.add(matchimlinks.group(1));
				}		
			}	   
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), e.toString(), e);
			listcomsources = null;
		}

		return listcomsources;
	}
}
