/*
 * SAX callback handler that builds a list of point-of-interest collections from XML made of pois,
 * collection and poi elements. Character data is gathered into one buffer that every end tag
 * consumes and clears. endElement applies that text according to two markers: mGroup, set by a
 * collection start tag, and mParentElement, set by a poi start tag. A point joins the current
 * collection at its end tag, and a collection joins the result at its end tag, so only closed
 * elements are kept.
 */
package com.bralatro.datalogger.ui.poi;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PointOfInterestXmlHandler extends DefaultHandler {
	
	private static final String POIS = "pois";
	private static final String POI_COLLECTION = "collection";
	private static final String POI = "poi";
	private static final String LABEL = "label";
	private static final String SUBLABEL = "sublabel";
	private static final String LAT = "latitude";
	private static final String LON = "longitude";
	
	/**
	 * Created in startDocument, so it is null before parsing starts and is replaced on each new
	 * parse.
	 */
	private ArrayList<PointOfInterestCollection> mPointsOfInterest;
	
	/**
	 * Cleared only at end tags, so the text between a previous end tag and the next start tag
	 * (usually whitespace) is also in it; values are trimmed for that reason.
	 */
	private StringBuilder mBuilder;
	
	private String mXmlVersion = "";
	private String mGroup = "";
	
	private String mParentElement = "";
	
	private PointOfInterestCollection mPoiCollection = null;
	private PointOfInterest mPoi = null;
	
	
	public ArrayList<PointOfInterestCollection> getPointsOfInterest() {
		return mPointsOfInterest;
	}
	
	public String getParsedXmlVersion() {
		return mXmlVersion;
	}
	

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		mBuilder.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		
		mPointsOfInterest = new ArrayList<PointOfInterestCollection>();
		mBuilder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		try {
			if (localName.equalsIgnoreCase(POIS)) {
				mXmlVersion = attributes.getValue("version");
			} else if (localName.equalsIgnoreCase(POI_COLLECTION)) {
				// Marks that following label, coordinate and poi end tags are inside a collection;
				// poi elements outside one are ignored by endElement.
				mGroup = localName;
				String type = attributes.getValue("type");
				String label = attributes.getValue("label");
				if (type != null) {
					// Types are lowercased so later comparisons see one case; a missing label
					// becomes "" in the collection constructor, and parsed collections always
					// start closed.
					type = type.toLowerCase();
				}
				mPoiCollection = new PointOfInterestCollection(type, label, false);
			} else if (localName.equalsIgnoreCase(POI)) {
				mParentElement = localName;
				mPoi = new PointOfInterest();
			}
		} catch (Exception e) {
			BralatroTools.logError(getClass().getName(), "<" + localName + "> " + e.toString());
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		try {
			if (mGroup.equalsIgnoreCase(POI_COLLECTION)) {
				if (mParentElement.equalsIgnoreCase(POI)) {
					if (localName.equalsIgnoreCase(LABEL)) {
						if (mPoi != null) {
							mPoi.setName(mBuilder.toString().trim());
						}
					} else if (localName.equalsIgnoreCase(SUBLABEL)) {
						if (mPoi != null) {
							mPoi.setAddress(mBuilder.toString().trim());
						}
					} else if (localName.equalsIgnoreCase(LAT)) {
						if (mPoi != null) {
							// Only an empty buffer is skipped; whitespace-only or non-numeric text
							// makes parseDouble throw, which is logged below and leaves the
							// coordinate at 0.
							if (mBuilder.length() > 0) {
								mPoi.setLat(Double.parseDouble(mBuilder.toString().trim()));
							}
						}
					} else if (localName.equalsIgnoreCase(LON)) {
						if (mPoi != null) {
							if (mBuilder.length() > 0) {
								mPoi.setLon(Double.parseDouble(mBuilder.toString().trim()));
							}
						}
					} else if (localName.equalsIgnoreCase(POI)) {
						// mPoi is not cleared here; it is replaced only by the next poi start tag.
						mPoiCollection.addPointOfInterest(mPoi);
						mParentElement = "";
					}
				} else if (localName.equalsIgnoreCase(POI_COLLECTION)) {
					mGroup = "";
					mPointsOfInterest.add(mPoiCollection);
				}
			} 
			mBuilder.setLength(0);
		} catch (Exception e) {
			BralatroTools.logError(getClass().getName(), "</" + localName + "> " + e.toString());
			// The buffer is still cleared on failure so this element's text does not carry into
			// the next one.
			mBuilder.setLength(0);
		}
	}
	
	

}
