package com.bralatro.mcc.api.remotesettings;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the remote settings response into a table of Settings keyed by setting key.
 *
 * Expected format (element names match the Setting fields, compared ignoring case; key and value
 * text are trimmed). Keys are the full "domain/name" form that was requested, for example
 * "mccapi/heartbeat/interval"; MccServiceRemoteSettings lowercases them when merging. Values are
 * plain text, so a value holding XML (a test script) must be escaped or wrapped in CDATA.
 * <pre>
 * &lt;settings&gt;
 *     &lt;setting&gt;&lt;key&gt;mccapi/heartbeat/enabled&lt;/key&gt;&lt;value&gt;true&lt;/value&gt;&lt;/setting&gt;
 *     &lt;setting&gt;&lt;key&gt;mccapi/heartbeat/interval&lt;/key&gt;&lt;value&gt;10800000&lt;/value&gt;&lt;/setting&gt;
 * &lt;/settings&gt;
 * </pre>
 * A setting without a key or without a value element is skipped. A key given twice keeps the last
 * value.
 */
public class SettingsXmlParser {

	private static final String SETTING = "setting";
	private static final String KEY = "key";
	private static final String VALUE = "value";

	public SettingsXmlParser() {
	}

	/**
	 * Returns the parsed settings, or null on an I/O or parser configuration error. Malformed XML
	 * is logged and rethrown.
	 */
	public Hashtable<String, Setting> parse(String xml) throws SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();

		try {
			SAXParser parser = factory.newSAXParser();
			SettingsXmlHandler handler = new SettingsXmlHandler();
			parser.parse(new InputSource(new StringReader(xml)), handler);
			return handler.mSettings;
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

	private static class SettingsXmlHandler extends DefaultHandler {

		private Hashtable<String, Setting> mSettings = new Hashtable<String, Setting>();
		private String mKey = null;
		private String mValue = null;
		private StringBuilder mBuilder = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			String name = localName;
			if (name.equalsIgnoreCase(SETTING)) {
				mKey = null;
				mValue = null;
			}
			mBuilder.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			mBuilder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String name = localName;
			if (name.equalsIgnoreCase(KEY)) {
				mKey = mBuilder.toString().trim();
			} else if (name.equalsIgnoreCase(VALUE)) {
				mValue = mBuilder.toString().trim();
			} else if (name.equalsIgnoreCase(SETTING)) {
				if (mKey != null && mKey.length() > 0 && mValue != null) {
					mSettings.put(mKey, new Setting(mKey, mValue));
				}
				mKey = null;
				mValue = null;
			}
			mBuilder.setLength(0);
		}
	}
}
