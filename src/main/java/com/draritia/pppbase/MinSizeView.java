package com.draritia.pppbase;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

// A page view that saves its minimum size, its page index and its page size in PDF points.
public class MinSizeView extends AppCompatImageView {
  public int minWidth, minHeight, pageIndex, pointWidth, pointHeight;

  public MinSizeView(Context context ) {
    super( context );
  }
  /**
   * Copies every sizing field and reapplies the minimum sizes. The copy shares only the context
   * with the original.
   */
  public MinSizeView(MinSizeView clone) {
    this( clone.getContext() );
    minWidth = clone.minWidth;
    minHeight = clone.minHeight;
    pageIndex = clone.pageIndex;
    setMinimumWidth( minWidth );
    setMinimumHeight( minHeight );
    pointWidth = clone.pointWidth;
    pointHeight = clone.pointHeight;
  }

}
