// Stand-in for the maker's SDK licence status codes (com.bd.android.shared.LicenseStatus).
package com.bd.android.shared;

public class LicenseStatus {
    /**
     * 200 would allow a start; the stand-in only ever gives the refusal below.
     */
    public static class LICENSE_STATUS {
        public static final int NO_VALID_LICENSE = 201;
    }
}
