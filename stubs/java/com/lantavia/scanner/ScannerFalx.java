// Stand-in for the maker's Falx native antivirus engine (not to be had): the same plain EICAR
// engine as the ScannerV2 stand-in.
package com.lantavia.scanner;

import android.content.Context;

public class ScannerFalx extends ScannerV2 {
    public ScannerFalx(Context context) {
        super(context);
    }
}
