/*
 * Lists the protocol sets known to DataManager. Tapping a row runs a terms-of-service dialog, an
 * optional size confirmation, and then an index refresh that makes the chosen set active and
 * rebuilds the list. If DataManager.shared() throws IllegalStateException, onCreate finishes the
 * activity at once. Otherwise it builds the list, lays out edge to edge on API 35+, and ties the
 * requested orientation to the system auto-rotate setting through a ContentObserver removed in
 * onDestroy. Queued messages are resumed for this activity in onCreate and onResume and suspended
 * in onPause.
 */
package com.draritia.pppbase;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.Unit;

import java.util.ArrayList;

public class AddProtocolActivity extends ListActivity implements AdapterView.OnItemClickListener {

    // Follows the rotation setting from onCreate until onDestroy.
    private ContentObserver rotationObserver;

    /**
     * Shows the terms-of-service dialog first. OK either downloads at once or, when the set
     * reports a non-zero size, asks for a second confirmation; Cancel does nothing.
     */
    private void confirmAndDownload( final SetMetaManager metaManager ) {
        // Shared by both confirmation paths so the download steps exist once. It refreshes the
        // index and, only on success, activates and saves the returned set.
        Runnable downloadIt = () -> {
            DownloadManager downloadManager = DownloadManager.getSharedInstance();
            downloadManager.refreshIndex( metaManager, true, (success, setManager) -> {
                if (success) {
                    // The UI work is posted to the main thread through the tab activity, since
                    // setListAdapter and the password prompt are UI calls.
                    DataManager.requireTabActivity().runOnUiThread(() -> {

                        Util.logCallerTrace();

                        DataManager dataManager = DataManager.shared();
                        // The chosen set is made active, then saveState stores the state.
                        dataManager.setActiveSet( setManager, false );
                        dataManager.saveState();

                        // Refresh the list with the newly selected protocol set.
                        setListAdapter( new IndexListAdapter(
                            this,
                            R.layout.list_item,
                            new ArrayList<SetMetaManager>( dataManager.getSetMetaManagers().values() ),
                            dataManager.getSortedRegions(),
                            IndexListAdapter.IndexListFlags.SHOW_NOT_DOWNLOADED ) );

                        // The password prompt appears only for a non-null set for which
                        // UserAccount.requiresAck returns false.
                        if ( setManager != null && ! UserAccount.requiresAck( setManager ) ) {
                            Util.promptPassword( R.string.auth_prompt_password );
                        }

                    });
                }
                // The callback is a Kotlin function type, so it must return Unit; a failed refresh
                // reaches here without any UI change.
                return Unit.INSTANCE;
            }, this );
        };

        Util.showTermsOfServiceDialog( (dialog, id) -> {
            // OK button
            final int size = metaManager.getManager() != null ? metaManager.getManager().getDocumentSet().getCumulativeFileSize() : 0;
            if ( size == 0 ) {
                downloadIt.run();
                return;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder( this );
            // The size is shown divided by 1024 twice, so 5,242,880 appears as 5.0.
            builder.setMessage( Util.getFormattedString( R.string.setsize_prompt, size / 1024.0 / 1024.0 ) )
                    .setTitle( R.string.install_title )
                    .setCancelable( true )
                    .setPositiveButton( R.string.install_confirm, (dialogInterface, i) -> {
                        downloadIt.run();
                        // The dialog is dismissed only after the download has been started.
                        dialogInterface.dismiss();
                    })
                    .setNegativeButton( R.string.install_cancel, (dialogInterface, i) -> dialogInterface.dismiss() );
            builder.create().show();
        }, (dialog,id) -> {
            // Cancel button: nothing to do
        }, this );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Check for SDK version 35+ and enter edge-to-edge
        if (Build.VERSION.SDK_INT >= 35) {
            // Lets content draw behind the transparent status and navigation bars; the light
            // appearance flags request dark bar icons. The inset listener below pads the list to
            // make room.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
            getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(true);
        }

        // close the activity if the DataManager is not available
        DataManager dataManager;
        try {
            dataManager = DataManager.shared();
        }
        catch ( IllegalStateException e ) {
            // Returning here skips everything below, including the rotation observer registration.
            this.finish();
            return;
        }

        // resume the message queue for this activity
        Util.resumeQueuedMessages(this);

        setContentView( R.layout.index_layout );

        ListView listView = this.getListView();
        listView.setTextFilterEnabled(false);
        listView.setOnItemClickListener(this);

        if ( Util.isDebugBuild() ) {
            // The list's context menu is registered only in debug builds.
            registerForContextMenu( listView );
        }

        // The sets are copied into a new ArrayList, so later changes to the map do not alter the
        // adapter's list.
        setListAdapter( new IndexListAdapter(
            this,
            R.layout.list_item,
            new ArrayList<SetMetaManager>( dataManager.getSetMetaManagers().values() ),
            dataManager.getSortedRegions(),
            IndexListAdapter.IndexListFlags.SHOW_NOT_DOWNLOADED ) );

        if (Build.VERSION.SDK_INT >= 35) {
            View root = getWindow().getDecorView();
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                ListView list = getListView();
                if (list != null) {
                    // The list's own padding is saved once in a view tag, so repeated inset passes
                    // start from it instead of stacking. Top and bottom are then replaced by the
                    // bar insets, and left and right keep their saved values. Saved padding
                    // 8,8,8,8 with a 63 status bar and a 48 navigation bar becomes 8,63,8,48.
                    if (list.getTag(R.id.inset_padding_orig) == null) {
                        list.setTag(R.id.inset_padding_orig, new int[]{
                                list.getPaddingLeft(),
                                list.getPaddingTop(),
                                list.getPaddingRight(),
                                list.getPaddingBottom()
                        });
                    }
                    int[] orig = (int[]) list.getTag(R.id.inset_padding_orig);
                    list.setPadding(orig[0], insets.top, orig[2], insets.bottom);
                    // Turning off clipping to padding lets items scroll into the padded area under
                    // the bars.
                    list.setClipToPadding(false);
                }
                // Consuming the insets stops them from reaching child views.
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // Follow the system auto-rotate setting: full sensor rotation when it is enabled,
        // otherwise no sensor rotation.
        if ( Settings.System.getInt( this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0 ) == 1 ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR );
        }
        else {
            // Also taken when the setting is missing, because getInt then returns the default 0.
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_NOSENSOR );
        }

        // register to catch changes to the user's rotation setting and take notice
        this.getContentResolver().registerContentObserver(
            Settings.System.getUriFor( Settings.System.ACCELEROMETER_ROTATION ),
            true,
            this.rotationObserver = new ContentObserver( new Handler() ) {
                @Override
                public void onChange( boolean selfChange )
                {
                    // Repeats the onCreate rule whenever the setting changes. The Handler was
                    // created on the main thread in onCreate, so onChange runs there too.
                    if ( Settings.System.getInt( getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0 ) == 1 ) {
                        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR );
                    } else {
                        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_NOSENSOR );
                    }
                }
            }
        );
    }

	@Override
    public void onItemClick( AdapterView parent, View view, int position, long id ) {
	    IndexListAdapter listAdapter = (IndexListAdapter) this.getListAdapter();
		// The tapped row's SetMetaManager starts the confirm-and-download flow.
		this.confirmAndDownload( listAdapter.getItem( position ) );
	}

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the observer does not outlive the activity.
        this.getContentResolver().unregisterContentObserver( this.rotationObserver );
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Util.logCallerTrace();
        // The queue is suspended after super.onPause by passing null; onResume hands this activity
        // back.
        super.onPause();

        // and finally, suspend the queue
        Util.resumeQueuedMessages(null);
    }

    @Override
    public void onResume() {
        Util.logCallerTrace();
        super.onResume();
        // and finally, resume the queue
        Util.resumeQueuedMessages(this);
    }
}
