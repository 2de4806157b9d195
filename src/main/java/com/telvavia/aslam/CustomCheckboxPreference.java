/*
 * A checkbox preference whose title can wrap instead of staying on one line; the constructors only
 * pass their arguments to CheckBoxPreference.
 */
package com.telvavia.aslam;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
    }

    public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }

    public CustomCheckboxPreference( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public CustomCheckboxPreference( Context context )
    {
        super( context );
    }

    // Lets the title wrap onto more than one line.
    @Override
    public final void onBindViewHolder( PreferenceViewHolder holder )
    {
        super.onBindViewHolder( holder );

        // The title view is looked up by the standard android.R.id.title id and left alone if the
        // bound layout has none.
        TextView titleView = ( TextView ) holder.findViewById( android.R.id.title );
        if ( titleView != null )
        {
            titleView.setSingleLine( false );
        }
    }
}
