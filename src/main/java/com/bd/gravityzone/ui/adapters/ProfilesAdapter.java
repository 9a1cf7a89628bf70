/*
 * Lists Profile names and appends the active suffix to any profile whose name matches the activity
 * service's active profile. The adapter holds the ProfilesActivityNew itself so each getView can
 * read its mService. Rows reuse convertView, and each row is tagged with its position.
 */
package com.bd.gravityzone.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bd.gravityzone.R;
import com.bd.gravityzone.policymodel.Profile;
import com.bd.gravityzone.ui.ProfilesActivityNew;

import java.util.List;

public class ProfilesAdapter extends ArrayAdapter<Profile>
{
    /**
     * Typed as the activity, not a plain Context, so getView can reach mService.
     */
    ProfilesActivityNew context;
    int textViewResourceId;
    List<Profile> arrayList;

    public ProfilesAdapter(ProfilesActivityNew context, int resource, int textViewResourceId, List<Profile> arrayList)
    {
        super(context, resource, textViewResourceId, arrayList);
        this.context = context;
        this.textViewResourceId = textViewResourceId;
        this.arrayList = arrayList;
    }

    @Override
    public int getCount()
    {

        try
        {
            // A null list is caught and shows no rows.
            return arrayList.size();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {

        try
        {

            // An existing row is reused; its label is rewritten below, so nothing stale remains.
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.profile_layout, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.profile_label);

            // The active profile is matched by name only, so every profile with that name gets the
            // active suffix. Without a service or an active profile, no row gets it.
            Profile active = context.mService != null ? context.mService.getActiveProfile() : null;
            if (active != null && active.name.equals(arrayList.get(position).name))
                textView.setText(arrayList.get(position).name + context.getString(R.string._active_));
            else
                textView.setText(arrayList.get(position).name);
            // setHeight takes pixels, so the row height does not scale with screen density.
            textView.setHeight(100);

            // The position is stored as an Integer so click handlers can index arrayList.
            view.setTag(Integer.valueOf(position));

            return view;
        }
        catch (Exception e)
        {
            // Any other exception yields an empty View instead of a crash.
            return new View(context);
        }
    }
}
