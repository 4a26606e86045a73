package com.bralatro.mcc.api.scriptprocessor.parser;

public class UploadTest extends BaseTest {

    private String mUrl;
    private long mMaxUploadSize = 16777216;  // Default = 16MB.
    private boolean mUseMultipleThreads = false;

    public UploadTest() {
        super();
    }

    /**
     * @return URL to upload to (with http:// prefix if none given)
     */
    public String getUrl() {
        if (mUrl != null) {
            if (mUrl.toLowerCase().startsWith("http://") || mUrl.toLowerCase().startsWith("https://")) {
                return mUrl;
            } else {
                return "http://" + mUrl;
            }
        }
        return null;
    }

    /**
     * @param url URL to upload to
     */
    public void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     * @return the value in bytes of the maximum data to upload.
     */
    public long getMaxUploadSize() {
        return mMaxUploadSize;
    }

    /**
     * @param maxUploadSize the value in bytes of the maximum data to upload
     */
    public void setMaxUploadSize(String maxUploadSize) {
        // Null keeps the current limit. Unparsable text resets it to 16777216 bytes (16 * 1024 *
        // 1024).
        if (maxUploadSize != null) {
            try {
                mMaxUploadSize = Long.parseLong(maxUploadSize);
            } catch (Exception e) {
                mMaxUploadSize = 16777216;
            }
        }
    }

    public boolean useMultipleThreads() {
        return mUseMultipleThreads;
    }

    public void setUseMultipleThreads(boolean useMultipleThreads) {
        mUseMultipleThreads = useMultipleThreads;
    }

    public void setUseMultipleThreads(String useMultipleThreads) {
        // Only "1", "true", "yes" or "on" turn this on, with case and surrounding spaces ignored.
        // Anything else, including null, leaves it off.
        mUseMultipleThreads = false;
        if (useMultipleThreads != null) {
            useMultipleThreads = useMultipleThreads.toLowerCase().trim();
            if (useMultipleThreads.equals("1") || useMultipleThreads.equals("true") || useMultipleThreads.equals("yes") || useMultipleThreads.equals("on")) {
                mUseMultipleThreads = true;
            }
        }
    }
}
