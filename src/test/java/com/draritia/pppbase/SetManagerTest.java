/*
 * Builds a SetManager and SetMetaManager by hand, with no server, and copies in the toc.xml of set
 * 101's document set 1001 from stubs/data. It checks what is read from that file: the node tree
 * with its order, icons and formulary text, hyperlinks to nodes and to web addresses, the content
 * files and the contacts. It then writes favorites and a note, clears them from memory and reads
 * them back to see what is kept.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draritia.pppbase.models.Contact;
import com.draritia.pppbase.models.ContentFile;
import com.draritia.pppbase.models.DocumentSet;
import com.draritia.pppbase.models.Node;
import com.draritia.pppbase.models.SetMeta;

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
 * 12).
 */
@RunWith(RobolectricTestRunner.class)
public class SetManagerTest {
    /**
     * DataManager.tabActivity is static, so it is cleared after the test; otherwise the activity
     * built here would stay reachable from other tests.
     */
    @After
    public void forgetActivity() {
        DataManager.tabActivity = null;
    }

    @Test
    public void tableOfContentsBecomesTheNodeTree() throws Exception {
        // The set's files live in the app's files folder, which Util finds through the activity.
        DataManager.tabActivity = Robolectric.buildActivity(TabsFragmentActivity.class).get();

        // Document set 9001 belongs to set 901. Registering the meta manager under 901 in
        // DataManager lets lookups by set id find it.
        SetManager set = new SetManager(new DocumentSet(9001, 901));
        SetMetaManager meta = new SetMetaManager(new SetMeta(901, 1), set);
        DataManager.shared().getSetMetaManagers().put(901, meta);
        // The folder is created first because Files.copy does not create parent folders. The copy
        // also fails if toc.xml is already there.
        set.getSetDirectory().mkdirs();
        Files.copy(new File("stubs/data/sets/101/1001/toc.xml").toPath(),
                new File(set.getSetDirectory(), "toc.xml").toPath());

        // loadTableOfContents reports success as a boolean. After loadNodeTree(null), the tree is
        // read through getRootNode and findNode by uid.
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
        // A hyperlink to another node carries its uid, here 12, and page number 0.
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
        // Saved as [21, 3, 999], the favorites come back as [21, 3]. Order is kept, and the note
        // on 21 survives.
        assertEquals(Arrays.asList(21, 3), meta.getUserSuppliedData().getFavorites());
        assertEquals("Check the scale", meta.getUserSuppliedData().getNotes().get(21));
    }

    /**
     * Collects uids in list order, so the assertions compare the exact order of the children.
     */
    private static List<Integer> uids(List<Node> nodes) {
        List<Integer> uids = new ArrayList<>();
        for (Node node : nodes) uids.add(node.getUid());
        return uids;
    }
}
