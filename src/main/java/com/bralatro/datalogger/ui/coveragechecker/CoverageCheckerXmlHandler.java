/*
 * Builds a list of coverage groups from a coverage checker XML document as a SAX parser streams
 * it. startDocument resets the result list and text buffer. characters collects element text.
 * startElement opens a group or an entry. endElement copies the buffered text into the open
 * Coverage, adds each finished Coverage to its group and each finished group to the list, then
 * empties the buffer. Any exception inside one element's handling is logged with that tag, and
 * parsing goes on.
 */
package com.bralatro.datalogger.ui.coveragechecker;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CoverageCheckerXmlHandler extends DefaultHandler {

    private static final String ROOT = "coverage_checker";
    private static final String COVERAGES = "coverages";
    private static final String COVERAGE = "coverage";
    private static final String COVERAGE_NAME = "name";
    private static final String COVERAGE_SUBNAME = "subname";
    private static final String COVERAGE_COLOUR = "colour";
    private static final String COVERAGE_BARS = "bars";
    private static final String COVERAGE_BARS_LABEL = "barslabel";
    private static final String COVERAGE_ICON = "icon";

    /**
     * Holds the finished groups in document order. It is created in startDocument, so it is null
     * until a parse has begun.
     */
    private ArrayList<Coverages> mCoveragesList;

    private String mXmlVersion = "";

    /**
     * Acts as a flag: it holds the tag name while a group element is open and is reset to "" when
     * the group closes. Leaf tags are applied only while both this and mParentElement are set.
     */
    private String mGroup = "";
    private String mParentElement = "";

    /**
     * The group and entry currently being filled. Both are replaced on each new opening tag and
     * are never cleared.
     */
    private Coverages mCoverages = null;
    private Coverage mCoverage = null;

    /**
     * Holds the text seen since the last end tag, because endElement empties it after every
     * closing tag.
     */
    private StringBuilder mBuilder;

    public ArrayList<Coverages> getCoverages() {
        return mCoveragesList;
    }

    public String getParsedXmlVersion() {
        return mXmlVersion;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // SAX may deliver one text node in several chunks, so the text is appended rather than
        // replaced.
        mBuilder.append(ch, start, length);
    }

    public void endDocument() throws SAXException {
        super.endDocument();
    }

    public void startDocument() throws SAXException {
        super.startDocument();
        mCoveragesList = new ArrayList<>();
        mBuilder = new StringBuilder();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        try {
            // Tag names are matched without regard to case, against localName.
            if (localName.equalsIgnoreCase(ROOT)) {
                // getValue returns null when the attribute is absent, so the parsed version can
                // become null.
                mXmlVersion = attributes.getValue("version");
            } else if (localName.equalsIgnoreCase(COVERAGES)) {
                mGroup = localName;
                String title = attributes.getValue("title");
                // A missing title gives null here, which the Coverages constructor turns into "".
                mCoverages = new Coverages(title);
            } else if (localName.equalsIgnoreCase(COVERAGE)) {
                mParentElement = localName;
                mCoverage = new Coverage();
            }
        } catch (Exception e) {
            BralatroTools.logError(getClass().getName(), "<" + localName + "> " + e.toString());
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        try {
            if (mGroup.equalsIgnoreCase(COVERAGES)) {
                if (mParentElement.equalsIgnoreCase(COVERAGE)) {
                    if (localName.equalsIgnoreCase(COVERAGE_NAME)) {
                        if (mCoverage != null) {
                            // trim drops the whitespace and newlines around the value. For
                            // example, "\n  Signal  " is stored as "Signal".
                            mCoverage.setName(mBuilder.toString().trim());
                        }
                    } else if (localName.equalsIgnoreCase(COVERAGE_SUBNAME)) {
                        if (mCoverage != null) {
                            mCoverage.setSubname(mBuilder.toString().trim());
                        }
                    } else if (localName.equalsIgnoreCase(COVERAGE_COLOUR)) {
                        if (mCoverage != null) {
                            // Empty text skips the setter, so the Coverage keeps its default. Text
                            // that is not an integer, such as "red", is swallowed by the empty
                            // catch. " 3 " is trimmed and parsed as 3.
                            if (mBuilder.length() > 0) {
                                try {
                                    mCoverage.setColourScheme(Integer.parseInt(mBuilder.toString().trim()));
                                } catch (Exception e) {

                                }
                            }
                        }
                    } else if (localName.equalsIgnoreCase(COVERAGE_BARS)) {
                        if (mCoverage != null) {
                            if (mBuilder.length() > 0) {
                                try {
                                    mCoverage.setCoverageBars(Integer.parseInt(mBuilder.toString().trim()));
                                } catch (Exception e) {

                                }
                            }
                        }
                    } else if (localName.equalsIgnoreCase(COVERAGE_ICON)) {
                        if (mCoverage != null) {
                            if (mBuilder.length() > 0) {
                                try {
                                    mCoverage.setCoverageIcon(Integer.parseInt(mBuilder.toString().trim()));
                                } catch (Exception e) {

                                }
                            }
                        }
                    } else if (localName.equalsIgnoreCase(COVERAGE_BARS_LABEL)) {
                        if (mCoverage != null) {
                            mCoverage.setCoverageBarsLabel(mBuilder.toString().trim());
                        }
                    } else if (localName.equalsIgnoreCase(COVERAGE)) {
                        // addCoverage ignores null, and the entry's fields are already set because
                        // its child end tags came first.
                        mCoverages.addCoverage(mCoverage);
                        // Clearing the flag stops leaf tags outside an entry from changing the
                        // last finished Coverage.
                        mParentElement = "";
                    }
                } else if (localName.equalsIgnoreCase(COVERAGES)) {
                    mGroup = "";
                    // The group is added only when its closing tag arrives, so a group left
                    // unclosed is not returned.
                    mCoveragesList.add(mCoverages);
                }
            }
            // Runs after every end tag, including ones that are not recognised, so each leaf sees
            // only its own text.
            mBuilder.setLength(0);
        } catch (Exception e) {
            // The tag is logged as a closing tag so the failing element can be told apart from
            // startElement errors.
            BralatroTools.logError(getClass().getName(), "</" + localName + "> " + e.toString());
        }
    }
}
