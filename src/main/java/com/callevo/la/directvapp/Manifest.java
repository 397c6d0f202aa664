package com.callevo.la.directvapp;

public final class Manifest {

    /**
     * Holds the app-specific permission name required to receive ADM messages.
     */
    public static final class permission {

        /**
         * Permission used to allow the app to receive ADM messages.
         */
        public static final String RECEIVE_ADM_MESSAGE = "com.callevo.la.directvapp.permission.RECEIVE_ADM_MESSAGE";
    }
}
