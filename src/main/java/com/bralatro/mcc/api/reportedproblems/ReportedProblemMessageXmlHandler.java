/*
 * Builds ReportedProblemMessage objects from a SAX stream of <messages><message
 * ...>text</message></messages>. startDocument resets the result list and the text buffer.
 * startElement creates a message from each <message> tag's attributes, and characters collects
 * text. endElement, only while inside <messages>, sets the collected text as the body and appends
 * the message. The largest numeric id seen is kept and reported by getHighestExternalId after
 * parsing.
 */
package com.bralatro.mcc.api.reportedproblems;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReportedProblemMessageXmlHandler extends DefaultHandler {
	
	private static final String MESSAGE = "message";
	private static final String MESSAGES = "messages";
	
    /**
     * Set while inside <messages>; a <message> closed outside that element is not collected.
     */
    private String mGroup = "";
    
    private ArrayList<ReportedProblemMessage> mMessages;
    private ReportedProblemMessage mCurrentMessage;
    
    private StringBuilder mBuilder;
    
    /**
     * Starts at 0 and is not reset by startDocument, so a reused handler keeps the maximum across
     * documents. Zero and negative ids never raise it.
     */
    private long mHighestExternalId = 0;

	public ReportedProblemMessageXmlHandler() {
		super();
	}
	
	public ArrayList<ReportedProblemMessage> getMessages() {
		return mMessages;
	}
	
	public long getHighestExternalId() {
		return mHighestExternalId;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		
        // SAX may deliver one text node in several chunks, so the chunks are appended rather than
        // assigned.
        mBuilder.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		
		mMessages = new ArrayList<ReportedProblemMessage>();
		
        mBuilder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		try {
            if (localName.equalsIgnoreCase(MESSAGES)) {
            	mGroup = MESSAGES;
            } else if (localName.equalsIgnoreCase(MESSAGE)) {
                String messageId = attributes.getValue("id");
                String eventUid = attributes.getValue("eventuid");
                String timestampUtc = attributes.getValue("utcdate");
                String source = attributes.getValue("source");
                String messageType = attributes.getValue("type");
                String messageSubtype = attributes.getValue("subtype");

                // A missing or unparsable utcdate or id falls back to 0; for example,
                // utcdate="abc" gives date 0.
                long timestamp = 0;
                try {
                    if (timestampUtc != null && timestampUtc.length() > 0) {
                    	timestamp = Long.parseLong(timestampUtc);
                    }
                } catch (Exception e) {}

                long id = 0;
                try {
                	if (messageId != null && messageId.length() > 0) {
	                    id = Long.parseLong(messageId);
                	}
                } catch (Exception e) {}

                // Save highest external UID
                if (id > mHighestExternalId) {
                	mHighestExternalId = id;
                }

                mCurrentMessage = new ReportedProblemMessage();
                mCurrentMessage.setMessageId(id);
                mCurrentMessage.setEventUid(eventUid);
                mCurrentMessage.setSender(source);
                mCurrentMessage.setDate(timestamp);
                mCurrentMessage.setType(messageType);
                mCurrentMessage.setSubtype(messageSubtype);
                
                String latitude = attributes.getValue("latitude");
                String longitude = attributes.getValue("longitude");
                String accuracy = attributes.getValue("accuracy");
                
                // Coordinates are set only when latitude, longitude and accuracy are all present
                // and all parse. Accuracy must be an integer, so "12.5" drops the whole location.
                boolean locationAvailable = ((latitude != null) & (longitude != null));
                if (locationAvailable) {
                	if (accuracy != null) {
		                try {
		                	double lat = Double.parseDouble(latitude);
		                	double lon = Double.parseDouble(longitude);
		                	int acc = Integer.parseInt(accuracy);
		                	
		                	mCurrentMessage.setLocation(lat, lon, acc);
		                } catch (Exception e) {}
                	}
                }
            	
            	// Clearing here keeps any text that came before the <message> tag out of its body.
            	mBuilder.setLength(0);
            }
        } catch (Exception e) {
        	// Errors are logged rather than rethrown, so parsing continues with the next element.
        	BralatroTools.logError(this.getClass().getName(), "<" + localName + "> " + e.toString());
        }
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		try {
	        // Example: <message id="42" utcdate="1500">Hi</message> inside <messages> yields id
	        // 42, date 1500 and body "Hi".
	        if (mGroup.equals(MESSAGES)) {
	        	if (localName.equalsIgnoreCase(MESSAGE)) {
	        		if (mCurrentMessage != null) {
                        mCurrentMessage.setMessage(mBuilder.toString());
                		mMessages.add(mCurrentMessage);
	        		}
	        	} else if (localName.equalsIgnoreCase(MESSAGES)) {
	        		mGroup = "";
	        	}
	        }
	        // The buffer is cleared after every closing tag, so a body keeps only the text that
	        // follows its last nested closing tag.
	        mBuilder.setLength(0);
		} catch (Exception e) {
			BralatroTools.logError(this.getClass().getName(), "</" + localName + "> " + e.toString());
		}
	}
}
