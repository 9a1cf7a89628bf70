/*
 * Shows a certificate-error screen for a RestClient.RestCertError passed in the launching Intent
 * under "restObj", and lets the user view the certificates, then allow or deny. onCreate stores
 * the error in restErr, which onDetails and onAllow read later. showingDetails holds the current
 * state of the details toggle. Both choices finish with RESULT_OK and an extra of 1 for allow or 2
 * for deny; allow also calls importAllCerts on the error before finishing.
 */
package com.bd.gravityzone.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bd.gravityzone.R;
import com.bd.gravityzone.comm.RestClient;

public class ValidateCertificateActivity extends Activity
{

    /**
     * Set only when the Intent extra is a RestCertError, so it stays null when the extra is
     * missing or of another type.
     */
    RestClient.RestCertError restErr = null;
    private boolean showingDetails = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Any exception during setup is swallowed, so the screen stays in whatever state it
        // reached.
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.certificate_activity);

            TextView certMsg = (TextView) findViewById(R.id.certMsg);

            Intent i = getIntent();

            Object obj = i.getSerializableExtra("restObj");
            if (obj != null && obj instanceof RestClient.RestCertError)
            {
                restErr = (RestClient.RestCertError) obj;
                // Checked in this order, so an error that is both expired and for the wrong host
                // shows only the expired message; if none match, certMsg keeps its layout text.
                if (restErr.hasExpiredError())
                    certMsg.setText(R.string.expired_msg);
                else if (restErr.hasHostnameError())
                    certMsg.setText(R.string.server_msg);
                else if (restErr.hasNotTrustedError())
                    certMsg.setText(R.string.untrusted_msg);
            }

            ((TextView) findViewById(R.id.certDetails)).setVisibility(View.INVISIBLE);
        }
        catch (Exception e)
        {
        }
    }

    public void onDetails(View view)
    {
        // Each call flips between showing and hiding; hiding also clears the text so it is rebuilt
        // on the next show.
        if (showingDetails)
        {
            showingDetails = false;
            ((TextView) findViewById(R.id.certDetails)).setText("");
            ((TextView) findViewById(R.id.certDetails)).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.details)).setText(R.string.show_details);
        }
        else
        {
            showingDetails = true;

            // "[ ]" is shown when there is no error object or it has no certificates.
            String cert = "[ ]";
            if (restErr != null && restErr.getHttpsCerts() != null)
                cert = restErr.getHttpsCerts().toString();
            ((TextView) findViewById(R.id.certDetails)).setText(cert);
            ((TextView) findViewById(R.id.certDetails)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.details)).setText(R.string.hide_details);
        }
    }

    public void onAllow(View view)
    {
        Intent intent = new Intent();
        intent.putExtra(getString(R.string.result), 1);
        // The result is set before finish so the caller receives the extra.
        setResult(RESULT_OK, intent);

        restErr.importAllCerts();
        finish();
    }

    public void onDeny(View view)
    {
        Intent intent = new Intent();
        intent.putExtra("Result", 2);
        setResult(RESULT_OK, intent);
        finish();
    }

}
