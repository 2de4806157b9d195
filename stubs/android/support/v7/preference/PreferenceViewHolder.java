// Stands in for the Android support library's PreferenceViewHolder: finds views in the bound
// preference view.
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    private final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
