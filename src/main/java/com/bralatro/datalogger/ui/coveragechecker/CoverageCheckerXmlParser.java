/*
 * Turns an XML string into the list of coverage groups by running a SAX parser with
 * CoverageCheckerXmlHandler over it, with external entities switched off first. Null input, an I/O
 * failure or a parser setup failure yields null. A malformed document is logged and its
 * SAXException is thrown on to the caller.
 */
package com.bralatro.datalogger.ui.coveragechecker;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CoverageCheckerXmlParser {

    public ArrayList<Coverages> parse(String xml) throws SAXException {

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // A null document returns null at once, before any parser is built.
        if (xml == null) {
            return null;
        }

        // Do not resolve external entities; ignored where the parser does not support these features
        try {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // A parser that rejects these features is logged, and parsing goes ahead with its
            // default settings.
            BralatroTools.logException(getClass().getName(), e);
        }

        try {
            SAXParser sp = spf.newSAXParser();

            CoverageCheckerXmlHandler xmlHandler = new CoverageCheckerXmlHandler();
            InputSource source = new InputSource(new StringReader(xml));
            // Parsing is synchronous: the handler receives every callback before parse returns, so
            // its list is complete when it is read on the next line.
            sp.parse(source, xmlHandler);
            return xmlHandler.getCoverages();
        } catch (SAXException se) {
            BralatroTools.logException(getClass().getName(), se);
            // Only this failure reaches the caller. Every other failure falls through to the null
            // return.
            throw se;
        } catch (IOException ie) {
            BralatroTools.logException(getClass().getName(), ie);
        } catch (ParserConfigurationException pce) {
            BralatroTools.logException(getClass().getName(), pce);
        }

        return null;
    }

}
