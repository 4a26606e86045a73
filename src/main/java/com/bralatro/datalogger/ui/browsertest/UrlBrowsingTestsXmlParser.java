/*
 * Parses an XML string of browsing tests with a SAX parser driven by a UrlBrowsingTestsXmlHandler,
 * and returns the TreeSet of tests that the handler builds while reading the document.
 */
package com.bralatro.datalogger.ui.browsertest;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UrlBrowsingTestsXmlParser
{
    public UrlBrowsingTestsXmlParser()
    {

    }

    /**
     * SAX errors are logged and rethrown to the caller. I/O and parser-configuration errors are
     * only logged, and then null is returned because benchmarks is never assigned.
     */
    public TreeSet<BaseTest> parse(String xml) throws SAXException
    {
        // A new factory and parser are made on each call, so no parser state is shared between
        // calls.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser;
        TreeSet<BaseTest> benchmarks = null;

        try {
            parser = factory.newSAXParser();

            UrlBrowsingTestsXmlHandler handler = new UrlBrowsingTestsXmlHandler();
            parser.parse(new InputSource(new StringReader(xml)), handler);

            benchmarks = handler.getBrowsingTestsList();

        } catch (SAXException e) {
            BralatroTools.logException(getClass().getName(), e);
            throw e;
        } catch (IOException e) {
            BralatroTools.logException(getClass().getName(), e);
        } catch (ParserConfigurationException e) {
            BralatroTools.logException(getClass().getName(), e);
        }

        return benchmarks;
    }

}
