/*
 * Runs a SAX parse of a script string through a new ScriptProcessorXmlHandler and then copies the
 * handler's scheduling values and running total into its own fields. The getters report the most
 * recent parse that got as far as copying them. isRandomizerSetUp combines these values to tell
 * whether the script gave a complete schedule.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ScriptProcessorXmlParser
{
	private String mStartTime;
	private String mEndTime;
	private String mStartTimeLocal;
	private String mEndTimeLocal;
	private String mPeriodicity;
	private String mProbability;
	private Long mTotalDuration;
	
	/**
	 * Parses provided XML script and creates a {@link TreeSet TreeSet<BaseTest>} from this script.
	 * 
	 * @param xml
	 * Script in XML format, following standard schema
	 * @return
	 * {@link TreeSet TreeSet<BaseTest>}
	 * @throws SAXException
	 */
	public TreeSet<BaseTest> parse(String xml) throws SAXException
	{
		// Each call creates its own factory and handler, so the running total starts at zero on
		// every parse.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp;

		// Do not resolve external entities from the script
		try
		{
			// Turning off external entities stops the parser from fetching outside content named
			// in the script. If the factory rejects either feature, the error is logged and
			// parsing goes on without that setting.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}

		try
		{
			sp = spf.newSAXParser();
			ScriptProcessorXmlHandler handler = new ScriptProcessorXmlHandler();
			sp.parse(new InputSource(new StringReader(xml)), handler);
			mStartTime = handler.getStartTime();
			mEndTime = handler.getEndTime();
			mStartTimeLocal = handler.getStartTimeLocal();
			mEndTimeLocal = handler.getEndTimeLocal();
			mPeriodicity = handler.getPeriodicity();
			mProbability = handler.getProbability();
			mTotalDuration = handler.getTotalDuration();
			return handler.getTestList();
		}
		catch (SAXException e)
		{
			// SAX errors are logged and rethrown. I/O and configuration errors are logged and lead
			// to a null return, and the stored fields keep the values from any earlier parse.
			BralatroTools.logException(this.getClass().getName(), e);
			throw e;
		}
		catch (IOException e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
		catch (ParserConfigurationException e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}

		return null;
	}
	
	public String getStartTime()
	{
		return this.mStartTime;
	}
	
	public String getEndTime()
	{
		return this.mEndTime;
	}
	
	public String getStartTimeLocal()
	{
		return this.mStartTimeLocal;
	}
	
	public String getEndTimeLocal()
	{
		return this.mEndTimeLocal;
	}
	
	public String getPeriodicity()
	{
		return this.mPeriodicity;
	}
	
	public String getProbability()
	{
		return this.mProbability;
	}
	
	public Long getTotalDuration()
	{
		return this.mTotalDuration;
	}

	/**
	 * True when a complete start and end pair exists, either the plain pair or the local pair, and
	 * both probability and periodicity are present. For example, start_time_local and
	 * end_time_local with only periodicity give false.
	 */
	public boolean isRandomizerSetUp()
	{
		return ((this.mStartTime != null && this.mEndTime != null) ||
				(this.mStartTimeLocal != null && this.mEndTimeLocal != null)) &&
				this.getProbability() != null && this.getPeriodicity() != null;
	}
}
