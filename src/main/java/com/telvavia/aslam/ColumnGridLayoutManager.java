/*
 * Chooses the grid's column count from the RecyclerView's width when DisplaySettings enables
 * adaptive columns, picking the count whose cell width is nearest the ideal tile width. The count
 * is computed on attach; if the view has no width yet, a one-shot global layout listener
 * recomputes it after layout. The RecyclerView is held only weakly while attached, and
 * setSpanCount keeps a copy of the count that each recompute starts from.
 */
package com.telvavia.aslam;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A Column Grid implementation of LayoutManager. Allows you to specify the number
 * of columns and each child fills each cell.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    
    /**
     * Empty while detached, in which case computeSpanCount returns the count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>( null );
    
    protected int spanCount;
    

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView view;

        public SpanCountListener( RecyclerView view )
        {
            this.view = view;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout()
        {
            // The listener removes itself first so it runs once; below Jelly Bean the older
            // removal method is used, since removeOnGlobalLayoutListener does not exist there.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
            {
                this.view.getViewTreeObserver().removeGlobalOnLayoutListener( this );
            }
            else
            {
                this.view.getViewTreeObserver().removeOnGlobalLayoutListener( this );
            }

            GridLayoutManager glm = ( GridLayoutManager ) ( this.view.getLayoutManager() );
            glm.setSpanCount( computeSpanCount( ColumnGridLayoutManager.this.spanCount ) );
        }
    }
    
    
    public ColumnGridLayoutManager( Context context, int spanCount )
    {
        super( context, spanCount );
    }
    
    /**
     * Tries the current count and up to eight more, keeping the one whose cell width is closest to
     * the ideal and stopping once the gap grows. Example: width 1080, ideal 300, current 2 gives
     * gaps 240, 60, 30, then 84 at five columns, so the loop stops and returns 4. Counts below the
     * current one are never tried.
     */
    protected final int computeSpanCount( int currentSpanCount )
    {
        final int MAX_AHEAD = 9;
        
        int newColumnCount = currentSpanCount;
        
        RecyclerView recyclerView = this.recyclerRef.get();
        if ( recyclerView == null ) {
            return newColumnCount;  // Not attached.
        } else if ( recyclerView.getWidth() == 0 ) {

            // Defer until width is established
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new SpanCountListener( recyclerView ) );

            return newColumnCount;  // Defer.
        }

        Context context = recyclerView.getContext();
        if ( DisplaySettings.isAdaptiveColumns( context ) )
        {
            // Adaptive layout. Compare ideal tile width with child width.

            final int recyclerWidth = recyclerView.getWidth();
            final int idealWidth = DisplaySettings.getTileWidth( context );
            
            int bestColumnCount = currentSpanCount;
            int smallestDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            
            for ( int i = 0; i < MAX_AHEAD; ++i )
            {
                final int childColCount = newColumnCount + i;
                final int childWidth = recyclerWidth / childColCount;
                final int diff = Math.abs( childWidth - idealWidth );
                
                if ( diff < smallestDiff )
                {
                    bestColumnCount = childColCount;
                    smallestDiff = diff;
                }
                else if ( diff > lastDiff )
                {
                    // The difference is growing again; stop now.
                    break;
                }

                lastDiff = diff;
            }
            
            newColumnCount = bestColumnCount;
        }
        else
        {
            // Fixed layout: keep the current column count.
        }
        
        return newColumnCount;
    }

    @Override
    public void onAttachedToWindow( RecyclerView recyclerView )
    {
        super.onAttachedToWindow( recyclerView );

        recyclerRef = new WeakReference<>( recyclerView );
        
        // Recomputed on every attach, starting from the last span count set.
        this.setSpanCount( this.computeSpanCount( this.spanCount ) );
    }

    @Override
    public void onDetachedFromWindow( RecyclerView view, RecyclerView.Recycler recycler )
    {
        super.onDetachedFromWindow( view, recycler );
        
        recyclerRef = new WeakReference<>( null );
    }
    
    @Override
    public void setSpanCount( int spanCount )
    {
        // Keeping the field in sync lets the deferred listener and the next attach start from the
        // count actually in use.
        super.setSpanCount( spanCount );
        this.spanCount = spanCount;
    }
}
