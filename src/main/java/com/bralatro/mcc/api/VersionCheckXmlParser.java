package com.bralatro.mcc.api;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the update check response into a VersionCheck.
 *
 * Expected format (element names match the VersionCheck fields, compared ignoring case; text is
 * trimmed; every element is optional and a missing one leaves its field null):
 * <pre>
 * &lt;versioncheck&gt;
 *     &lt;version&gt;2.13.0&lt;/version&gt;
 *     &lt;url&gt;https://example.com/app.apk&lt;/url&gt;
 *     &lt;title&gt;Update available&lt;/title&gt;
 *     &lt;message&gt;A new version is available.&lt;/message&gt;
 *     &lt;yesButtonLabel&gt;Update&lt;/yesButtonLabel&gt;
 *     &lt;noButtonLabel&gt;Later&lt;/noButtonLabel&gt;
 * &lt;/versioncheck&gt;
 * </pre>
 * A response without a version element means there is nothing to offer.
 */
public class VersionCheckXmlParser {

	private static final String VERSION = "version";
	private static final String URL = "url";
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String YES_BUTTON_LABEL = "yesButtonLabel";
	private static final String NO_BUTTON_LABEL = "noButtonLabel";

	public VersionCheckXmlParser() {
	}

	/**
	 * Returns the parsed VersionCheck, or null on an I/O or parser configuration error. Malformed
	 * XML is logged and rethrown.
	 */
	public VersionCheck parse(String xml) throws SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();

		try {
			SAXParser parser = factory.newSAXParser();
			VersionCheckXmlHandler handler = new VersionCheckXmlHandler();
			parser.parse(new InputSource(new StringReader(xml)), handler);
			return handler.mVersionCheck;
		} catch (SAXException e) {
			BralatroTools.logException(getClass().getName(), e);
			throw e;
		} catch (IOException e) {
			BralatroTools.logException(getClass().getName(), e);
		} catch (ParserConfigurationException e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		return null;
	}

	private static class VersionCheckXmlHandler extends DefaultHandler {

		private VersionCheck mVersionCheck = new VersionCheck();
		private StringBuilder mBuilder = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			mBuilder.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			mBuilder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String name = localName;
			String text = mBuilder.toString().trim();
			if (name.equalsIgnoreCase(VERSION)) {
				mVersionCheck.setVersion(text);
			} else if (name.equalsIgnoreCase(URL)) {
				mVersionCheck.setUrl(text);
			} else if (name.equalsIgnoreCase(TITLE)) {
				mVersionCheck.setTitle(text);
			} else if (name.equalsIgnoreCase(MESSAGE)) {
				mVersionCheck.setMessage(text);
			} else if (name.equalsIgnoreCase(YES_BUTTON_LABEL)) {
				mVersionCheck.setYesButtonLabel(text);
			} else if (name.equalsIgnoreCase(NO_BUTTON_LABEL)) {
				mVersionCheck.setNoButtonLabel(text);
			}
			mBuilder.setLength(0);
		}
	}
}
