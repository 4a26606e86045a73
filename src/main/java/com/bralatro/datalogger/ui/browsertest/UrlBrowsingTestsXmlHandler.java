/*
 * SAX handler that turns test elements into a sorted set of test definitions. startDocument makes
 * a fresh set, and startElement builds a BrowserTest or WaitTest from each test element's
 * attributes. getBrowsingTestsList returns the set after parsing, ordered by the order attribute.
 */
package com.bralatro.datalogger.ui.browsertest;

import android.util.Log;

import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UrlBrowsingTestsXmlHandler extends DefaultHandler {
	  private TreeSet<BaseTest> mTestList;

	  /**
	   * Null until a parse has started; each new document replaces the set.
	   */
	  public TreeSet<BaseTest> getBrowsingTestsList() {
	    return mTestList;
	  }
	  
	  public static final String SCHEDULED_TESTS = "scheduled_tests";
	  public static final String TEST = "test";
	  public static final String TYPE = "type";
	  public static final String ORDER = "order";
	  public static final String TIMEOUT = "timeout";
	  public static final String LABEL = "label";
	  public static final String DURATION = "duration";
	  public static final String URL = "url";

	  
	  @Override
	  public void endDocument() throws SAXException {
	    super.endDocument();
	  }
	  
	  @Override
	  public void startDocument() throws SAXException {
	    super.startDocument();
	    mTestList = new TreeSet<BaseTest>();  
	  }
	  
	  @Override
	  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
	    super.startElement(namespaceURI, localName, qName, atts);
	    Log.d("Start LocalName", localName);
	    try {
			// Element names match case-insensitively, and other elements are ignored.
			if (localName.equalsIgnoreCase(TEST)) {
				
				BaseTest test = null;
				
				String typeAttributeValue = atts.getValue(TYPE);
				
				// "httptest" gives a BrowserTest with its url attribute and "wait" gives a
				// WaitTest; a missing or other type adds nothing.
				if (typeAttributeValue != null) {
					if (typeAttributeValue.equalsIgnoreCase("httptest")) {
						test = new BrowserTest();
						((BrowserTest) test).setUrl(atts.getValue(URL));
					}
					else if (typeAttributeValue.equalsIgnoreCase("wait")) {
						test = new WaitTest();
					}
				}
				if (test != null) {
					// Missing numeric attributes parse to 0, and a test whose order equals one
					// already in the set is not added.
					test.setDuration(atts.getValue(DURATION));
					test.setLabel(atts.getValue(LABEL));
					test.setOrder(atts.getValue(ORDER));
					test.setTimeout(atts.getValue(TIMEOUT));
					mTestList.add(test);
				}
			}
			
		} catch (Exception e) {
			// An error in one element is logged and skips only that element while parsing
			// continues.
			Log.e(getClass() + "Parsing Error", e.toString());
		}
	    
	  } 
	  
	  @Override
	  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
	    super.endElement(namespaceURI, localName, qName);
	  }
	}
