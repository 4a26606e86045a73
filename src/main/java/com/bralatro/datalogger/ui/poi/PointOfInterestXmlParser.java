/*
 * Parses an XML string into point-of-interest collections by running a SAX parser with
 * PointOfInterestXmlHandler over it and returning the handler's list.
 */
package com.bralatro.datalogger.ui.poi;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PointOfInterestXmlParser {

	public ArrayList<PointOfInterestCollection> parse(String xmlString) throws SAXException {		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Don't resolve external entities; ignore parsers that don't support these features
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
		}
		SAXParser parser = null;
		
		try {
			parser = factory.newSAXParser();
			PointOfInterestXmlHandler handler = new PointOfInterestXmlHandler();
			parser.parse(new InputSource(new StringReader(xmlString)), handler);
			
			// The list holds only collections whose end tag was reached.
			return handler.getPointsOfInterest();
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
