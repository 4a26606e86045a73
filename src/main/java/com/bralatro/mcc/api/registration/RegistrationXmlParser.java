package com.bralatro.mcc.api.registration;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the registration handler response into a RegistrationResult.
 *
 * Expected format (element names match the RegistrationResult fields, compared ignoring case;
 * text is trimmed):
 * <pre>
 * &lt;registration&gt;
 *     &lt;registrationId&gt;123456&lt;/registrationId&gt;
 *     &lt;registrationMessage&gt;optional text for the user&lt;/registrationMessage&gt;
 * &lt;/registration&gt;
 * </pre>
 * An id of "0" or an empty id is a valid response meaning "not registered"; a response without a
 * registrationId element is a failure.
 */
public class RegistrationXmlParser {

	private static final String REGISTRATION_ID = "registrationId";
	private static final String REGISTRATION_MESSAGE = "registrationMessage";

	public RegistrationXmlParser() {
	}

	/**
	 * Returns null when the XML cannot be parsed or holds no registrationId element.
	 */
	public RegistrationResult parse(String xml) {
		SAXParserFactory factory = SAXParserFactory.newInstance();

		try {
			SAXParser parser = factory.newSAXParser();
			RegistrationXmlHandler handler = new RegistrationXmlHandler();
			parser.parse(new InputSource(new StringReader(xml)), handler);
			if (handler.mHasRegistrationId) {
				return handler.mResult;
			}
			BralatroTools.logError(getClass().getName(), "No " + REGISTRATION_ID + " in registration response");
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		return null;
	}

	private static class RegistrationXmlHandler extends DefaultHandler {

		private RegistrationResult mResult = new RegistrationResult();
		private boolean mHasRegistrationId = false;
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
			if (name.equalsIgnoreCase(REGISTRATION_ID)) {
				mResult.setRegistrationId(mBuilder.toString().trim());
				mHasRegistrationId = true;
			} else if (name.equalsIgnoreCase(REGISTRATION_MESSAGE)) {
				mResult.setRegistrationMessage(mBuilder.toString().trim());
			}
			mBuilder.setLength(0);
		}
	}
}
