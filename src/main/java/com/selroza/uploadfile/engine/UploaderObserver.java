/*
 * Callback type for uploads: each upload's outcome reaches done as a single RetState.
 */
package com.selroza.uploadfile.engine;

/**
 * Result of one upload, called on the upload's pool thread.
 */
public interface UploaderObserver {

    /**
     * Every outcome is one of these values. Callers can switch on getState without parsing the
     * response strings.
     */
    enum State {
        OK,
        PARAMETER_ERROR,
        SERVER_ERROR,
        REQUEST_FAILED,
        BAD_URL,
        IO_ERROR,
    }

    /**
     * The state, and the server's respcode and respmsg where its reply was read.
     */
    class RetState {
        /**
         * The fields are final and set only in the constructor, so a RetState cannot change after
         * it is handed to done on the pool thread.
         */
        private final State mState;
        private final String mRespCode;
        private final String mRespMsg;

        public RetState(State state, String respCode, String respMsg) {
            mState = state;
            mRespCode = respCode;
            mRespMsg = respMsg;
        }

        public State getState() {
            return mState;
        }

        public String getRespCode() {
            return mRespCode;
        }

        public String getRespMsg() {
            return mRespMsg;
        }
    }

    void done(RetState st);
}
