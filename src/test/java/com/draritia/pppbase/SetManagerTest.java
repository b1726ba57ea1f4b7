package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adapters.SetMetaAdapterFactory;

import com.draritia.pppbase.models.Contact;
import com.draritia.pppbase.models.ContentFile;
import com.draritia.pppbase.models.DocumentSet;
import com.draritia.pppbase.models.Node;
import com.draritia.pppbase.models.SetMeta;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set's own data: toc.xml read into the node tree, contacts and favorites (jobs 2, 5, 7, 11,
 * 12), and the saved sets' JSON (job 19).
 */
@RunWith(RobolectricTestRunner.class)
public class SetManagerTest {
    @After
    public void forgetActivity() {
        DataManager.tabActivity = null;
    }

    @Test
    public void tableOfContentsBecomesTheNodeTree() throws Exception {
        // The set's files live in the app's files folder, which Util finds through the activity.
        DataManager.tabActivity = Robolectric.buildActivity(TabsFragmentActivity.class).get();

        SetManager set = new SetManager(new DocumentSet(9001, 901));
        SetMetaManager meta = new SetMetaManager(new SetMeta(901, 1), set);
        DataManager.shared().getSetMetaManagers().put(901, meta);
        set.getSetDirectory().mkdirs();
        Files.copy(new File("stubs/data/sets/101/1001/toc.xml").toPath(),
                new File(set.getSetDirectory(), "toc.xml").toPath());

        assertTrue(set.loadTableOfContents());
        set.loadNodeTree(null);
        Node root = set.getRootNode();
        assertEquals(1, root.getUid());
        assertTrue(root.isGroup());
        assertEquals(Arrays.asList(2, 3), uids(root.getChildren()));
        assertEquals(Arrays.asList(11, 12), uids(set.findNode(2).getChildren()));

        Node arrest = set.findNode(11);
        assertTrue(arrest.isDocument());
        assertEquals("heart.png", arrest.getIcon().getName());
        assertTrue(arrest.getFormularyCardAdult().contains("Adult"));
        ContentFile.Hyperlink link = arrest.requireFile().getHyperlinks().get(0);
        assertEquals(Integer.valueOf(12), link.getTargetUID());
        assertEquals(0, link.getPageNumber());
        assertEquals("https://www.stroke.example/scale",
                set.findNode(21).requireFile().getHyperlinks().get(0).getTargetURI());
        assertEquals(3, set.getContentFiles().size());

        List<Contact> contacts = meta.getContacts();
        assertEquals("Alder General Hospital", contacts.get(0).getName());
        assertEquals("Main", contacts.get(0).getNumber().get(1).getLabel());
        assertEquals("Stroke Center", contacts.get(0).getCapability().get(1).getName());

        // Favorites of the tree are kept when the user data is read again; a vanished one is not.
        meta.loadUserSuppliedData();
        meta.getUserSuppliedData().getFavorites().addAll(Arrays.asList(21, 3, 999));
        meta.getUserSuppliedData().getNotes().put(21, "Check the scale");
        meta.saveUserSuppliedData();
        meta.clearUserSuppliedData();
        meta.loadUserSuppliedData();
        assertEquals(Arrays.asList(21, 3), meta.getUserSuppliedData().getFavorites());
        assertEquals("Check the scale", meta.getUserSuppliedData().getNotes().get(21));
    }

    @Test
    public void savedSetsRoundTripThroughTheAppsAdapters() throws Exception {
        DocumentSet documentSet = new DocumentSet(3001, 201);
        documentSet.setPubLevel(DocumentSet.PubLevel.QA);
        documentSet.setQaDate("2026-02-01");
        SetManager set = new SetManager(documentSet);
        set.setReceiptAcknowledgedDate("2026-03-04");
        set.setHasRestrictedNodes(true);
        SetMeta setMeta = new SetMeta(201, 2);
        setMeta.setSetName("Birch County");
        SetMetaManager meta = new SetMetaManager(setMeta, set);
        meta.setRestrictedSHA256Entered("ab12");
        meta.setNeedsUpdate(true);
        meta.setHasStrippedContacts(true);

        JsonAdapter<SetMetaManager> adapter =
                new Moshi.Builder().add(new SetMetaAdapterFactory()).build().adapter(SetMetaManager.class);
        String json = adapter.toJson(meta);
        assertTrue(json, json.contains("\"pubLevel\":2"));

        SetMetaManager back = adapter.fromJson(json);
        assertEquals("Birch County", back.getSetMeta().getSetName());
        assertEquals("ab12", back.getName());
        assertTrue(back.getChanged());
        assertTrue(back.getHasNotedContact());
        assertFalse(back.getHasFavoriteContact());
        SetManager backSet = back.getManager();
        assertEquals(3001, backSet.getDocumentSet().getId());
        assertEquals(DocumentSet.PubLevel.QA, backSet.getDocumentSet().getPubLevel());
        assertEquals("2026-03-04", backSet.getName());
        assertTrue(backSet.isRestricted());
        assertFalse(backSet.isStripped());
    }

    private static List<Integer> uids(List<Node> nodes) {
        List<Integer> uids = new ArrayList<>();
        for (Node node : nodes) uids.add(node.getUid());
        return uids;
    }
}
