/*
 * Adds nothing to the support library divider; the constructor passes context and orientation
 * straight through.
 */
package com.obralix.andlocalmusic.utils;

import android.content.Context;

/**
 * The list divider between RecyclerView rows.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
