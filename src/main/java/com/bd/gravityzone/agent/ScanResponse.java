package com.bd.gravityzone.agent;

import com.lantavia.scanner.IResponseScan;
import com.lantavia.scanner.ResultInfo;

import java.util.ArrayList;

/** Callback for the scanner manager */
public class ScanResponse implements IResponseScan {
    private EnterpriseAgent agent        = null;
    public  String          polid        = null;

    public ScanResponse( EnterpriseAgent agent ) {
        this.agent = agent;
    }


    @Override
    public void ResponseScanInProgress( int scanned, String path, int progress ) {
        agent.onScanProgress( scanned, path, progress );
    }

    @Override
    public void ResponseScanFinished( ArrayList< ResultInfo > infected ) {
        agent.onScanResults( infected, polid, true );
    }
}
