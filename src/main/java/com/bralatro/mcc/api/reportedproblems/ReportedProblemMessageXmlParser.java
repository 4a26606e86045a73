package com.bralatro.mcc.api.reportedproblems;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Runs ReportedProblemMessageXmlHandler over a self-care messages response, for example
 * <messages><message id="7" eventuid="..." utcdate="1700000000000" source="..." type="..."
 * subtype="...">text</message></messages>.
 */
public class ReportedProblemMessageXmlParser {

	public ReportedProblemMessageXmlParser() {
	}

	/**
	 * Returns the messages found inside the messages element, or null on an I/O or parser
	 * configuration error. Malformed XML is logged and rethrown.
	 */
	public ArrayList<ReportedProblemMessage> parse(String xml) throws SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();

		try {
			SAXParser parser = factory.newSAXParser();
			// A new handler per call, so results never carry over between parses.
			ReportedProblemMessageXmlHandler handler = new ReportedProblemMessageXmlHandler();
			parser.parse(new InputSource(new StringReader(xml)), handler);
			return handler.getMessages();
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
}
