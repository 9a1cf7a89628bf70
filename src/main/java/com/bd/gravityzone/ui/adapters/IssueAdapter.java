/*
 * Renders Issue rows, inflating a fresh issue row on every getView call and choosing the icon and
 * button by issue type. Malware and forbidden-app rows show the installed app's icon from the
 * PackageManager. The button and the row are tagged with the row position, so click handlers can
 * map a click back to an Issue in the list. setIssues replaces the list and refreshes the view.
 * Failures fall back to a count of 0 or an empty View.
 */
package com.bd.gravityzone.ui.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bd.gravityzone.R;
import com.bd.gravityzone.policymodel.Issue;

import java.util.List;

public class IssueAdapter extends ArrayAdapter<Issue>
{
    private final Context context;
    /**
     * getCount and getView read this field, so after setIssues they use the new list, not the one
     * given to super.
     */
    private List<Issue> values;

    /**
     * Fetched once in the constructor and used only to load app icons for malware and
     * forbidden-app rows.
     */
    private PackageManager mgr = null;

    public IssueAdapter(Context context, List<Issue> values)
    {
        super(context, R.layout.issue, values);
        this.context = context;
        this.values = values;

        mgr = context.getPackageManager();
    }

    public void setIssues(List<Issue> values)
    {
        this.values = values;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {

        try
        {
            // A null list throws here and is caught, so the list shows no rows.
            return values.size();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        try
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is ignored, so every call builds a new row.
            View rowView = inflater.inflate(R.layout.issue, parent, false);

            ImageView icon = (ImageView) rowView.findViewById(R.id.icon);

            // Most types get the attention icon. Malware, license-expired and forbidden-app rows,
            // and any type not listed, keep the layout's default icon here; malware and
            // forbidden-app rows may get an app icon below.
            switch (values.get(position).type)
            {
                case Issue.ISSUE_TYPE_MALWARE:
                    break;
                case Issue.ISSUE_TYPE_ROOTED_DENY_ACCESS:
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.newui_attention));
                    break;
                case Issue.ISSUE_TYPE_LICENSE_EXPIRED:
                    break;
                case Issue.ISSUE_TYPE_DEV_ADMIN_DISABLED:
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.newui_attention));
                    break;
                case Issue.ISSUE_TYPE_OLD_PASSWORD:
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.newui_attention));
                    break;
                case Issue.ISSUE_TYPE_OLD_MALWARE:
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.newui_attention));
                    break;
                case Issue.ISSUE_TYPE_USB_DEBUGGING:
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.newui_attention));
                    break;
                case Issue.ISSUE_TYPE_ENCRYPT_DEVICE:
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.newui_attention));
                    break;
                case Issue.ISSUE_TYPE_NOT_ENCRYPTED:
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.newui_attention));
                    break;
                case Issue.ISSUE_TYPE_FORBIDDEN_APP:
                    break;
                case Issue.ISSUE_TYPE_OLD_FORBIDDEN_APP:
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.newui_attention));
                    break;
                case Issue.ISSUE_TYPE_PASSWORD_EXPIRED:
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.newui_attention));
                    break;
                case Issue.ISSUE_TYPE_PASSWORD_NOT_COMPLIANT:
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.newui_attention));
                    break;
            }

            try
            {
                Issue issue = values.get(position);
                // The title is taken as the package name, except for forbidden apps, whose package
                // comes from extraInfo; for example, a forbidden-app issue with extraInfo
                // "org.sample.game" loads that package's icon.
                String packageName = issue.title;
                if (issue.type == Issue.ISSUE_TYPE_FORBIDDEN_APP)
                    packageName = issue.extraInfo;

                if (issue.type == Issue.ISSUE_TYPE_MALWARE || issue.type == Issue.ISSUE_TYPE_FORBIDDEN_APP)
                {
                    // getApplicationIcon throws NameNotFoundException for a package that is not
                    // installed; the catch below keeps the default icon and lets the rest of the
                    // row build.
                    icon.setImageDrawable(mgr.getApplicationIcon(packageName));
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // An empty or null title leaves the layout's text in place.
            if (!TextUtils.isEmpty(values.get(position).title))
            {
                ((TextView) rowView.findViewById(R.id.title)).setText(values.get(position).title);
            }

            // Without a subtitle the details arrow is hidden.
            if (!TextUtils.isEmpty(values.get(position).subtitle))
            {
                ((TextView) rowView.findViewById(R.id.details)).setText(values.get(position).subtitle);
            }
            else
            {
                ((ImageView) rowView.findViewById(R.id.detailsArrow)).setVisibility(View.GONE);
            }

            Button btn = ((Button) rowView.findViewById(R.id.btn));
            // Malware rows get "remove" and license-expired rows lose the button. Old-malware rows
            // keep the layout's label and are only enabled. Every other type, forbidden apps
            // included, gets "resolve".
            switch (values.get(position).type)
            {
                case Issue.ISSUE_TYPE_MALWARE:
                    btn.setText(context.getString(R.string.remove));
                    break;
                case Issue.ISSUE_TYPE_ROOTED_DENY_ACCESS:
                    btn.setText(context.getString(R.string.resolve));
                    break;
                case Issue.ISSUE_TYPE_LICENSE_EXPIRED:
                    btn.setVisibility(View.GONE);
                    break;
                case Issue.ISSUE_TYPE_DEV_ADMIN_DISABLED:
                    btn.setText(context.getString(R.string.resolve));
                    break;
                case Issue.ISSUE_TYPE_OLD_PASSWORD:
                    btn.setText(context.getString(R.string.resolve));
                    break;
                case Issue.ISSUE_TYPE_OLD_MALWARE:
                    btn.setEnabled(true);
                    break;
                case Issue.ISSUE_TYPE_USB_DEBUGGING:
                    btn.setText(context.getString(R.string.resolve));
                    break;
                case Issue.ISSUE_TYPE_ENCRYPT_DEVICE:
                    btn.setText(context.getString(R.string.resolve));
                    break;
                case Issue.ISSUE_TYPE_NOT_ENCRYPTED:
                    btn.setText(context.getString(R.string.resolve));
                    break;
                case Issue.ISSUE_TYPE_PASSWORD_EXPIRED:
                    btn.setText(context.getString(R.string.resolve));
                    break;
                case Issue.ISSUE_TYPE_PASSWORD_NOT_COMPLIANT:
                    btn.setText(context.getString(R.string.resolve));
                    break;
                default:
                    btn.setText(context.getString(R.string.resolve));
                    break;

            }
            // The position is stored as an Integer so click handlers can cast the tag back and
            // index the list.
            btn.setTag(Integer.valueOf(position));
            ((LinearLayout) rowView.findViewById(R.id.row)).setTag(Integer.valueOf(position));

            return rowView;
        }
        catch (Exception e)
        {
            // An empty View stands in for a row that failed to build, so the list still draws.
            return new View(context);
        }
    }
}
