/*
 * Turns a test script into a sorted set of test objects while a SAX parser walks the document.
 * startDocument creates the set. startElement builds one test for each test element from its type
 * attribute and copies that element's attributes into it. endElement adds browser group tests only
 * after their url children have been attached. Scheduling attributes (start and end times,
 * periodicity, probability) are taken from any element that carries them. A running total is
 * summed from the duration or timeout attributes of selected test types. All results live in the
 * handler's fields and are read through the getters once the parse has finished.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

import com.bralatro.mcc.api.tools.BralatroLogger;

import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An exception thrown while handling an element is logged and swallowed, so one bad element does
 * not stop the rest of the document from being read.
 */
public class ScriptProcessorXmlHandler extends DefaultHandler
{
	// XML Schema values
	public static final String ORDER = "order";
	/**
	 * getAttributeValue matches attribute names case-insensitively, so a script may write "Type"
	 * or "URL". The element names test and url are compared the same way.
	 */
	public static final String TEST = "test";
	public static final String LABEL = "label";
	public static final String TYPE = "type";
	public static final String DURATION = "duration";
	public static final String BITRATE = "bitrate";
	public static final String RESOLUTION = "resolution";
	public static final String SERVER = "server";
	public static final String URL = "url";
	public static final String PHONE_NUMBER = "number";
	public static final String TIMEOUT = "timeout";
	public static final String MAX_SIZE = "max_size";
	public static final String MESSAGE = "message";
	public static final String PASSWORD = "password";
	public static final String USERNAME = "username";
	public static final String DIRECTORY = "directory";
	public static final String FILENAME = "filename";
	public static final String REFRESH_LOCATION = "refresh_location";
	public static final String SCHEDULED_TESTS = "scheduled_tests";
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	public static final String START_TIME_LOCAL = "start_time_local";
	public static final String END_TIME_LOCAL = "end_time_local";
	public static final String PERIODICITY = "periodicity";
	public static final String PROBABILITY = "probability";
	public static final String WAIT_UNTIL_TIME = "waituntil_time";
	public static final String WAIT_UNTIL_WEEKDAY = "waituntil_weekday";
	public static final String WAIT_UNTIL_DATE = "waituntil_date";
	/**
	 * The names ending in _dl, _ul and _ping feed the speedtest and dataexperiencetest phase
	 * settings. The download, upload and ping timeouts also feed the running total for the plain
	 * downloadtest, uploadtest and pingtest types.
	 */
	public static final String DOWNLOAD_URL = "url_dl";
	public static final String DOWNLOAD_DURATION = "duration_dl";
	public static final String DOWNLOAD_TIMEOUT = "timeout_dl";
	public static final String DOWNLOAD_MULTITHREAD = "downloadmultithread";
	public static final String UPLOAD_URL = "url_ul";
	public static final String UPLOAD_DURATION = "duration_ul";
	public static final String UPLOAD_TIMEOUT = "timeout_ul";
	public static final String PING_URL = "url_ping";
	public static final String PING_DURATION = "duration_ping";
	public static final String PING_TIMEOUT = "timeout_ping";
	public static final String MULTITHREADED = "multithreaded";
	public static final String DELAY = "delay";
	public static final String ACTIVE_CONNECTION = "active_connection";

	// XML parsing values
	private BaseTest mTest;
	/**
	 * Created fresh in startDocument, so it is null until a parse begins. Its order, and the
	 * dropping of a test that compares equal to one already present, follow BaseTest's comparison,
	 * as TreeSet does.
	 */
	private TreeSet<BaseTest> mTestList;
	/**
	 * Each scheduling value keeps the last non-null value seen in the document. startDocument
	 * resets neither these fields nor the running total, so a reused handler carries them into its
	 * next parse.
	 */
	private String mStartTime;
	private String mEndTime;
	private String mStartTimeLocal;
	private String mEndTimeLocal;
	private String mPeriodicity;
	private String mProbability;
	/**
	 * Running sum of the numeric duration or timeout attributes of the contributing test types. It
	 * starts at zero when the handler is constructed.
	 */
	private Long mTotalDuration = Long.valueOf(0);

	// XML parsing methods
	public ScriptProcessorXmlHandler()
	{
		super();
	}

	/**
	 * Returns the set filled during the last parse, or null if no document has started.
	 */
	public TreeSet<BaseTest> getTestList()
	{
		return mTestList;
	}

	public void endDocument() throws SAXException
	{
		super.endDocument();
	}

