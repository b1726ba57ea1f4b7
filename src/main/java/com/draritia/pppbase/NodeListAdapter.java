package com.draritia.pppbase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.draritia.pppbase.models.Node;

import java.util.List;

/**
 * Rows of a node's children (also known as ChapterAdapter): each shows the node's name in the
 * view nameViewId of the row layout, after the node's icon file from the set's directory if it
 * has one, and the note the user keeps for it in the active set, if any.
 */
public class NodeListAdapter extends ArrayAdapter<Node> {
    private final int nameViewId;

    public NodeListAdapter(Context context, int nameViewId, List<Node> nodes) {
        super(context, R.layout.node_list_item, nameViewId, nodes);
        this.nameViewId = nameViewId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Node node = getItem(position);
        TextView nameView = row.findViewById(nameViewId);
        nameView.setText(node.getLongName());

        String note = null;
        SetManager set = DataManager.getActiveSet();
        Drawable icon = null;
        if (set != null && node.getIcon() != null) {
            icon = Util.loadScaledDrawable(node.getIcon().getName(), Integer.MAX_VALUE);
        }
        nameView.setCompoundDrawablesRelative(icon, null, null, null);
        if (set != null && set.getSetMetaManager().getUserSuppliedData() != null) {
            note = set.getSetMetaManager().getUserSuppliedData().getNotes().get(node.getUid());
        }
        TextView noteView = row.findViewById(R.id.node_list_note);
        noteView.setText(note);
        noteView.setVisibility(note != null ? View.VISIBLE : View.GONE);
        return row;
    }
}
