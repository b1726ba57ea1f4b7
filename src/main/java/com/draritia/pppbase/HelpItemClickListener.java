/*
 * Forwards a tapped dialog item to the fragment by looking up its label, by index, in the same
 * array the dialog was built from.
 */
package com.draritia.pppbase;

import android.content.DialogInterface;

class HelpItemClickListener implements DialogInterface.OnClickListener
{
    final ProtocolListFragment fragment;
    final String[] items;

    HelpItemClickListener(ProtocolListFragment fragment, String[] items)
    {
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        fragment.handleHelpItem(items[which]);
    }
}
