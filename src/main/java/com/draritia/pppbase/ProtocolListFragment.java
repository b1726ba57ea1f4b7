/*
 * Lists the protocol sets known to the data manager, lets the user pick one as the active set, and
 * drives downloading, updating and deleting them through the shared download manager. The button
 * handlers disable the add and update buttons and refresh the index when needed. Completion
 * callbacks, resetButtonsAndPrompts or onResume enable the buttons again. Pending updates sit in
 * one list that showNextUpdatePrompt drains one entry at a time, re-entered from download
 * callbacks and dialog buttons. The help and email menus build arrays of labels that
 * handleHelpItem matches as exact strings, so menu labels and switch cases must stay identical.
 * Much of the behaviour branches on whether the app has a target id.
 */
package com.draritia.pppbase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.ListFragment;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class ProtocolListFragment extends ListFragment implements Controller
{
    /**
     * Stored by setTabTag for the Controller contract; nothing in this class reads it.
     */
    private String                    tabTag;
    /**
     * Managers with changed content still to be offered for update. Null means no update pass is
     * running; while it is non-null, resetButtonsAndPrompts and download callbacks resume
     * prompting.
     */
    private ArrayList<SetMetaManager> pendingUpdates;
    /**
     * Both buttons are assigned in onCreateView, so methods that touch them assume the view
     * exists; refreshButtons is the one that checks for null first.
     */
    private ImageButton               addProtocolButton;
    private ImageButton               updateButton;
    /**
     * Hosts the account panel, which is hidden in untargeted apps unless the debug mode is Debug.
     */
    private FragmentContainerView     accountFragmentContainer;

    /**
     * The enabled check makes a second tap do nothing while a request is in flight.
     * promptAddProtocolIfNoneActive and showSetTargets also come through here, so they are ignored
     * too while the button is disabled.
     */
    private void onAddProtocolClick()
    {
        if(!addProtocolButton.isEnabled()) return;
        Util.clearProgress();
        addProtocolButton.setEnabled(false);
        // A targeted app holds only its one protocol, so while a set is active it shows an error
        // and enables the button again instead of downloading.
        if(Util.hasTargetId())
        {
            if(DataManager.getActiveSet() != null)
            {
                Util.showError(Util.getFormattedString(R.string.err_app_is_targeted));
                addProtocolButton.setEnabled(true);
                return;
            }
            downloadTargetProtocol();
        }
        else
        {
            // Both buttons stay disabled until a failed refresh resets them or onResume enables
            // them again after the add activity.
            updateButton.setEnabled(false);
            DownloadManager dm = DownloadManager.getSharedInstance();

            // The add activity opens only against a fresh index; when the index is stale it opens
            // from the refresh callback, and a failed refresh resets the buttons instead.
            if(dm.isIndexStale())
                dm.refreshIndex(null, true, (success, manager) -> {
                    if(success) openAddProtocolActivity();
                    else        resetButtonsAndPrompts();

                    // The callback is a Kotlin function type, so it must return Unit.INSTANCE.
                    return Unit.INSTANCE;
                }, null);
            else openAddProtocolActivity();
        }
    }

    /**
     * Refreshes the index even when it is not stale so newly changed sets are found; on success
     * collectPendingUpdates enables the buttons and starts prompting.
     */
    private void onUpdateClick()
    {
        if(!updateButton.isEnabled()) return;
        addProtocolButton.setEnabled(false);
        updateButton.setEnabled(false);

        DownloadManager.getSharedInstance().refreshIndex(null, true, (success, manager) -> {
            if(success) collectPendingUpdates();
            else        resetButtonsAndPrompts();
            return Unit.INSTANCE;
        }, null);
    }

    private void openAddProtocolActivity()
    {
        startActivity(new Intent(Util.getAppContext(), AddProtocolActivity.class));
    }

    /**
     * Takes the first matching case in order: no active set, a set that requires support, a set
     * already changed (its manager's delete dialog), a stale index, and otherwise a yes/no report
     * dialog.
     */
    private void showReportOutdatedDialog()
    {
        SetMetaManager manager = null;
        if(DataManager.getActiveSet() != null)
            manager = DataManager.getActiveSet().getSetMetaManager();

        if(manager == null)
            Util.queueMessageWithResId(R.string.msg_no_active_protocol, R.string.msg_cannot_report_outdated, null, false, false, false, false);
        else if(manager.getSetMeta().requiresSupport())
            manager.showSupportDialog(true, "SettingsFragment.ReportOutdatedProtocol");
        else if(manager.getChanged())
            manager.showDeleteDialog(true);
        else if(DownloadManager.getSharedInstance().isIndexStale())
            Util.queueMessageWithResId(R.string.msg_no_active_protocol, R.string.err_index_list_stale, null, false, false, false, false);
        else
        {
            // Copied into a final local because manager is assigned twice and so cannot be
            // captured by the anonymous listener.
            final SetMetaManager reportedManager = manager;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Do you believe that the protocol for " + manager.getDisplayName() + " is out of date?")
                    .setTitle("Report Outdated Protocol")
                    .setCancelable(true)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Util.sendEmail(
                                    "support@vendor.example",
                                    "Update Request: " + reportedManager.getDisplayName(),
                                    "Please be as detailed as possible about what needs to be updated. Please include:\n"
                                    + "*If this is a new update, when does it take effect?\n"
                                    + "*If there's been a general update, which protocols have changed?\n"
                                    + "*If a protocol is missing, which one?\n"
                                    + "*If a protocol is wrong or out of date, which one and what is wrong?"
                                    + "\n\nFinally, please check your email for follow-up questions and responses. "
                                    + "All received reports are answered promptly!", false, null);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // In an untargeted app, answering No queues a message that no error
                            // was found; a targeted app just closes the dialog.
                            if(!Util.hasTargetId())
                                Util.queueMessageWithResId(R.string.msg_no_active_protocol, R.string.msg_no_error_protocol_current, null, false, false, false, false);
                            dialog.dismiss();
                        }
                    });

            builder.create().show();
        }
    }

    /**
     * Builds a new adapter from a snapshot of the managers on each call, then swaps it in on the
     * UI thread and checks the row of the active set.
     */
    public void refreshSetList()
    {
        DataManager dm = DataManager.shared();
        final IndexListAdapter adapter = new IndexListAdapter(
                Util.getAppContext(),
                R.layout.index_list_row,
                new ArrayList<>(dm.getSetMetaManagers().values()),
                dm.getSortedRegions(),
                IndexListAdapter.IndexListFlags.SHOW_DOWNLOADED);

        try
        {
            Runnable setAdapter = () -> {
                setListAdapter(adapter);
                // Stays -1 when no set is active.
                int current = -1;
                if(DataManager.getActiveSet() != null)
                    current = adapter.positionOf(DataManager.getActiveSet().getSetMetaManager());

                setSelection(current);
                getListView().setItemChecked(current, true);
            };

            // requireActivity throws once the fragment is detached; the catch logs that rather
            // than letting the call fail.
            requireActivity().runOnUiThread(setAdapter);
        }
        catch(Exception e) { Util.logError(e.getMessage()); }
    }

    /**
     * Runs after a successful index refresh. It enables both buttons, gathers each manager whose
     * getChanged is true, and either queues a no-updates message or starts prompting with the
     * first one.
     */
    private void collectPendingUpdates()
    {
        addProtocolButton.setEnabled(true);
        updateButton.setEnabled(true);

        pendingUpdates = new ArrayList<>();
        for(SetMetaManager manager : DataManager.shared().getSetMetaManagers().values())
            if(manager.getChanged()) pendingUpdates.add(manager);

        // An empty list goes back to null so resetButtonsAndPrompts and the download callbacks do
        // not resume a finished pass; the no-updates text differs for app review.
        if(pendingUpdates.size() == 0) {
            pendingUpdates = null;
            if(UserAccount.isAppReview()) Util.queueMessageWithResId(R.string.msg_no_updates, R.string.msg_no_updates_review, null, false, false, false, false);
            else                          Util.queueMessageWithResId(R.string.msg_no_updates, R.string.msg_no_updates_omega, null, false, false, false, false);
        }

        if(pendingUpdates != null) showNextUpdatePrompt(null);
    }

    /**
     * Dispatches on the exact label text from the help or email dialogs; a label matching no case
     * falls through the switch and does nothing.
     */
    final void handleHelpItem(String item)
    {
        String app = Util.getAppName();
        DataManager dm = DataManager.shared();

        switch(item)
        {
            case "Share This App":
                Util.sendEmail(null, app + " app",
                        "I've been using this app, '" + app + "' to view EMS protocols on my mobile device. Visit https://www.vendor.example for more info!",
                        false, null);
                break;
            case "Ask a Question":
                Util.sendEmail("support@vendor.example", "A question regarding " + app,
                        "I have a question regarding " + app + ":\n\n\n", true, null);
                break;
            case "Report a Bug":
                Util.sendEmail("support@vendor.example", app + " bug report",
                        "Please describe the bug (including what happened and what you were doing when it happened) in detail below:\n\n\n", true, null);
                break;
            case "Report Outdated Protocol":
                showReportOutdatedDialog();
                break;
            case "Email Support with Logs":
                DebugReporter.sendDebugEmail(requireContext(), true, "Support Request with Logs", "Please describe the issue you are experiencing below:");
                break;
            case "Read App Messages":
                dm.resetIgnoredMessages();
                if(!dm.showAppMessages())
                    Toast.makeText(DataManager.requireTabActivity(), R.string.msg_no_app_messages, Toast.LENGTH_LONG).show();
                break;
            case "Visit Website":
                Util.openUrl("https://www.vendor.example");
                break;
            case "Terms of Service (Website)":
                Util.openUrl(Util.getTermsUrl());
                break;
            case "Copyright Notices (Website)":
                Util.openUrl(Util.getCopyrightUrl());
                break;
            case "Downloading Updates":
                Util.showToast("Tap the Update button to download protocol updates. If it doesn't find an update for your protocol and you believe this to be an error then tap the Email button and choose \"Report Outdated Protocol\".", Toast.LENGTH_LONG);
                break;
            case "Requesting Protocols":
                Util.showToast("To request a protocol please visit https://www.vendor.example", Toast.LENGTH_LONG);
                break;
            case "Deleting Protocols":
                Util.showToast("To delete a protocol press down on it for the context menu.", Toast.LENGTH_LONG);
                break;
            case "Acknowledge Receipt":
                // Clears the active set's name and saves state before asking for acknowledgment
                // again.
                DataManager.getActiveSet().setName(null);
                DataManager.shared().saveState();
                UserAccount.promptForAcknowledgment(DataManager.getActiveSet(), null);
                break;
            case "Can't Find My Protocols":
                Util.showPlayStoreDialog(R.string.msg_missing_protocols,
                        "If your protocols are listed on https://www.vendor.example but are missing here then they are not sponsored in PPP Agency. They can be found in Paramedic Protocol Provider.",
                        "https://play.google.com/store/apps/details?id=com.example.paramedicprotocolprovider");
                break;
            case "DEBUG: Force update":
                // Downloads the active set's manager through downloadProtocol whether or not its
                // content changed; with no active set it does nothing.
                SetManager ssm = DataManager.getActiveSet();
                if(ssm != null)
                    downloadProtocol(ssm.getSetMetaManager());
                break;
            case "Delete Protocol":
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Delete protocol contents?")
                        .setTitle("Delete Protocol")
                        .setCancelable(true)
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The active set is read when Confirm is tapped, not when the
                                // dialog opened, so a set cleared in between is skipped.
                                SetManager sm = DataManager.getActiveSet();
                                if(sm != null) {
                                    SetMetaManager sm_man = sm.getSetMetaManager();
                                    Util.logDebug("[USER-DELETE] User confirmed debug delete for active SetMeta " + sm_man.getId() + " (" + sm_man.getDisplayName() + ")");
                                    sm.getSetMetaManager().deleteDownloadedData();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); }
                        });
                builder.create().show();
                break;
            case "BETA: Set DebugMode to Beta":
                // The three debug-mode items persist through Util.setDebugMode; the help menu
                // reads the mode again on its next opening, so entries change from then on.
                Util.setDebugMode(Util.debugModeBeta());
                Util.showToast("DebugMode set to Beta.", Toast.LENGTH_SHORT);
                break;
            case "DEBUG: Set DebugMode to Debug":
                Util.setDebugMode(Util.debugModeDebug());
                Util.showToast("DebugMode set to Debug.", Toast.LENGTH_SHORT);
                break;
            case "BETA: Set DebugMode to None":
                Util.setDebugMode(Util.debugModeNone());
                Util.showToast("DebugMode set to None.", Toast.LENGTH_SHORT);
                break;
            case "DEBUG: Use Live Server":
                // Each server case stores both the API and portal base URLs and persists them with
                // saveState. The localhost pair uses the Android emulator's alias for the host
                // machine.
                dm.useServer  = "https://api.vendor.example/";
                dm.usePortal  = "https://portal.vendor.example/";
                dm.saveState();
                break;
            case "DEBUG: Use Demo Server":
                dm.useServer  = "https://api.demo.vendor.example/";
                dm.usePortal  = "https://portal.demo.vendor.example/";
                dm.saveState();
                break;
            case "DEBUG: Use Dev Server":
                dm.useServer  = "https://api.dev.vendor.example/";
                dm.usePortal  = "https://portal.dev.vendor.example/";
                dm.saveState();
                break;
            case "DEBUG: Use Next Server":
                dm.useServer  = "https://api.next.vendor.example/";
                dm.usePortal  = "https://portal.next.vendor.example/";
                dm.saveState();
                break;
            case "DEBUG: Use Localhost Server":
                dm.useServer  = "http://10.0.2.2:8000/";
                dm.usePortal  = "http://10.0.2.2:3000/";
                dm.saveState();
                break;
        }
    }

    /**
     * Inflates the targeted or untargeted layout and wires the buttons. The email and help menus
     * are rebuilt on each tap, so their entries reflect the state at that moment.
     */
    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;
        if(Util.hasTargetId()) view = inflater.inflate(R.layout.f_2_settings_targeted, container, false);
        else                     view = inflater.inflate(R.layout.f_2_settings, container, false);

        addProtocolButton = view.findViewById(R.id.add_protocol_button);
        addProtocolButton.setOnClickListener(v -> onAddProtocolClick());

        updateButton = view.findViewById(R.id.update_button);
        updateButton.setOnClickListener(v -> onUpdateClick());

        accountFragmentContainer = view.findViewById(R.id.account_fragment_container);
        if(!Util.hasTargetId() && Util.getDebugMode() != Util.debugModeDebug()) accountFragmentContainer.setVisibility(View.GONE);

        // Applies only on Android 15 and later: it pads the title bar and the account footer so
        // system bars do not cover them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            final TextView titleBar = view.findViewById(R.id.metaBar);
            final FragmentContainerView footer = view.findViewById(R.id.account_fragment_container);

            // The padding first seen is kept in a tag and only ever grown by the insets
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
                // Despite its name this holds all system bars, so its bottom includes the
                // navigation bar.
                Insets statusBarInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets navBarInset = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                if(titleBar != null)
                {
                    if(titleBar.getTag(R.id.inset_padding) == null)
                    {
                        titleBar.setTag(R.id.inset_padding, new int[] {
                            titleBar.getPaddingLeft(),
                            titleBar.getPaddingTop(),
                            titleBar.getPaddingRight(),
                            titleBar.getPaddingBottom()
                        });
                    }
                    // Padding comes from the saved original, not the current padding, so repeated
                    // inset passes do not add up. For example, an original bottom of 8 with a bar
                    // inset of 24 gives 24, and a later inset of 0 restores 8.
                    int[] original = (int[])titleBar.getTag(R.id.inset_padding);
                    titleBar.setPadding(
                        original[0],
                        original[1],
                        original[2],
                        Math.max(original[3], statusBarInset.bottom)
                    );
                }

                if(footer != null)
                {
                    if(footer.getTag(R.id.inset_padding) == null)
                    {
                        footer.setTag(R.id.inset_padding, new int[] {
                            footer.getPaddingLeft(),
                            footer.getPaddingTop(),
                            footer.getPaddingRight(),
                            footer.getPaddingBottom()
                        });
                    }
                    int[] original = (int[])footer.getTag(R.id.inset_padding);
                    // Uses the larger right inset of the two. For example, 0 and 48 give 48, so a
                    // footer with an original right padding of 16 gets 48.
                    int rightInset = Math.max(statusBarInset.right, navBarInset.right);
                    footer.setPadding(
                        original[0],
                        original[1],
                        Math.max(original[2], rightInset),
                        original[3]
                    );
                }

                // Returned unconsumed so child views still receive the insets.
                return windowInsets;
            });
        }

        ImageButton emailButton = view.findViewById(R.id.settings_email_button);
        emailButton.setOnClickListener((v) -> {
            ArrayList<String> commands = new ArrayList<>();
            // Report Outdated Protocol is always offered in untargeted apps, and in targeted apps
            // only while a set is active.
            if(!Util.hasTargetId() || DataManager.getActiveSet() != null) commands.add("Report Outdated Protocol");
            commands.add("Share This App");
            commands.add("Ask a Question");
            commands.add("Report a Bug");
            commands.add("Email Support with Logs");

            String[] commandList = new String[commands.size()];
            commands.toArray(commandList);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Send Email...");
            // The lambda indexes the same array the dialog shows, so which maps straight to a
            // label.
            builder.setItems(commandList, (d, which) -> handleHelpItem(commandList[which]));
            builder.create().show();
        });


        ImageButton helpButton = view.findViewById(R.id.settings_help_button);
        helpButton.setOnClickListener((v) -> {
            ArrayList<String> commands = new ArrayList<>();
            commands.add("Read App Messages");
            commands.add("Visit Website");
            commands.add("Terms of Service (Website)");
            commands.add("Copyright Notices (Website)");
            commands.add("Downloading Updates");
            // Only agency apps get the missing-protocols entry.
            if(Util.isAgencyApp())
                commands.add("Can't Find My Protocols");

            SetManager sm = DataManager.getActiveSet();
            // Untargeted apps get hints on requesting and deleting protocols. Targeted apps get a
            // direct delete and, only when the active set requires it, an acknowledgment entry.
            if(!Util.hasTargetId())
            {
                commands.add("Requesting Protocols");
                commands.add("Deleting Protocols");
            }
            else
            {
                if(sm != null) commands.add("Delete Protocol");
                if(sm != null && UserAccount.requiresAck(sm))
                    commands.add(Util.getFormattedString(R.string.hint_acknowledge_receipt));
            }

            // Debug mode shows every debug and beta entry; Beta mode shows only the two beta
            // switches; any other mode shows neither.
            if(Util.getDebugMode() == Util.debugModeDebug())
            {
                commands.add("DEBUG: Force update");
                commands.add("DEBUG: Set DebugMode to Debug");
            }

            if(Util.getDebugMode() == Util.debugModeDebug() || Util.getDebugMode() == Util.debugModeBeta())
            {
                commands.add("BETA: Set DebugMode to Beta");
                commands.add("BETA: Set DebugMode to None");
            }

            if(Util.getDebugMode() == Util.debugModeDebug())
            {
                commands.add("DEBUG: Use Live Server");
                commands.add("DEBUG: Use Dev Server");
                commands.add("DEBUG: Use Demo Server");
                commands.add("DEBUG: Use Next Server");
                commands.add("DEBUG: Use Localhost Server");
            }

            String[] commandList = new String[commands.size()];
            commands.toArray(commandList);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Help...");
            // Goes through HelpItemClickListener, which performs the same index-to-label lookup as
            // the email menu's lambda.
            builder.setItems(commandList, new HelpItemClickListener(this, commandList));
            builder.create().show();
        });

        return view;
    }

    /**
     * When the index is stale it calls itself again from the refresh callback, so the target
     * lookup runs only after a successful refresh.
     */
    public void downloadTargetProtocol()
    {
        DataManager dm = DataManager.shared();
        DownloadManager downloadManager = DownloadManager.getSharedInstance();
        if(downloadManager.isIndexStale())
        {
            downloadManager.refreshIndex(null, true, (success, manager) -> {
                if(success) downloadTargetProtocol();
                else        resetButtonsAndPrompts();
                return Unit.INSTANCE;
            }, null);
            return;
        }

        SetMetaManager targetedSMM = null;
        try
        {
            // An unknown target id throws NoSuchElementException. In that case the index is
            // refreshed again with no callback, and an error naming the app and a support
            // reference is queued.
            targetedSMM = dm.getSetMetaManager(Util.getTargetId());
        }
        catch(NoSuchElementException e)
        {
            downloadManager.refreshIndex(null, false, null, null);
            Util.enqueueMessage(R.string.title_error_targeted_unavailable,
                Util.getFormattedString(R.string.msg_error_targeted_unavailable, Util.getAppName(), "support@vendor.example", "SettingsFragment.AddTargetedProtocol"),
                null, true, false, false, false);
            return;
        }

        final SetMetaManager fTargetedSMM = targetedSMM;
        // Passing a specific manager to refreshIndex is the download step here and in
        // downloadProtocol. On success the list and buttons refresh on the UI thread, and a
        // completion notice appears unless the set needs acknowledgment.
        Runnable download = () -> {
            downloadManager.refreshIndex(fTargetedSMM, true, (success, manager) -> {
                if(success)
                {
                    Util.clearProgress();
                    requireActivity().runOnUiThread(() -> {
                        refreshSetList();
                        addProtocolButton.setEnabled(true);
                        refreshButtons();
                        if(manager != null && !UserAccount.requiresAck(manager)) Util.showNotice(R.string.msg_download_complete);
                    });
                }
                else resetButtonsAndPrompts();
                return Unit.INSTANCE;
            }, null);
        };

        Runnable confirm = () -> {
            // The size comes from any existing document set; with no manager or a zero total the
            // download starts without a size confirmation.
            int size = 0;
            if(fTargetedSMM.getManager() != null)
                size = fTargetedSMM.getManager().getDocumentSet().getCumulativeFileSize();

            if(size == 0)
                download.run();
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Util.getCurrentActivity());
                // Bytes are shown in mebibytes; for example, 5242880 bytes becomes 5.0.
                builder.setMessage(Util.getFormattedString(R.string.msg_confirm_large_download, size / 1024.0 / 1024.0))
                    .setTitle(R.string.hint_confirm_large)
                    .setCancelable(true)
                    .setPositiveButton(R.string.btn_large, (dialog, id) -> download.run())
                    .setNegativeButton(R.string.cancel,    (dialog, id) -> dialog.cancel())
                    .setOnCancelListener((dialog) -> resetButtonsAndPrompts());

                builder.create().show();
            }
        };

        // The terms of service must be accepted before the size check and download; declining
        // resets the buttons.
        Util.showTermsOfService((dialog, which) -> confirm.run(), (d, w) -> resetButtonsAndPrompts());
    }

    /**
     * Returns silently if any set is already downloaded. Otherwise Yes follows the add button's
     * path, including its enabled check.
     */
    public void promptAddProtocolIfNoneActive()
    {
        for(SetMetaManager manager : DataManager.shared().getSetMetaManagers().values())
            if(manager.getManager() != null && manager.getManager().isDownloaded())
                return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage((Util.hasTargetId()?R.string.msg_download_now_targeted:R.string.msg_download_now_omega))
                .setTitle(R.string.hint_download)
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { onAddProtocolClick(); }
                })
                .setNegativeButton("No", null);
        builder.create().show();
    }

    /**
     * A null argument takes the next queued manager, or clears the queue to null when it is empty;
     * a given manager is prompted directly without touching the queue. Yes downloads, and its
     * callback prompts the next entry; No moves straight to the next entry.
     */
    public void showNextUpdatePrompt(SetMetaManager manager)
    {
        if(manager == null)
        {
            if(pendingUpdates == null || pendingUpdates.size() == 0) { pendingUpdates = null; return; }
            else manager = pendingUpdates.remove(0);
        }
        refreshButtons();
        final SetMetaManager fManager = manager;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String confirmationPrompt = Util.getFormattedString(R.string.prompt_protocol_updated, fManager.getDisplayName());
        int size = 0;
        if(fManager.getManager() != null)
        {
            size = fManager.getManager().getDocumentSet().getCumulativeFileSize();
            // Appends the size warning only when the document set reports a nonzero total; for
            // example, 10485760 bytes shows as 10.0.
            if(size != 0) confirmationPrompt += "\n\n" + Util.getFormattedString(R.string.msg_confirm_large_update, size / 1024.0 / 1024.0);
        }

        builder.setMessage(confirmationPrompt).setCancelable(true)
                .setPositiveButton("Yes", (dialog, which) -> {
                    downloadProtocol(fManager);
                    dialog.dismiss();
                })
                .setNeutralButton("No", (dialog, which) -> {
                    showNextUpdatePrompt(null);
                    dialog.dismiss();
                })
                .setNegativeButton("No to All", (dialog, which) -> dialog.cancel())
                .setOnCancelListener((dialog) -> pendingUpdates = null);

        builder.create().show();
    }

    /**
     * Position -1 only clears the checked row. Otherwise the current set is deactivated, saved,
     * unloaded and stripped of user data before the new set loads.
     */
    public void selectProtocolAt(int position)
    {
        final IndexListAdapter adapter = (IndexListAdapter)getListAdapter();
        if(position == -1) { getListView().clearChoices(); adapter.notifyDataSetChanged(); return; }
        getListView().setItemChecked(position, true);
        final SetMetaManager manager = adapter.getItem(position);
        Util.logDebug("[USER-SELECTION] User selected SetMeta " + manager.getId() + " (" + manager.getDisplayName() + ") at position " + position);

        SetManager currentSM = DataManager.getActiveSet();
        if(currentSM != null)
        {
            // The active set is cleared and saved first, so a failed load below leaves no set
            // active rather than the old one.
            DataManager.setActiveSet(null, true);
            DataManager.shared().saveState();
            currentSM.unloadData();
            currentSM.getSetMetaManager().reset();
            currentSM.getSetMetaManager().clearUserSuppliedData();
        }

        try
        {
            // Loading the node tree or contacts may throw. The message is then queued, the check
            // cleared and the list rebuilt, and the previous set stays unloaded.
            manager.getManager().loadNodeTree(null);
            manager.loadContacts(null);
        }
        catch(Exception e) {
            Util.enqueueMessage(R.string.title_load_protocol_fail, e.getLocalizedMessage(), null, false, false, false, false);
            getListView().clearChoices();
            refreshSetList();
            return;
        }
        // User-supplied data is loaded only after the tree and contacts load successfully.
        manager.loadUserSuppliedData();

        DataManager.setActiveSet(manager.getManager(), true);
        Util.seedAppReviewFavorites(manager.getManager());
        adapter.notifyDataSetChanged();
        DataManager.shared().saveState();

        // A set whose content changed is offered for update as soon as it is selected, outside the
        // pending queue.
        if(manager.getChanged()) showNextUpdatePrompt(manager);
    }

    /**
     * Deletes downloaded data with no confirmation; the context menu's delete item comes here.
     */
    public void deleteProtocolAt(int position)
    {
        final IndexListAdapter adapter = (IndexListAdapter)getListAdapter();
        final SetMetaManager manager = adapter.getItem(position);
        Util.logDebug("[USER-DELETE] User initiated delete via context menu for SetMeta " + manager.getId() + " (" + manager.getDisplayName() + ") at position " + position);
        manager.deleteDownloadedData();
    }

    /**
     * Does nothing unless the fragment is shown and the panel holds an added
     * UserAccountDialogFragment. getFragment can throw IllegalStateException, which ends the call
     * quietly.
     */
    public void updateAccountFragment()
    {
        if(!isAdded() || isHidden() || accountFragmentContainer == null) return;

        try
        {
            UserAccountDialogFragment fragment = (UserAccountDialogFragment)accountFragmentContainer.getFragment();
            if(fragment == null || !fragment.isAdded()) return;

            fragment.openRequests();
        }
        catch(IllegalStateException e) { return; }
    }

    /**
     * Shared failure path for download callbacks and dialogs: it enables both buttons on the UI
     * thread and resumes an unfinished update pass, so one failure does not end the queue.
     */
    public void resetButtonsAndPrompts()
    {
        Util.clearProgress();
        requireActivity().runOnUiThread(() -> {
            addProtocolButton.setEnabled(true);
            updateButton.setEnabled(true);
            if(pendingUpdates != null) showNextUpdatePrompt(null);
        });
    }

    /**
     * Returns early before onCreateView has run, and again at run time if the fragment was hidden
     * or detached in between. In a targeted app only one of add and update is visible: update
     * while a set is active, add otherwise.
     */
    public void refreshButtons()
    {
        if(addProtocolButton == null) return;
        requireActivity().runOnUiThread(() -> {
            if(!isAdded() || isHidden()) return;
            refreshSetList();
            if(Util.hasTargetId())
            {
                if(DataManager.getActiveSet() != null)
                {
                    addProtocolButton.setVisibility(View.GONE);
                    updateButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    addProtocolButton.setVisibility(View.VISIBLE);
                    updateButton.setVisibility(View.GONE);
                }
            }
            if(accountFragmentContainer == null) return;
            try
            {
                UserAccountDialogFragment fragment = (UserAccountDialogFragment)accountFragmentContainer.getFragment();
                if(fragment == null || !fragment.isAdded()) return;
                fragment.refreshAccountViews();
            }
            catch(IllegalStateException e) { return; }
        });
    }

    /**
     * Used by the update prompt and the force-update item. On success it enables update and either
     * continues the pending queue or shows completion, so an update pass runs one download at a
     * time.
     */
    public void downloadProtocol(SetMetaManager manager)
    {
        Util.logDebug("[USER-SELECTION] User initiated download for SetMeta " + manager.getId() + " (" + manager.getDisplayName() + ")");
        DownloadManager downloadManager = DownloadManager.getSharedInstance();
        downloadManager.refreshIndex(manager, true, (success, resultManager) -> {
            if(success)
            {
                Util.clearProgress();
                DataManager.requireTabActivity().runOnUiThread(() -> {
                    refreshSetList();
                    updateButton.setEnabled(true);
                    if(pendingUpdates != null) showNextUpdatePrompt(null);
                    else if(resultManager != null && !UserAccount.requiresAck(resultManager))
                        Util.showNotice(R.string.msg_download_complete);
                });
            }
            else resetButtonsAndPrompts();
            return Unit.INSTANCE;
        }, null);
    }

    @Override public boolean isReady()
    {
        return true;
    }

    @Override public void setTabTag(String tag)
    {
        tabTag = tag;
    }

    @Override public void reset()
    {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        requireActivity().getMenuInflater().inflate(R.menu.contextmenu_indexlist, menu);
    }

    /**
     * Only the delete item is handled; its position comes from the adapter context info of the
     * long-pressed row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo cm_info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if(item.getItemId() == R.id.delete) { deleteProtocolAt(cm_info.position); return true; }
        else return super.onContextItemSelected(item);
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs the targeted cleanup, refreshes the list and visibility, and then enables both buttons,
     * which ends the disabled state left by the add button before it opened the add activity.
     */
    @Override public void onResume()
    {
        super.onResume();
        IndexListAdapter adapter = (IndexListAdapter)getListAdapter();

        // A targeted app keeps no downloaded protocol while no set is active
        if(Util.hasTargetId() && adapter != null && adapter.getCount() != 0 && DataManager.getActiveSet() == null)
        {
            // Only the manager in row 0 is deleted.
            final SetMetaManager manager = adapter.getItem(0);
            Util.logDebug("[USER-DELETE] Targeted app cleanup deleting SetMeta " + manager.getId() + " (" + manager.getDisplayName() + ") due to no active set");
            manager.deleteDownloadedData();
        }
        refreshButtons();

        addProtocolButton.setEnabled(true);
        updateButton.setEnabled(true);
    }

    /**
     * Same guards as updateAccountFragment, but it refreshes the panel's views and calls them
     * directly rather than posting to the UI thread.
     */
    public void refreshAccountDialogState()
    {
        try
        {
            if(!isAdded() || isHidden() || accountFragmentContainer == null) return;

            UserAccountDialogFragment fragment = (UserAccountDialogFragment)accountFragmentContainer.getFragment();
            if(fragment == null || !fragment.isAdded()) return;
            fragment.refreshAccountViews();
        }
        catch(IllegalStateException e) { }
    }

    // The names the account panel and its actions call, joined to the members above.
    public void requestVerification() { updateAccountFragment(); }

    /**
     * Refreshes the panel's views through the guarded path, so it does nothing while the panel is
     * absent.
     */
    public void onAccountUnlinked() { refreshAccountDialogState(); }

    /**
     * Goes through the add button's path, so it is ignored while that button is disabled.
     */
    public void showSetTargets() { onAddProtocolClick(); }

    /**
     * A given manager is prompted directly, leaving the pending queue untouched.
     */
    public void showSetUpdate(SetMetaManager manager) { showNextUpdatePrompt(manager); }

    /**
     * Single choice lets setItemChecked mark one row. Registering the list enables the long-press
     * context menu, and taps go to selectProtocolAt.
     */
    @Override public void onStart()
    {
        super.onStart();
        ListView listView = getListView();

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        registerForContextMenu(listView);

        listView.setTextFilterEnabled(false);
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> selectProtocolAt(position));
    }
}
