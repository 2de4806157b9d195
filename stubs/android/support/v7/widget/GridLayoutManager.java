// Stands in for the Android support library's GridLayoutManager: the framework's own copy in
// com.android.internal.widget does the work. The attach and detach callbacks come in the support
// types and are bridged to the internal ones; each calls the internal super explicitly, so the two
// never recurse.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends com.android.internal.widget.GridLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(com.android.internal.widget.RecyclerView view) {
        if (view instanceof RecyclerView) {
            onAttachedToWindow((RecyclerView) view);
        } else {
            super.onAttachedToWindow(view);
        }
    }

    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow((com.android.internal.widget.RecyclerView) view);
    }

    @Override
    public void onDetachedFromWindow(com.android.internal.widget.RecyclerView view, RecyclerView.Recycler recycler) {
        if (view instanceof RecyclerView) {
            onDetachedFromWindow((RecyclerView) view, recycler);
        } else {
            super.onDetachedFromWindow(view, recycler);
        }
    }

    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow((com.android.internal.widget.RecyclerView) view, recycler);
    }
}
