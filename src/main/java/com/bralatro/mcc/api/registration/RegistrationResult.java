/*
 * Holds the registration id and message returned by RegistrationXmlParser, which
 * RegistrationManager moves into its stored details.
 */
package com.bralatro.mcc.api.registration;

public class RegistrationResult {

    private String mRegistrationId = null;
    private String mRegistrationMessage = null;

    public RegistrationResult() {

    }

    public String getRegistrationId() {
        return mRegistrationId;
    }

    public void setRegistrationId(String registrationId) {
        mRegistrationId = registrationId;
    }

    public String getRegistrationMessage() {
        return mRegistrationMessage;
    }

    public void setRegistrationMessage(String registrationMessage) {
        mRegistrationMessage = registrationMessage;
    }

    /**
     * Same rule as the manager's check: null, empty or "0" means not registered, and length() <= 0
     * amounts to an empty check.
     */
    public boolean isRegistered() {
        return !(mRegistrationId == null || mRegistrationId.length() <= 0 || mRegistrationId.equals("0"));
    }

    @Override
    public String toString() {
        return new StringBuffer().append("RegistrationResult: ID:" + mRegistrationId + " message:" + mRegistrationMessage).toString();
    }

}
