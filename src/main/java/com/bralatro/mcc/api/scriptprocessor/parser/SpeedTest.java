/*
 * Holds the settings of a combined speed test: separate download, upload and ping phases, each
 * with its own URL, duration and timeout, plus one shared multithreading flag. The string setters
 * turn script attribute values into longs through tryParseLong, which is inherited from BaseTest.
 * getDownloadTest, getUploadTest and getPingTest split the stored settings into standalone test
 * objects. The total duration and total timeout each sum the three phases.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

public class SpeedTest extends BaseTest
{
	private String mDownloadUrl;
	private long mDownloadDuration;
	private long mDownloadTimeout;
	private String mUploadUrl;
	private long mUploadDuration;
	private long mUploadTimeout;
	private long mMaxUploadSize;
	private String mPingUrl;
	private long mPingDuration;
	private long mPingTimeout;

    private boolean mUseMultipleThreads;
	
	/**
	 * Every numeric setting starts at zero. For the maximum upload size, zero means getUploadTest
	 * leaves that setting untouched on the test it builds.
	 */
	public SpeedTest()
	{
		super();
		this.mDownloadDuration = 0;
		this.mDownloadTimeout = 0;
		this.mUploadDuration = 0;
		this.mUploadTimeout = 0;
		this.mMaxUploadSize = 0;
		this.mPingDuration = 0;
		this.mPingTimeout = 0;
        this.mUseMultipleThreads = false;
	}
	
	/**
	 * Copies the URL as stored, not the scheme-prefixed form from getDownloadUrl. The download
	 * duration, timeout and multithreading flag are copied with it.
	 */
	public DownloadTest getDownloadTest()
	{
		DownloadTest downloadTest = new DownloadTest();
		downloadTest.setDuration(this.mDownloadDuration);
		downloadTest.setTimeout(this.mDownloadTimeout);
		downloadTest.setUrl(this.mDownloadUrl);
        downloadTest.setUseMultipleThreads(this.mUseMultipleThreads);
		
		return downloadTest;
	}

    public boolean useMultipleThreads()
    {
        return this.mUseMultipleThreads;
    }
    public void setUseMultipleThreads(boolean mUseMultipleThreads)
    {
        this.mUseMultipleThreads = mUseMultipleThreads;
    }
    /**
     * Accepts 1, true, yes or on in any case, after trimming, so " YES " turns threading on. Null
     * or any other text turns it off.
     */
    public void setUseMultipleThreads(String data) {
        this.mUseMultipleThreads = false;

        if (data != null) {
            String test = data.toLowerCase().trim();

            if (test.equals("1") || test.equals("true") || test.equals("yes") || test.equals("on")) {
                this.mUseMultipleThreads = true;
            }
        }
    }
	
	public String getDownloadUrl()
	{
		if (this.mDownloadUrl != null) {
            if (this.mDownloadUrl.toLowerCase().startsWith("http://") || this.mDownloadUrl.toLowerCase().startsWith("https://")) {
                return this.mDownloadUrl;
            } else {
                return "http://" + this.mDownloadUrl;
            }
        } else {
            return this.mDownloadUrl;
        }
	}
	
	public void setDownloadUrl(String downloadUrl)
	{
		this.mDownloadUrl = downloadUrl;
	}
	
	public long getDownloadDuration()
	{
		return this.mDownloadDuration;
	}
	
	public void setDownloadDuration(long downloadDuration)
	{
		this.mDownloadDuration = downloadDuration;
	}
	
	/**
	 * The string form parses its value with tryParseLong before storing it; the other string
	 * setters below work the same way.
	 */
	public void setDownloadDuration(String downloadDuration)
	{
		this.setDownloadDuration(tryParseLong(downloadDuration));
	}
	
	public long getDownloadTimeout()
	{
		return this.mDownloadTimeout;
	}
	
	public void setDownloadTimeout(long downloadTimeout)
	{
		this.mDownloadTimeout = downloadTimeout;
	}
	
	public void setDownloadTimeout(String downloadTimeout)
	{
		this.setDownloadTimeout(tryParseLong(downloadTimeout));
	}
	
	/**
	 * The maximum upload size is passed on only when it is nonzero, converted to a string. The URL
	 * is the stored one, not the prefixed form from getUploadUrl.
	 */
	public UploadTest getUploadTest()
	{
		UploadTest uploadTest = new UploadTest();
		uploadTest.setDuration(this.mUploadDuration);
		uploadTest.setTimeout(this.mUploadTimeout);
		uploadTest.setUrl(this.mUploadUrl);
        uploadTest.setUseMultipleThreads(this.mUseMultipleThreads);
		if (this.mMaxUploadSize != 0)
		{
			uploadTest.setMaxUploadSize("" + this.mMaxUploadSize);
		}

		return uploadTest;
	}
	
	public String getUploadUrl()
	{
		if (this.mUploadUrl != null) {
            if (this.mUploadUrl.toLowerCase().startsWith("http://") || this.mUploadUrl.toLowerCase().startsWith("https://")) {
                return this.mUploadUrl;
            } else {
                return "http://" + this.mUploadUrl;
            }
        } else {
            return this.mUploadUrl;
        }
	}
	
	public void setUploadUrl(String uploadUrl)
	{
		this.mUploadUrl = uploadUrl;
	}
	
	public long getUploadDuration()
	{
		return this.mUploadDuration;
	}
	
	public void setUploadDuration(long uploadDuration)
	{
		this.mUploadDuration = uploadDuration;
	}
	
	public void setUploadDuration(String uploadDuration)
	{
		this.setUploadDuration(tryParseLong(uploadDuration));
	}
	
	public long getUploadTimeout()
	{
		return this.mUploadTimeout;
	}
	
	public void setUploadTimeout(long uploadTimeout)
	{
		this.mUploadTimeout = uploadTimeout;
	}
	
	public void setUploadTimeout(String uploadTimeout)
	{
		this.setUploadTimeout(tryParseLong(uploadTimeout));
	}
	
	public long getMaxUploadSize()
	{
		return this.mMaxUploadSize;
	}
	
	public void setMaxUploadSize(long maxUploadSize)
	{
		this.mMaxUploadSize = maxUploadSize;
	}

	/**
	 * Unlike the download and upload tests, the ping test is given no multithreading flag.
	 */
	public PingTest getPingTest()
	{
		PingTest pingTest = new PingTest();
		pingTest.setDuration(this.mPingDuration);
		pingTest.setTimeout(this.mPingTimeout);
		pingTest.setUrl(this.mPingUrl);

		return pingTest;
	}
	
	public String getPingUrl()
	{
		if (this.mPingUrl != null) {
            if (this.mPingUrl.toLowerCase().startsWith("http://") || this.mPingUrl.toLowerCase().startsWith("https://")) {
                return this.mPingUrl;
            } else {
                return "http://" + this.mPingUrl;
            }
        } else {
            return this.mPingUrl;
        }
	}
	
	public void setPingUrl(String pingUrl)
	{
		this.mPingUrl = pingUrl;
	}
	
	public long getPingDuration()
	{
		return this.mPingDuration;
	}
	
	public void setPingDuration(long pingDuration)
	{
		this.mPingDuration = pingDuration;
	}
	
	public void setPingDuration(String pingDuration)
	{
		this.setPingDuration(tryParseLong(pingDuration));
	}
	
	public long getPingTimeout()
	{
		return this.mPingTimeout;
	}
	
	public void setPingTimeout(long pingTimeout)
	{
		this.mPingTimeout = pingTimeout;
	}
	
	public void setPingTimeout(String pingTimeout)
	{
		this.setPingTimeout(tryParseLong(pingTimeout));
	}
	
	/**
	 * Sum of the three phase timeouts; for example 30000, 20000 and 5000 give 55000.
	 */
	@Override
	public long getTotalTimeout()
	{
		return this.mDownloadTimeout + this.mUploadTimeout + this.mPingTimeout;
	}
	
	/**
	 * Sum of the three phase durations, added together the same way as the total timeout.
	 */
	@Override
	public long getTotalDuration()
	{
		return this.mDownloadDuration + this.mUploadDuration + this.mPingDuration;
	}
	
	/**
	 * Appends only the stored download URL, unprefixed, to the base description.
	 */
	public String toString()
	{
		return super.toString() + " [download_url=" + this.mDownloadUrl + "]";
	}
}
