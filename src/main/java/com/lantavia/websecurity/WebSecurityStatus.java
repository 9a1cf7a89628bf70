/*
 * Holds public integer codes: a generic error value, license states inherited from the shared
 * library, and URL verdicts.
 */
package com.lantavia.websecurity;

import com.bd.android.shared.LicenseStatus;

public final class WebSecurityStatus {

    public final static int E_UNKNOWN = -1000;

    public final static class LICENSE_STATUS extends LicenseStatus.LICENSE_STATUS {
    }

    public final static class URL_STATUS {
        /**
         * WebSecurityTasks treats a cloud answer as clean only when its status list contains this
         * code.
         */
        public final static int URL_CLEAN = 1;
        public final static int URL_UNTRUSTED = 3;
        public final static int URL_MALWARE = 4;
        public final static int URL_PHISHING = 5;
        public final static int URL_FRAUD = 6;
        public final static int URL_SPAM = 7;
        public final static int URL_MINER = 8;
        public final static int URL_PUA = 9;
    }
}
