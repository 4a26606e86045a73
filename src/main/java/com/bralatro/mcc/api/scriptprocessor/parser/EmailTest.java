package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * Settings for sending one e-mail to a mail server. Port and size are parsed from the script
 * text; a missing or non-numeric value gives 0.
 */
public class EmailTest extends BaseTest {

    private String mHostName;
    private int mPort;
    private int mEmailSize;
    private String mEmailAddressFrom;
    private String mEmailAddressTo;
    private boolean mIsSecure = false;
    private String mUsername;
    private String mPassword;

    public EmailTest() {
        super();
    }

    public String getHostName() {
        return mHostName;
    }

    public void setHostName(String hostName) {
        this.mHostName = hostName;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(String port) {
        this.mPort = tryParseInt(port);
    }

    public int getEmailSize() {
        return mEmailSize;
    }

    public void setEmailSize(String emailSize) {
        this.mEmailSize = tryParseInt(emailSize);
    }

    public String getEmailAddressFrom() {
        return mEmailAddressFrom;
    }

    public void setEmailAddressFrom(String emailAddressFrom) {
        this.mEmailAddressFrom = emailAddressFrom;
    }

    public String getEmailAddressTo() {
        return mEmailAddressTo;
    }

    public void setEmailAddressTo(String emailAddressTo) {
        this.mEmailAddressTo = emailAddressTo;
    }

    public boolean isSecure() {
        return mIsSecure;
    }

    /**
     * Only 1, true, yes or on, ignoring case and surrounding spaces, turn this on; null or any
     * other text turns it off.
     */
    public void setIsSecure(String isSecure) {
        this.mIsSecure = false;
        if (isSecure != null) {
            String value = isSecure.toLowerCase().trim();
            if (value.equals("1") || value.equals("true") || value.equals("yes") || value.equals("on")) {
                this.mIsSecure = true;
            }
        }
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    @Override
    public String toString() {
        // The password is left out of the description.
        return super.toString() + " [host=" + mHostName + ", port=" + mPort + ", size=" + mEmailSize
                + ", from=" + mEmailAddressFrom + ", to=" + mEmailAddressTo + ", secure=" + mIsSecure + "]";
    }
}
