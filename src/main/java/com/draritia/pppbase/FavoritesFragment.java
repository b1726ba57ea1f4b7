/*
 * Shows the user's favorite nodes as one flat list, reusing ChapterFragment's list display with
 * its search field removed. Whenever a set manager is supplied, rebuildFavorites resolves each
 * stored favorite id against that set, puts the found nodes under one synthetic node and shows it.
 */
package com.draritia.pppbase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.draritia.pppbase.models.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FavoritesFragment extends ChapterFragment {
	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// GONE also frees the space the inherited search field would take.
		searchView.setVisibility(View.GONE);

		if (currentNode != null) {
			List<Node> children = currentNode.getChildren();
			// A null child list throws here, and an empty one shows the long toast.
			if (Objects.requireNonNull(children).isEmpty()) {
				Toast.makeText(DataManager.requireTabActivity(),
						R.string.compliance_always_allowed, Toast.LENGTH_LONG).show();
			}
		}

		return view;
	}

	@Override
	protected void setSetManager(SetManager setManager) {
		super.setSetManager(setManager);

		// rebuildFavorites reads the setManager field, so the superclass must store it first.
		rebuildFavorites();
	}

	public void rebuildFavorites() {
		if (setManager != null) {
			List<Node> children = new ArrayList<>();
			SetMetaManager.UserSuppliedData usd = setManager.getSetMetaManager().getUserSuppliedData();
			// Ids that no longer resolve to a node are skipped, and the others keep the order of
			// getFavorites.
			for (Integer id : Objects.requireNonNull(usd).getFavorites()) {
				Node node = setManager.findNode(id);
				if (node != null)
					children.add(node);
			}

			// Synthetic node holding the favorite nodes as its children
			Node favorites = new Node(-1610612736);
			favorites.setShortName("Favorites");
			favorites.setLongName("Favorites");
			favorites.setChildren(children);

			showNode(favorites);
			((NodeListAdapter) requireListAdapter()).notifyDataSetChanged();
		}
	}
}
