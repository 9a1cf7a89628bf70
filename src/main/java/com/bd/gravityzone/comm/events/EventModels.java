/*
 * Inner holder classes that pair scanner results with a policy id, and a web security result with
 * an access flag.
 */
package com.bd.gravityzone.comm.events;

import com.lantavia.scanner.ResultInfo;

import java.util.ArrayList;

public class EventModels {
    public class ScanResults {
        public ArrayList<ResultInfo> scanResults;
        public String                policyId;

    }

    public class WebSecResults {
        public com.lantavia.websecurity.ResultInfo webResult;
        public boolean    webAcessStatus;
    }
}
