// Host stand-in (Robolectric only) for a phone's SAX parser factory: the JDK's, with namespace
// processing on, as a phone's parser has it, so that handlers which match on localName see element
// names. Named by the javax.xml.parsers.SAXParserFactory system property in the test and start
// configuration.
package host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXException;

public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
    private final SAXParserFactory mDelegate = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSAXParserFactory() {
        mDelegate.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return mDelegate.newSAXParser();
    }

    @Override
    public void setNamespaceAware(boolean awareness) {
        // stays on, as on the phone
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        mDelegate.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return mDelegate.getFeature(name);
    }
}
