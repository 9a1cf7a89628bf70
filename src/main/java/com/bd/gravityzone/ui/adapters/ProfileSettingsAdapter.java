/*
 * Feeds an expandable list of profile settings. Each GroupValues entry supplies a group row from
 * its parent's title and value, and child rows from its children list. getGroup and getChild
 * return null, so items can't be fetched through the adapter; the row views read profileValues
 * directly. Rows reuse convertView when one is given. Errors yield counts of 0 or null views.
 */
package com.bd.gravityzone.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bd.gravityzone.R;
import com.bd.gravityzone.ui.ProfilesActivityNew;

import java.util.List;

public class ProfileSettingsAdapter extends BaseExpandableListAdapter
{
    private Context myContext;
    private List<ProfilesActivityNew.GroupValues> profileValues;

    public ProfileSettingsAdapter(Context myContext, List<ProfilesActivityNew.GroupValues> profileValues)
    {
        this.myContext = myContext;
        this.profileValues = profileValues;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // For example, group 2 child 3 gives 23; ids stay distinct only while childPosition is
        // below 10.
        return groupPosition * 10 + childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {

        try
        {
            // A null list, a bad index or null children is caught and counts as no children.
            return profileValues.get(groupPosition).children.size();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return null;
    }

    @Override
    public int getGroupCount()
    {
        try
        {
            return profileValues.size();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent)
    {

        try
        {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.profile_details_item, parent, false);
            }

            ProfilesActivityNew.GroupValues groupValues = profileValues.get(groupPosition);
            ImageView expandImage = (ImageView) convertView.findViewById(R.id.expand);
            // The arrow shows only for groups with children; going through getChildrenCount means
            // a lookup error also hides it.
            if (getChildrenCount(groupPosition) > 0)
                expandImage.setVisibility(View.VISIBLE);
            else
                expandImage.setVisibility(View.GONE);
            ((TextView) convertView.findViewById(R.id.name)).setText(profileValues.get(groupPosition).parent.title);
            ((TextView) convertView.findViewById(R.id.value)).setText(profileValues.get(groupPosition).parent.value);

            // A down arrow marks an expanded group, a right arrow a collapsed one.
            if (isExpanded)
                expandImage.setImageResource(R.drawable.down_arrow_grey);
            else
                expandImage.setImageResource(R.drawable.right_arrow_grey);
            return convertView;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Errors are logged and null is returned in place of a row.
            return null;
        }
    }

    @Override
    public boolean hasStableIds()
    {
        // With false, the list does not treat the ids above as stable across data changes.
        return false;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {

        try
        {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.profile_details_subitem, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.subname)).setText(profileValues.get(groupPosition).children.get(childPosition).title);
            ((TextView) convertView.findViewById(R.id.subvalue)).setText(profileValues.get(groupPosition).children.get(childPosition).value);

            return convertView;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Children are selectable, so child clicks reach the list's listeners.
        return true;
    }

}
