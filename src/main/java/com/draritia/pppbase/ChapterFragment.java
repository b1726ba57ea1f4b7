/*
 * Shows the children of one node from the active document set as a list, and lets the user open a
 * child, search the set, manage favorites and edit notes. The lifecycle drives it: onCreateView()
 * wires the search box, onStart() resolves setManager and the group node from the "group"
 * argument, and showNode() builds the list adapter from that node's children and refreshes the
 * header. Opening a row or submitting a search pushes a new fragment onto the tab's back stack
 * under fragmentTag. A search pushes another ChapterFragment that shares this setManager.
 * Favorites and notes live in the set's user-supplied data and are saved through the set meta
 * manager after each change.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.draritia.pppbase.models.DocumentSet;
import com.draritia.pppbase.models.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Acts as the query and focus listener of its own search view; onCreateView() registers it for
 * both.
 */
public class ChapterFragment extends ListFragment implements Controller, SearchView.OnQueryTextListener,
        android.view.View.OnFocusChangeListener {
    /**
     * Set whose nodes, favorites and notes this list works on; a search-results instance gets it
     * by direct assignment from the fragment that ran the search.
     */
    protected SetManager setManager;
    /**
     * Node whose children fill the list; context-menu positions index into the same children list
     * the adapter was built from.
     */
    public Node currentNode;
    /**
     * Tab tag given by setTabTag(); every back-stack push and clear in this class uses it, so
     * children and search results stay in this fragment's tab.
     */
    private String fragmentTag;
    protected SearchView searchView;

    /**
     * An empty note deletes the stored entry for uid rather than storing an empty string. The data
     * is then saved and the list is redrawn so rows can show the changed note.
     */
    private void saveNote(String note, Integer uid) {
        SetMetaManager.UserSuppliedData userData =
                setManager.getSetMetaManager().getUserSuppliedData();
        Objects.requireNonNull(userData);
        if (note.length() > 0) {
            userData.getNotes().put(uid, note);
        } else {
            userData.getNotes().remove(uid);
        }
        setManager.getSetMetaManager().saveUserSuppliedData();
        ((NodeListAdapter) requireListAdapter()).notifyDataSetChanged();
    }

    private void applyListStyle() {
        // All styling is skipped while getView() is null.
        if (getView() == null) return;

        // The first three listed server addresses share the main_list_bkg_red background, the
        // fourth gets qa_red, and any other value gets the normal main_list_bkg.
        if (DataManager.shared().useServer.equals("https://api.dev.example/")) {
            getListView().setBackgroundResource(R.color.main_list_bkg_red);
        } else {
            if (DataManager.shared().useServer.equals("https://api.demo.example/")) {
                getListView().setBackgroundResource(R.color.main_list_bkg_red);
            } else {
                if (DataManager.shared().useServer.equals(
                        "https://api.next.example/")) {
                    getListView().setBackgroundResource(R.color.main_list_bkg_red);
                } else {
                    if (DataManager.shared().useServer.equals("http://10.0.2.2:8000/")) {
                        getListView().setBackgroundResource(R.color.qa_red);
                    } else {
                        getListView().setBackgroundResource(R.color.main_list_bkg);
                    }
                }
            }
        }
        {
            // Divider setup runs for every server choice, after the background has been picked.
            getListView().setDivider(new ColorDrawable(Util.getColorResource(R.color.transparent_ppp_blue)));
            getListView().setDividerHeight(1);
            TextView protocolDetails = getView().findViewById(R.id.chapter_fragment_details_lbl);
            // The details label turns yellow with black text when the set is not installed or has
            // local changes; otherwise a QA publication level gives it a qa_red background.
            // Without a setManager the label keeps its current colors.
            if (setManager != null) {
                if (setManager.getSetMetaManager().getSetMeta().isNotInstalled() ||
                        setManager.getSetMetaManager().getChanged()) {
                    protocolDetails.setBackgroundColor(Util.getColorResource(R.color.pppYellow));
                    protocolDetails.setTextColor(Util.getColorResource(R.color.pppBlack));
                } else {
                    if (setManager.getDocumentSet().getPubLevel() == DocumentSet.PubLevel.QA) {
                        protocolDetails.setBackgroundColor(Util.getColorResource(R.color.qa_red));
                    }
                }
            }
        }
    }

    private void openNodeAt(int position) {
        // Uses the adapter's item rather than currentNode's children, so the position always
        // refers to the row that was tapped.
        Node selectedNode = (Node) requireListAdapter().getItem(position);
        Fragment child = setManager.createFragment(selectedNode.getUid(), fragmentTag);
        // When the set manager has no fragment for this node, the tap does nothing and the search
        // box is left as it is.
        if (child == null) return;
        clearSearch();
        DataManager.requireTabActivity().pushToBackStack(child, fragmentTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chapter, viewGroup, false);
        searchView = rootView.findViewById(R.id.chapter_fragment_search);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(this);

        // Handle edge-to-edge insets for SDK 35+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            TextView protocolDetails = rootView.findViewById(R.id.chapter_fragment_details_lbl);
            if (protocolDetails != null) {
                // The listener can run many times, for example on rotation or when the bars
                // change, so padding is always computed from the stored original values and never
                // from the current padding, which would keep growing.
                ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                    // Store original padding values if not already stored
                    if (protocolDetails.getTag(R.id.protocol_details_padding) == null) {
                        int[] originalPadding = {
                                protocolDetails.getPaddingLeft(),
                                protocolDetails.getPaddingTop(),
                                protocolDetails.getPaddingRight(),
                                protocolDetails.getPaddingBottom()
                        };
                        protocolDetails.setTag(R.id.protocol_details_padding, originalPadding);
                    }

                    // Each side uses the larger of its own padding and the bar inset. For example,
                    // an original bottom of 8 and a navigation bar of 48 give 48, while an
                    // original left of 16 and an inset of 0 keep 16.
                    int[] original = (int[]) protocolDetails.getTag(R.id.protocol_details_padding);

                    // Apply insets while preserving original padding (left, right and bottom, not top)
                    protocolDetails.setPadding(
                            Math.max(original[0], systemBars.left),
                            original[1], // Don't apply top inset to header
                            Math.max(original[2], systemBars.right),
                            Math.max(original[3], systemBars.bottom)
                    );

                    return insets;
                });
            }
        }

        return rootView;
    }

    @Override
    public void onPause() {
        // Closes the search box so that a half-typed query does not remain when the user comes
        // back.
        clearSearch();

        // getListView() throws IllegalStateException before the list view exists, and
        // requireArguments() does the same when the fragment has no arguments. Either case skips
        // saving the scroll position.
        try {
            ListView lv = getListView();
            BaseBundle b = requireArguments();
            // selectedTop is measured from the list's top padding, to match setSelectionFromTop in
            // onResume(). With no visible row nothing is written, and earlier values stay.
            int firstVisiblePosition = lv.getFirstVisiblePosition();
            View firstVisibleRowView = lv.getChildAt(0);
            if (firstVisibleRowView != null) {
                b.putInt("selectedIndex", firstVisiblePosition);
                b.putInt("selectedTop", firstVisibleRowView.getTop() - lv.getPaddingTop());
            }
        } catch (IllegalStateException ignored) {
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentNode != null) {
            // Setting the same adapter again makes the list view reload its rows from it.
            ListAdapter adapter = getListAdapter();
            if (adapter != null) {
                // We have a node to display and an adapter; set it again.
                setListAdapter(adapter);
            }
        }

        Bundle b = getArguments();
        if (b != null) {
            if (b.containsKey("selectedIndex")) {
                // Restores the position saved in onPause(). Both keys are written together there, so
                // checking one is enough.
                getListView().setSelectionFromTop(b.getInt("selectedIndex"), b.getInt("selectedTop"));
            }
        }

        // Without an adapter there is nothing to refresh, so the method returns after the position
        // restore.
        if (getListAdapter() == null) {
            Util.debugLog("Null list adapter.");
            return;
        }

        ((NodeListAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        ListView lv = getListView();
        // Enables the long-press menu built in onCreateContextMenu() for the list rows.
        registerForContextMenu(lv);

        lv.setTextFilterEnabled(false);

        lv.setOnItemClickListener((parent, view, position, id) -> openNodeAt(position));

        Bundle b = getArguments();
        if (b != null) {
            // setManager is taken from the active set only when the bundle has "group". The
            // search-results instance gets no such key and keeps the manager assigned by onQueryTextSubmit().
            if (b.containsKey("group")) {
                int groupUid = b.getInt("group");
                Util.logDebug("group in extras is " + groupUid + ", tag = " + getTag());
                setManager = DataManager.getActiveSet();
                if (setManager == null) {
                    Util.reportFatalError("SetManager is null");
                } else if (setManager.getGroupNodes().get(groupUid) == null) {
                    Util.reportFatalError("Passed group UID " + groupUid +
                            " to new ChapterFragment but there is no such group.");
                }
                // showNode() runs even after a fatal error report, so the lookup result goes to it
                // unchanged.
                showNode(setManager.getGroupNodes().get(groupUid));
            }
        }

        // If no set could be found, the user is sent to the settings tab. The style and header
        // below then show their "no protocol" state.
        if (setManager == null) {
            Util.showSettingsTab();
        }

        applyListStyle();
        updateHeader();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling; a search runs only
        // on submit.
        return false;
    }

    void clearSearch() {
        // searchView is null until onCreateView() has run, so calling this early does nothing.
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
    }

    @Override
    public boolean isReady() {
        // Both a set and a displayed node are required; otherwise the user sees a toast and the
        // caller gets false.
        if (setManager == null || currentNode == null) {
            Toast.makeText(Util.getAppContext(), "No protocol selected.",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public void updateHeader() {
        if (getView() == null) {
            return; // fragment isn't loaded yet
        }
        TextView protocolName = getView().findViewById(R.id.chapter_fragment_name_lbl);
        TextView protocolDetails = getView().findViewById(R.id.chapter_fragment_details_lbl);
        // With no set, only the name label is changed and the details label keeps its old text.
        if (setManager == null) {
            protocolName.setText(R.string.no_protocol_selected);
            return;
        }

        // Protocol name
        protocolName.setText(setManager.getSetMetaManager().getDisplayName());

        // Protocol details line
        StringBuilder details = new StringBuilder();
        // A set that is not installed shows the not_installed text instead of a version line.
        // Otherwise the subtitle is formatted with the major, minor and revision numbers, using
        // the QA variant for QA sets.
        if (setManager.getSetMetaManager().getSetMeta().isNotInstalled()) {
            details.append(Util.getFormattedString(R.string.not_installed));
        } else {
            details.append(Util.getFormattedString(
                    setManager.getDocumentSet().getPubLevel() == DocumentSet.PubLevel.QA ?
                            R.string.chapter_subtitle_qa : R.string.chapter_subtitle,
                    setManager.getDocumentSet().getMajorVersion(),
                    setManager.getDocumentSet().getMinorVersion(),
                    setManager.getDocumentSet().getRevisionVersion()));
        }

        // Every details line ends with one bracketed suffix: the modified notice when the set has
        // changes, otherwise the current-protocol text with the set manager's display name.
        if (setManager.getSetMetaManager().getChanged()) {
            details.append(" [")
                    .append(Util.getFormattedString(R.string.set_modified))
                    .append("]");
        } else {
            details.append(" [")
                    .append(Util.getFormattedString(R.string.current_protocol, setManager.getDisplayName()))
                    .append("]");
        }

        protocolDetails.setText(details.toString());
    }

    public void refresh() {
        // The back stack is cleared only when a tab activity exists, but the adapter refresh below
        // runs either way.
        if (DataManager.Companion.getTabActivity() != null) {
            DataManager.requireTabActivity().clearBackStack(fragmentTag);
        }
        BaseAdapter adapter = (NodeListAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Bundle setBundle = new Bundle();

        // Each argument narrows the previous round's results, so a node must match every pattern.
        // Arguments are regular expressions: whitespace inside one matches any whitespace run, and
        // invalid syntax ends the search with a message.
        ArrayList<String> patternList = Util.splitArguments(query.trim());
        // The first round searches every node of the set, and groups are searched separately. If
        // splitArguments returns no arguments, no round runs and every node and group becomes a
        // result.
        ArrayList<Node> scopeNodes =
                new ArrayList<>(setManager.getNodesByUid().values());
        ArrayList<Node> groupNodes = new ArrayList<>(setManager.getGroupNodes().values());
        for (String patternStr : patternList) {
            ArrayList<Node> roundResultsInclude = new ArrayList<>();
            Pattern p;
            try {
                // Runs of whitespace in the argument become \s+, so "heart  rate" also matches
                // "heart" and "rate" separated by a line break. Matching ignores case.
                p = Pattern.compile(patternStr.replaceAll("\\s+", "\\\\s+"), Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                Util.showToast("Invalid search: " + e.getDescription(), Toast.LENGTH_SHORT);
                // Returning true marks the query as handled, so no results fragment is pushed and
                // the search box keeps its text.
                return true;
            }
            for (Node node : scopeNodes) {
                // Restricted nodes are left out of the results only when the set needs a password
                // and its user is not verified.
                if (node.isRestricted()) {
                    if (Util.isPasswordRequired(setManager.getSetMetaManager()) &&
                            !UserAccount.isUserVerified(setManager.getSetMetaManager().getId())) {
                        continue;
                    }
                }

                String name = node.getLongName();
                String content = node.getFile() != null ? node.getFile().getExtractedText() : null;

                // A node matches on its long name first. Its file's extracted text is searched
                // only when the name fails and a file is present.
                if (p.matcher(name).find()) {
                    roundResultsInclude.add(node);
                } else if (content != null && p.matcher(content).find()) {
                    roundResultsInclude.add(node);
                }
            }
            ArrayList<Node> roundResultsGroup = new ArrayList<>();
            // Group nodes are matched by long name only, never by content.
            for (Node node : groupNodes) {
                String name = node.getLongName();
                if (p.matcher(name).find()) {
                    roundResultsGroup.add(node);
                }
            }
            scopeNodes = roundResultsInclude;
            groupNodes = roundResultsGroup;
        }
        SetMetaManager.UserSuppliedData userData =
                setManager.getSetMetaManager().getUserSuppliedData();
        Objects.requireNonNull(userData);
        List<Integer> favorites = userData.getFavorites();
        List<Node> searchResultList = new ArrayList<>();
        searchResultList.addAll(scopeNodes);
        searchResultList.addAll(groupNodes);
        // With no matches the user stays on this screen with the query still in place.
        if (searchResultList.size() == 0) {
            Util.showToast("No results found.", Toast.LENGTH_SHORT);
            return true;
        }

        // Favorites first (in favorites order), then groups before nodes, then by name
        ArrayList<Node> finalScopeNodes = scopeNodes;
        // Example: with favorites [7, 3], node 3 sorts before node 7, and both come before any
        // non-favorite. Among non-favorites, anything outside the node results (the groups) comes
        // before the nodes, and ties are ordered by long name ignoring case.
        searchResultList.sort((l, r) -> {
            int fl = favorites.indexOf(l.getUid());
            int fr = favorites.indexOf(r.getUid());
            if (fl != -1 && fr == -1) {
                return -1;
            }
            if (fl == -1 && fr != -1) {
                return 1;
            }
            if (fl != -1 && fr != -1) {
                return Integer.compare(fl, fr);
            }

            if (!finalScopeNodes.contains(l) && finalScopeNodes.contains(r)) {
                return -1;
            }
            if (finalScopeNodes.contains(l)) {
                if (!finalScopeNodes.contains(r)) {
                    return 1;
                }
            }

            return l.getLongName().compareToIgnoreCase(r.getLongName());
        });

        // The empty setBundle has no "group" key, so onStart() of the new fragment keeps the
        // setManager assigned below. The bundle also gives onPause() arguments to write the scroll
        // position into.
        ChapterFragment cf = (ChapterFragment) Fragment.instantiate(
                requireActivity().getApplicationContext(),
                ChapterFragment.class.getName(), setBundle);
        // The node built here is never added to setManager; it only carries the sorted results as
        // children and supplies the header text.
        Node searchNode = new Node(-1610612736);
        searchNode.setShortName("Search Results");
        searchNode.setLongName("Search: " + query);
        searchNode.setChildren(searchResultList);
        // The results fragment uses this fragment's tab tag, so it opens its own results within
        // the same tab.
        cf.setTabTag(fragmentTag);
        cf.setManager = setManager;
        cf.showNode(searchNode);
        clearSearch();

        TabsFragmentActivity tfa = (TabsFragmentActivity) requireActivity();
        tfa.pushToBackStack(cf, fragmentTag);
        return true;
    }

    protected void showNode(Node n) {
        currentNode = n;
        // Without an app context no adapter is built here. onAttach() builds the same adapter when
        // currentNode is set, so a node shown before attachment is still listed.
        if( Util.getAppContext() != null ) {
            setListAdapter(new NodeListAdapter(Util.getAppContext(),
                    R.id.node_list_name, currentNode.getChildren()));
        }
        updateHeader();
    }

    protected void setSetManager(SetManager s) {
        setManager = s;
        // Clearing the set also clears the node, so isReady() reports that nothing is selected.
        if (setManager == null) {
            currentNode = null;
        } else {
            // The style update is posted to the UI thread, so this setter may be called from
            // another thread.
            DataManager.requireTabActivity().runOnUiThread(this::applyListStyle);
        }
    }

    @Override
    public void setTabTag(String tag) {
        this.fragmentTag = tag;
    }

    @Override
    public void reset() {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = requireActivity().getMenuInflater();
        // Only the list gets this menu. The favorites item is added in code so that its title and
        // id match the node's current favorite state.
        if (v == getListView()) {
            inflater.inflate(R.menu.context_chapter_item, menu);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            List<Node> nodes = currentNode.getChildren();
            Objects.requireNonNull(nodes);
            Node selectedNode = nodes.get(info.position);
            Integer nodeId = selectedNode.getUid();
            SetMetaManager.UserSuppliedData userData =
                    setManager.getSetMetaManager().getUserSuppliedData();
            Objects.requireNonNull(userData);
            if (userData.getFavorites().contains(nodeId)) {
                // Change the menu title if the node is already favorited.
                menu.add(0, R.id.chapter_item_menu_remove_favs, 0,
                        R.string.remove_favs);
            } else {
                // Add to favorites will be the default title.
                menu.add(0, R.id.chapter_item_menu_add_favs, 0,
                        R.string.add_favs);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // While the search box has focus, the protocol name is hidden to make room. When focus
        // leaves, the name comes back and the query is cleared.
        if (v == searchView) {
            if (getView() == null) return;
            TextView nameLbl = getView().findViewById(R.id.chapter_fragment_name_lbl);
            if (hasFocus) {
                nameLbl.setVisibility(View.GONE);
            } else {
                nameLbl.setVisibility(View.VISIBLE);
                clearSearch();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the notes editor started from onContextItemSelected() uses request code 0, and a
        // cancelled edit changes nothing.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String text = data.getStringExtra("note");
                Objects.requireNonNull(text);
                // A result without a "UID" extra saves the note under -1.
                int uid = data.getIntExtra("UID", -1);
                saveNote(text, uid);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (currentNode != null) {
            // Uses the context being attached, which lets the list be rebuilt even when showNode()
            // found no app context.
            setListAdapter(new NodeListAdapter(context,
                    R.id.node_list_name, currentNode.getChildren()));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Objects.requireNonNull(info);
        SetMetaManager.UserSuppliedData userData =
                setManager.getSetMetaManager().getUserSuppliedData();
        Objects.requireNonNull(userData);
        List<Node> nodes = currentNode.getChildren();
        Objects.requireNonNull(nodes);
        Node node = nodes.get(info.position);
        Integer nodeId = node.getUid();
        if (item.getItemId() == R.id.chapter_item_menu_add_favs) {
            // nodeId is a boxed Integer, so the remove() below calls List.remove(Object) and
            // deletes that value rather than the entry at that index.
            userData.getFavorites().add(nodeId);
            // The favorites tab is rebuilt at once so it shows the change without waiting for its
            // own refresh.
            DataManager.getFavoritesFragment().rebuildFavorites();
        } else if (item.getItemId() == R.id.chapter_item_menu_remove_favs) {
            userData.getFavorites().remove(nodeId);
            DataManager.getFavoritesFragment().rebuildFavorites();
        } else {
            if (item.getItemId() == R.id.chapter_item_menu_notes) {
                Intent i = new Intent(Util.getAppContext(), NotesActivity.class);
                i.putExtra("UID", nodeId);
                i.putExtra("text", userData.getNotes().get(nodeId));
                // Request code 0 is what onActivityResult() checks before saving the returned note.
                startActivityForResult(i, 0);
            } else {
                // Items that are not handled here go to the superclass and skip the save below.
                return super.onContextItemSelected(item);
            }
        }
        // All three handled items reach this save, including the notes item. That note's text is
        // saved later by saveNote() when the editor returns.
        setManager.getSetMetaManager().saveUserSuppliedData();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
