package com.draritia.pppbase;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

// A wrapper class that saves minimum sizing and baseline measurement information.
public class MinSizeView extends AppCompatImageView {
  public int minWidth, minHeight, baseline, offsetX, offsetY;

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
    baseline = clone.baseline;
    setMinimumWidth( minWidth );
    setMinimumHeight( minHeight );
    offsetX = clone.offsetX;
    offsetY = clone.offsetY;
  }

}
