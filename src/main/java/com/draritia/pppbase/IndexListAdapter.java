/*
 * Groups set metadata managers into per-region sections for an indexed list, filters them by
 * download state, and serves them by flat position. The constructor buckets, prunes and sorts the
 * items once and records cumulative section offsets. getCount, getItem, getSectionForPosition and
 * getPositionForSection all read those offsets rather than the list passed to the superclass.
 * getView colours each row by whether its set has changed.
 */
package com.draritia.pppbase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.draritia.pppbase.models.Region;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

public class IndexListAdapter  extends ArrayAdapter implements SectionIndexer {

    /**
     * Short names of the regions that kept at least one item, in the same order as sectionItems.
     */
    private String[] sectionTitles;
    /**
     * One ArrayList of SetMetaManager per surviving region, each sorted by set name.
     */
    private final ArrayList sectionItems;
    /**
     * Cumulative start positions: one entry per section plus a final total, so section sizes 3 and
     * 2 give [0, 3, 5] and getCount returns 5.
     */
    private final int[] sectionOffsets;

    /**
     * Chooses which managers the constructor keeps: every one with a SetManager, only downloaded
     * ones, or only ones not downloaded that still need a download.
     */
    public enum IndexListFlags {
        SHOW_ALL,
        SHOW_DOWNLOADED,
        SHOW_NOT_DOWNLOADED
    };

    IndexListAdapter(Context context, int layoutResourceId, ArrayList setMetaManagers, List regionList, IndexListFlags flags) {
        super(context, layoutResourceId, setMetaManagers);

        // Copied so that removing empty regions below does not alter the caller's list.
        List regions = new ArrayList(regionList);

        sectionItems = new ArrayList();

        // One empty bucket per region, so bucket i lines up with regions.get(i) until both are
        // pruned together.
        for (int i=0; i<regions.size(); ++i) {
            sectionItems.add(new ArrayList());
        }

        // Add to appropriate sections
        for (int i=0; i<setMetaManagers.size(); ++i) {
            SetMetaManager metaManager = (SetMetaManager) setMetaManagers.get(i);

            SetManager m = metaManager.getManager();

            // Managers without a SetManager never appear, whatever the flags.
            if (m == null) {
                continue;
            }

            // Note: comparison must be NOT needing download, so that
            // items that aren't downloaded yet display.

            if (flags == IndexListFlags.SHOW_NOT_DOWNLOADED && (m.isDownloaded() || metaManager.needsDownload() == false)) {
                continue;
            }
            else if (flags == IndexListFlags.SHOW_DOWNLOADED && !m.isDownloaded()) {
                continue;
            }

            final String currentRegionName = metaManager.getRegionName();
            // Index of the first region whose short name equals the manager's region name, or -1
            // when none matches.
            int whichSectionIndex = IntStream.range(0, regions.size()).filter(idx -> ((Region) regions.get(idx)).getShortName().equals(currentRegionName)).findFirst().orElse(-1);

            // An unknown region is logged and its item is filed under the first region instead of
            // being dropped.
            if (whichSectionIndex == -1) {
                Util.logError("Invalid category for setMeta ID " + metaManager.getId());
                whichSectionIndex = 0;
            }
            ((ArrayList)sectionItems.get(whichSectionIndex)).add(metaManager);
        }

        // Remove sections with 0 items--can happen if we've pared
        // the list down to just downloaded items
        for (int i=regions.size()-1; i>=0; --i) {
            // Walking from the end lets regions and sectionItems lose the same index without
            // shifting entries still to be visited.
            if (((ArrayList)sectionItems.get(i)).size() == 0) {
                sectionItems.remove(i);
                regions.remove(i);
            }
            else {
                // Sort remaining sections by name
                ((ArrayList)sectionItems.get(i)).sort(Comparator.comparing(s -> ((SetMetaManager) s).getSetMeta().getSetName()));
            }
        }

        sectionTitles = new String[regions.size()];

        // Sized after pruning, so the offsets cover only non-empty sections.
        sectionOffsets = new int[sectionItems.size()+1];
        sectionOffsets[0] = 0;

        // Titles come from the pruned regions, so getSections index i matches section i.
        sectionTitles = (String[]) regions.stream().map(s -> ((Region) s).getShortName()).toArray(String[]::new);

        for (int i=0; i<sectionItems.size(); ++i) {
            sectionOffsets[i+1] = sectionOffsets[i] + ((ArrayList)sectionItems.get(i)).size();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row is selectable; sections have no separator rows.
        return true;
    }

    @Override
    public SetMetaManager getItem(int position) {
        // Maps a flat position to its section and subtracts that section's start; with offsets [0,
        // 3, 5], position 4 is section 1, item 1.
        int section = getSectionForPosition(position);
        int offset = getPositionForSection(section);

        return (SetMetaManager)((ArrayList)sectionItems.get(section)).get(position-offset);
    }

    public int positionOf(SetMetaManager whichOne) {
        if (whichOne == null) {
            return -1;
        }

        // Linear scan matching by getId; returns the first flat position, or -1 when absent.
        for (int i=0; i<getCount(); ++i) {
            if (getItem(i).getId() == whichOne.getId()) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getCount() {
        // Total of all kept items, which can be smaller than the list handed to the superclass.
        return sectionOffsets[sectionOffsets.length-1];
    }

    // following two methods needed because we override getItem
    @Override
    public int getPosition(Object o) {
        return positionOf((SetMetaManager)o);
    }

    @Override
    public int getPositionForSection(int section) {
        if (section >= sectionItems.size()) {
            Util.reportFatalError("section " + section + "is out of bounds (" + sectionItems.size() + ")");
        }
        return sectionOffsets[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the first section whose end offset exceeds position; a position at or beyond
        // getCount finds none, is reported, and 0 is returned.
        for (int i=0; i<sectionItems.size(); ++i) {
            if (sectionOffsets[i+1] > position) {
                return i;
            }
        }

        Util.reportFatalError("position " + position + " is out of bounds");
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates the row and fills its text from getItem(position), so rows
        // follow the regrouped order; the layout must be a TextView for this cast.
        TextView textView = (TextView)super.getView(position, convertView, parent);

        SetMetaManager m = getItem(position);

        // Changed sets get the editable-marker background and others the plain bordered one; both
        // branches set it because rows are recycled through convertView.
        if (m.getChanged()) {
            textView.setBackground(ContextCompat.getDrawable(Util.getAppContext(), R.drawable.bordered_label_editable_marker));
        }
        else {
            textView.setBackground(ContextCompat.getDrawable(Util.getAppContext(), R.drawable.bordered_label_non_editable));
        }

        return textView;
    }
}
