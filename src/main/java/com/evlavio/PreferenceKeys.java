package com.evlavio;

public class PreferenceKeys {

    /**
     * A private constructor to avoid instantiation
     */
    private PreferenceKeys() {
        super();
    }

    /**
     * Shared preferences key for agency ID
     */
    public static final String AGENCY_ID = "agency_id";

    /**
     * Shared preferences key for agency name
     */
    public static final String AGENCY_NAME = "agency_name";

    /**
     * Shared preferences key for push token
     */
    public static final String PUSH_TOKEN = "push_token";

}
