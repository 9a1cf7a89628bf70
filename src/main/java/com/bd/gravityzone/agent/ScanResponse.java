/*
 * Forwards scanner callbacks to the agent. Progress updates pass through unchanged, and finished
 * results are passed on with the policy id stored on this object.
 */
package com.bd.gravityzone.agent;

import com.lantavia.scanner.IResponseScan;
import com.lantavia.scanner.ResultInfo;

import java.util.ArrayList;

/** Callback for the scanner manager */
public class ScanResponse implements IResponseScan {
    private EnterpriseAgent agent        = null;
    /**
     * Set by the caller before a scan so that finished results are tied to that policy; null
     * otherwise.
     */
    public  String          polid        = null;

    public ScanResponse( EnterpriseAgent agent ) {
        this.agent = agent;
    }


    @Override
    public void ResponseScanInProgress( int actionType, String path, int progress ) {
        agent.onScanProgress( actionType, path, progress );
    }

    @Override
    public void ResponseScanFinished( ArrayList< ResultInfo > results ) {
        // Uses the three-argument onScanResults with true, unlike AgentReceiver's two-argument
        // call with no policy.
        agent.onScanResults( results, polid, true );
    }
}
