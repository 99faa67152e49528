/*
 * Checks the rules the list jobs follow against the app's database: how a new list's temporary
 * name is picked, how lists merge, how entered codes and quantities become items, and how the item
 * DAO filters and orders. Each test starts from empty tables and seeds lists through ListData. It
 * queues jobs on the Loading job manager as the screens do, then polls the database with
 * Screens.waitFor, because the jobs run in the background. ProjectModel wraps a list and its items
 * to compute totals and counts.
 */
package com.evvotor.quickshop.project;

import static com.evvotor.quickshop.project.ListData.app;
import static com.evvotor.quickshop.project.ListData.item;
import static com.evvotor.quickshop.project.ListData.items;
import static com.evvotor.quickshop.project.ListData.list;
import static com.evvotor.quickshop.project.ListData.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.StubServerTest;
import com.evvotor.quickshop.app.base.BaseJob;
import com.evvotor.quickshop.app.base.JobQueueName;
import com.evvotor.quickshop.product.db.ProductItem;
import com.evvotor.quickshop.product.db.ProductItemDao;
import com.evvotor.quickshop.project.db.ProjectItem;
import com.evvotor.quickshop.project.job.CreateProductJob;
import com.evvotor.quickshop.project.job.CreateProjectJob;
import com.evvotor.quickshop.project.job.MergeProjectJob;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the list jobs rest on, with the jobs run as the screens queue them. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListRulesTest extends StubServerTest {

    @Before
    public void emptyDatabase() throws Exception {
        ListData.clear();
    }

    private static void queue(BaseJob job) {
        // addJobInBackground returns at once, so each test observes the outcome only by polling.
        app().getJobManager(JobQueueName.Loading).addJobInBackground(job);
    }

    /**
     * The model holds the items read at this moment and does not see changes made by later jobs.
     */
    private static ProjectModel model(ProjectItem list) {
        return new ProjectModel(list, items(list.getId()));
    }

    @Test
    public void aNewListTakesTheFirstFreeTemporaryNumber() throws Exception {
        // Numbers 1, 2 and 4 are taken and "Kitchen" takes none, so 3 is the first free number.
        list("My list 4");
        list("Kitchen");
        list("My list 2");
        list("My list 1");

        queue(new CreateProjectJob());

        Screens.waitFor(() -> named("My list 3") != null);
    }

    @Test
    public void mergingSumsEachCodeAcrossListsAndKeepsNotesApart() throws Exception {
        // A has 10001 ×2 and a note; B has 10001 ×3, 10002 ×1 and a note; C has 10001 ×1.
        ProjectItem a = list("A", "10001", 2, "hammer", 0);
        ProjectItem b = list("B", "10001", 3, "10002", 1, "hammer", 0);
        ProjectItem c = list("C", "10001", 1);

        queue(new MergeProjectJob(new ArrayList<>(List.of(model(a), model(b), model(c))), "All"));

        // Waits for both the new list and the removal of the last source list, so the merge has
        // finished.
        Screens.waitFor(() -> named("All") != null && named("C") == null);
        int all = named("All").getId();
        // 2 + 3 + 1 = 6 across the three lists.
        assertEquals(6, item(all, "10001").getQuantity());
        assertEquals(1, item(all, "10002").getQuantity());
        // Notes are not merged with each other, so the two "hammer" notes stay as separate items.
        assertEquals(List.of("hammer", "hammer"), items(all).stream().filter(i -> i.getSku().isEmpty())
                .map(ProductItem::getNote).collect(Collectors.toList()));
        // Four items: one for each of the two codes plus the two notes.
        assertEquals(4, items(all).size());
        assertNull(named("A"));
        // The source lists are deleted, and so are their items.
        assertTrue(items(a.getId()).isEmpty() && items(b.getId()).isEmpty() && items(c.getId()).isEmpty());
    }

    @Test
    public void onlyACodeWithAQuantityIsCompleteAndACodeWithoutOneIsKeptAsANote() throws Exception {
        int list = list("Kitchen").getId();
        // A code with a quantity becomes a coded item. The empty quantity and the plain word
        // further down both end up as notes, as the checks below show.
        queue(new CreateProductJob(list, "10001", "2"));
        queue(new CreateProductJob(list, "AB12", "1"));
        queue(new CreateProductJob(list, "10002", ""));
        queue(new CreateProductJob(list, "hammer", "3"));
        // Each entry is a separate job, so the test waits until all four items exist.
        Screens.waitFor(() -> items(list).size() == 4);

        assertTrue(item(list, "10001").isProductComplete());
        assertTrue(item(list, "AB12").isProductComplete());
        List<ProductItem> notes = items(list).stream().filter(i -> i.getSku().isEmpty()).collect(Collectors.toList());
        assertEquals(List.of("10002", "hammer"), notes.stream().map(ProductItem::getNote).collect(Collectors.toList()));
        assertFalse(notes.get(0).isProductComplete() || notes.get(1).isProductComplete());
        ProjectModel kitchen = model(named("Kitchen"));
        assertEquals(4, kitchen.getTotalProductQuantity());
        // The two coded items count as complete and the two notes as missing information.
        assertEquals(2, kitchen.getCompletedProductCount());
        assertEquals(2, kitchen.getMissingInfoCount());

        // the same code again without a quantity is a note of its own; the item keeps its code
        queue(new CreateProductJob(list, "10001", ""));
        Screens.waitFor(() -> items(list).size() == 5);
        // The existing item's quantity is still 2, so the repeat without a quantity was not added
        // onto it.
        assertEquals(2, item(list, "10001").getQuantity());
    }

    @Test
    public void productQueriesKeepToTheirListAndExactCodeAndPredictionsComeNewestFirst() throws Exception {
        // List A holds one coded item and two notes.
        ProjectItem a = list("A", "10001", 2, "hammer", 0, "nails", 0);
        list("B", "10001", 4);
        list("C", "10002", 1);
        ProductItemDao dao = app().getDatabase().getProductItemDao();

        assertEquals(3, dao.queryForListId(a.getId()).size());
        // Only list A is searched, so B's 10001 ×4 is left out and A's quantity of 2 is returned.
        List<ProductItem> bySku = dao.queryForSku("10001", a.getId());
        assertEquals(1, bySku.size());
        assertEquals(2, bySku.get(0).getQuantity());
        // Matching is exact: a prefix of a code finds nothing.
        assertTrue(dao.queryForSku("1000", a.getId()).isEmpty());
        assertTrue("a note has no code to match", dao.queryForSku("", a.getId()).isEmpty());
        // Newest first: list C was created last, and ListData.list sleeps between lists so the
        // times differ.
        assertEquals("10002", dao.queryForAllSortByDate().get(0).getSku());
    }
}