	public void startDocument() throws SAXException
	{
		super.startDocument();
		mTestList = new TreeSet<BaseTest>();
	}

	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes attributes) throws SAXException
	{
		super.startElement(namespaceURI, localName, qualifiedName, attributes);

		try
		{
			// Every element is checked, not only the root, so a later element that carries the
			// same attribute overrides an earlier one.
			if (getAttributeValue(attributes, START_TIME) != null)
			{
				mStartTime = getAttributeValue(attributes, START_TIME);
			}
			if (getAttributeValue(attributes, END_TIME) != null)
			{
				mEndTime = getAttributeValue(attributes, END_TIME);
			}
			if (getAttributeValue(attributes, START_TIME_LOCAL) != null)
			{
				mStartTimeLocal = getAttributeValue(attributes, START_TIME_LOCAL);
			}
			if (getAttributeValue(attributes, END_TIME_LOCAL) != null)
			{
				mEndTimeLocal = getAttributeValue(attributes, END_TIME_LOCAL);
			}
			if (getAttributeValue(attributes, PERIODICITY) != null)
			{
				mPeriodicity = getAttributeValue(attributes, PERIODICITY);
			}
			if (getAttributeValue(attributes, PROBABILITY) != null)
			{
				mProbability = getAttributeValue(attributes, PROBABILITY);
			}
		}
		catch (Exception e)
		{
			BralatroLogger.getInstance().log(getClass().getName(),
					"Failed to assign scheduled script values - " + e.getMessage());
		}
		
		try
		{
			// The element name comes from localName and is compared case-insensitively. mTest is
			// cleared first, so an unknown type leaves no test behind and any url children that
			// follow are ignored.
			if (localName.equalsIgnoreCase(TEST))
			{
				mTest = null;
				String type = getAttributeValue(attributes, TYPE);

				// A test element without a type attribute creates nothing and adds nothing to the
				// set.
				if (type != null)
				{
					if (type.equalsIgnoreCase("wait"))
					{
						mTest = new WaitTest();
						((WaitTest) mTest)
								.setRefreshLocation(getAttributeValue(attributes,
										REFRESH_LOCATION));
						// Only the branches that read a duration or timeout add to the running
						// total. A non-numeric value makes parseLong throw, which jumps to the
						// outer catch before the test is added to the set, although mTest still
						// points at it.
						if (getAttributeValue(attributes, DURATION) != null)
						{
							mTotalDuration += Long.parseLong(getAttributeValue(
									attributes, DURATION));
						}
	
					}
					else if (type.equalsIgnoreCase("downloadtest"))
					{
						mTest = new DownloadTest();
						((DownloadTest) mTest).setUrl(getAttributeValue(
								attributes, URL));
						((DownloadTest) mTest)
								.setUseMultipleThreads(getAttributeValue(attributes,
										MULTITHREADED));
						if (getAttributeValue(attributes, DOWNLOAD_TIMEOUT) != null)
						{
							mTotalDuration += Long.parseLong(getAttributeValue(
									attributes, DOWNLOAD_TIMEOUT));
						}
					}
					else if (type.equalsIgnoreCase("uploadtest"))
					{
						mTest = new UploadTest();
						((UploadTest) mTest).setUrl(getAttributeValue(attributes,
								URL));
						((UploadTest) mTest)
								.setMaxUploadSize(getAttributeValue(attributes,
										MAX_SIZE));
						if (getAttributeValue(attributes, UPLOAD_TIMEOUT) != null)
						{
							mTotalDuration += Long.parseLong(getAttributeValue(
									attributes, UPLOAD_TIMEOUT));
						}
					}
					else if (type.equalsIgnoreCase("pingtest"))
					{
						mTest = new PingTest();
						((PingTest) mTest).setUrl(getAttributeValue(attributes,
								URL));
						if (getAttributeValue(attributes, PING_TIMEOUT) != null)
						{
							mTotalDuration += Long.parseLong(getAttributeValue(
									attributes, PING_TIMEOUT));
						}
					}
					else if (type.equalsIgnoreCase("waituntil"))
					{
						mTest = new WaitUntil();
						((WaitUntil) mTest).setTimeOfDay(getAttributeValue(
								attributes, WAIT_UNTIL_TIME));
						((WaitUntil) mTest).setDayOfWeek(getAttributeValue(
								attributes, WAIT_UNTIL_WEEKDAY));
						((WaitUntil) mTest).setDate(getAttributeValue(attributes,
								WAIT_UNTIL_DATE));
					}
					else if (type.equalsIgnoreCase("speedtest"))
					{
						mTest = new SpeedTest();
						((SpeedTest) mTest).setDownloadUrl(getAttributeValue(
								attributes, DOWNLOAD_URL));
						((SpeedTest) mTest).setDownloadDuration(getAttributeValue(
								attributes, DOWNLOAD_DURATION));
						((SpeedTest) mTest).setDownloadTimeout(getAttributeValue(
								attributes, DOWNLOAD_TIMEOUT));
						((SpeedTest) mTest)
								.setUseMultipleThreads(getAttributeValue(attributes,
										DOWNLOAD_MULTITHREAD));
						
						// Example: timeout_dl=30000, timeout_ul=20000 and timeout_ping=5000
						// together add 55000 to the running total for a single speedtest element.
						if (getAttributeValue(attributes, DOWNLOAD_TIMEOUT) != null)
						{
							mTotalDuration += Long.parseLong(getAttributeValue(
									attributes, DOWNLOAD_TIMEOUT));
						}
						
						((SpeedTest) mTest).setUploadUrl(getAttributeValue(
								attributes, UPLOAD_URL));
						((SpeedTest) mTest).setUploadDuration(getAttributeValue(
								attributes, UPLOAD_DURATION));
						((SpeedTest) mTest).setUploadTimeout(getAttributeValue(
								attributes, UPLOAD_TIMEOUT));
						
						if (getAttributeValue(attributes, UPLOAD_TIMEOUT) != null)
						{
							mTotalDuration += Long.parseLong(getAttributeValue(
									attributes, UPLOAD_TIMEOUT));
						}
						
						((SpeedTest) mTest).setPingUrl(getAttributeValue(attributes,
								PING_URL));
						((SpeedTest) mTest).setPingDuration(getAttributeValue(
								attributes, PING_DURATION));
						((SpeedTest) mTest).setPingTimeout(getAttributeValue(
								attributes, PING_TIMEOUT));
						
						if (getAttributeValue(attributes, PING_TIMEOUT) != null)
						{
							mTotalDuration += Long.parseLong(getAttributeValue(
									attributes, PING_TIMEOUT));
						}
					}
					else if (type.equalsIgnoreCase("smstest"))
					{
						mTest = new SmsTest();
						((SmsTest) mTest).setPhoneNumber(getAttributeValue(
								attributes, PHONE_NUMBER));
						((SmsTest) mTest).setMessage(getAttributeValue(attributes,
								MESSAGE));
					}
					else if (type.equalsIgnoreCase("videotest"))
					{
						mTest = new VideoDownloadTest();
						((VideoDownloadTest) mTest).setUrl(getAttributeValue(
								attributes, URL));
						((VideoDownloadTest) mTest).setBitrate(getAttributeValue(
								attributes, BITRATE));
						((VideoDownloadTest) mTest).setResolution(getAttributeValue(
								attributes, RESOLUTION));
						// The video test's contribution comes from the generic timeout attribute
						// rather than from duration.
						if (getAttributeValue(attributes, TIMEOUT) != null)
						{
							mTotalDuration += Long.parseLong(getAttributeValue(
									attributes, TIMEOUT));
						}
					}
					else if (type.equalsIgnoreCase("emailtest"))
					{
						mTest = new EmailTest();
						((EmailTest) mTest).setHostName(getAttributeValue(
								attributes, "host"));
						((EmailTest) mTest).setPort(getAttributeValue(attributes,
								"port"));
						((EmailTest) mTest).setEmailSize(getAttributeValue(
								attributes, "size"));
						((EmailTest) mTest).setEmailAddressFrom(getAttributeValue(
								attributes, "email_from"));
						((EmailTest) mTest).setEmailAddressTo(getAttributeValue(
								attributes, "email_to"));
						((EmailTest) mTest).setIsSecure(getAttributeValue(
								attributes, "secure"));
						// isSecure reflects the value just given to setIsSecure, so the password
						// and username are read only for secure email tests.
						if (((EmailTest) mTest).isSecure())
						{
							((EmailTest) mTest).setPassword(getAttributeValue(
									attributes, PASSWORD));
							((EmailTest) mTest).setUsername(getAttributeValue(
									attributes, USERNAME));
						}
					}
					else if (type.equalsIgnoreCase("wifi_turnoff"))
					{
						mTest = new WifiOffTest();
					}
					else if (type.equalsIgnoreCase("wifi_restore"))
					{
						mTest = new WifiRestoreTest();
					}
					else if (type.equalsIgnoreCase("browsertest"))
					{
						// A group test gets its URLs from child url elements, not from attributes;
						// the url branch below and endElement complete it.
						mTest = new BrowserGroupTest();
					}
					else if (type.equalsIgnoreCase("httptest"))
					{
						mTest = new BrowserTest();
						((BrowserTest) mTest).setUrl(getAttributeValue(attributes,
								URL));
						if (getAttributeValue(attributes, DURATION) != null)
						{
							mTotalDuration += Long.parseLong(getAttributeValue(
									attributes, DURATION));
						}
					}
					else if (type.equalsIgnoreCase("calltest"))
					{
						mTest = new CallTest();
						((CallTest) mTest).setNumber(getAttributeValue(attributes,
								PHONE_NUMBER));
						if (getAttributeValue(attributes, DURATION) != null)
						{
							mTotalDuration += Long.parseLong(getAttributeValue(
									attributes, DURATION));
						}
					}
					else if (type.equalsIgnoreCase("cdcalltest"))
					{
						mTest = new CustomDiallerCallTest();
						((CustomDiallerCallTest) mTest)
								.setNumber(getAttributeValue(attributes, PHONE_NUMBER));
					}
					else if (type.equalsIgnoreCase("dataexperiencetest"))
					{
						mTest = new DataExperienceTest();
						((DataExperienceTest) mTest)
								.setDownloadUrl(getAttributeValue(attributes,
										DOWNLOAD_URL));
						((DataExperienceTest) mTest)
								.setDownloadDurationTime(getAttributeValue(attributes,
										DOWNLOAD_DURATION));
						((DataExperienceTest) mTest)
								.setUploadUrl(getAttributeValue(attributes, UPLOAD_URL));
						((DataExperienceTest) mTest)
								.setUploadDurationTime(getAttributeValue(attributes,
										UPLOAD_DURATION));
						((DataExperienceTest) mTest)
								.setPingUrl(getAttributeValue(attributes, PING_URL));
						((DataExperienceTest) mTest)
								.setPingDurationTime(getAttributeValue(attributes,
										PING_DURATION));
					}
				}

				// The common attributes are applied to every created test type. Each one is set
				// even when it is absent, in which case its setter receives null.
				if (mTest != null)
				{
					mTest.setDuration(getAttributeValue(attributes, DURATION));
					mTest.setLabel(getAttributeValue(attributes, LABEL));
					mTest.setOrder(getAttributeValue(attributes, ORDER));
					mTest.setTimeout(getAttributeValue(attributes, TIMEOUT));

					// Keeps the timeout above the duration: a duration of 60000 with a timeout of
					// 30000 gives a timeout of 70000. Equal values are left as they are.
					if (mTest.getTimeout() < mTest.getDuration())
					{
						mTest.setTimeout(mTest.getDuration() + 10000);
					}

					// A group test is held back until its closing tag, so its url children are
					// attached before it enters the sorted set.
					if (!(mTest instanceof BrowserGroupTest))
					{
						mTestList.add(mTest);
					}
				}
			}
			else if (localName.equalsIgnoreCase(URL))
			{
				// mTest is not cleared on the closing tag, so it stays the target for url elements
				// until the next test element starts.
				if (mTest != null)
				{
					if (mTest instanceof BrowserGroupTest)
					{
						// These lookups use Attributes.getValue with an exact name, unlike
						// getAttributeValue, so here the attribute names must match case exactly.
						String url = attributes.getValue(URL);
						String label = attributes.getValue(LABEL);
						String delay = attributes.getValue(DELAY);
						
						((BrowserGroupTest) mTest).addUrl(delay, label, url);
					}
				}
			}
		}
		catch (Exception e)
		{
			BralatroLogger.e(this.getClass() + "Parsing Error", e.toString());
		}
	}

	public void endElement(String namespaceURI, String localName,
			String qualifiedName) throws SAXException
	{
		super.endElement(namespaceURI, localName, qualifiedName);

		try
		{
			// Only the closing test tag matters here. A browser group test is added now, after its
			// url children; every other created test was already added at its start tag.
			if (localName.equalsIgnoreCase(TEST))
			{
				if (mTest != null)
				{
					if (mTest instanceof BrowserGroupTest)
					{
						mTestList.add(mTest);
					}
				}
			}
		}
		catch (Exception e)
		{
			BralatroLogger.e(this.getClass() + "Parsing Error", e.toString());
		}
	}

	/**
	 * Scans the attributes by qualified name, ignoring case, and returns the value of the first
	 * match. Returns null when no attribute matches or when reading the attributes throws.
	 */
	public String getAttributeValue(Attributes attributes, String attributeName)
	{
		try
		{
			for (int i = 0; i < attributes.getLength(); i++)
			{
				String qName = attributes.getQName(i);

				if (qName != null)
				{
					if (qName.equalsIgnoreCase(attributeName))
					{
						return attributes.getValue(i);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return null;
	}
	
	public String getStartTime()
	{
		return mStartTime;
	}
	
	public String getEndTime()
	{
		return mEndTime;
	}
	
	public String getStartTimeLocal()
	{
		return mStartTimeLocal;
	}
	
	public String getEndTimeLocal()
	{
		return mEndTimeLocal;
	}
	
	public String getPeriodicity()
	{
		return mPeriodicity;
	}
	
	public String getProbability()
	{
		return mProbability;
	}

	/**
	 * Boxed running total; it is never null because it starts at zero.
	 */
	public Long getTotalDuration() 
	{
		return mTotalDuration;
	}
}
