/*
 * Tests the questions-and-answers screen that opens when the Q&A count on the product detail is
 * tapped. A subscriber on the application's event bus records the offset of each
 * GetProductQnAJob.Success, so the tests check which pages were fetched as well as what was drawn.
 * The list's first child is a header: clicking it opens the sort dialog, and questions() reads
 * only the rows after it. A sort is chosen through the dialog's item list and confirmed with its
 * positive button, and scrolling to the end fetches the next page.
 */
package com.evvotor.quickshop.product;

import static com.evvotor.quickshop.product.ProductScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.StubServerTest;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.product.detail.ProductSubDetailsActivity;
import com.evvotor.quickshop.product.detail.job.GetProductQnAJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductQnATest extends StubServerTest {

    @Test
    public void questionsOpenFromTheDetailWithTheirAnswers() {
        // Goes through the detail screen as a person would: the count is tapped and the started
        // sub screen is launched.
        ProductSubDetailsActivity qna = ProductScreens.sub("10001", R.id.product_detail_num_of_qna);
        ViewGroup list = ProductScreens.list(qna);
        // Four children are the header plus the product's three questions.
        Screens.waitFor(() -> list.getChildCount() == 4);

        assertEquals("Questions and answers (3)", qna.getTitle().toString());
        assertEquals("[What is the spout reach?, Is it suitable for a combi boiler?, Does it come with flexible tails?]",
                questions(list).toString());
        // Index 3 is the third question, because the header sits at index 0.
        View tails = list.getChildAt(3);
        assertEquals("2 answers", text(tails, R.id.product_detail_qna_answer));
        assertEquals("10 Mar 2024 | Newbuild | Derby", text(tails, R.id.question_detail_text_view));
        assertEquals("I need to connect to 15mm pipe.", text(tails, R.id.question_detail_text_detail));
        ViewGroup answers = tails.findViewById(R.id.product_detail_qna_layout_holder);
        View first = answers.getChildAt(1);
        assertEquals("Yes, two 15mm flexible tails are in the box.", text(first, R.id.question_detail_qna_answer_text));
        // The trailing separator with nothing after it is part of the text expected for this
        // answer.
        assertEquals("11 Mar 2024 | Evvotor Team | ", text(first, R.id.question_detail_qna_answer_info));
        assertEquals("9 of 9 found this helpful", text(first, R.id.question_detail_qna_answer_helpful_rating));
        assertEquals("Mine had them, about 300mm long.", text(answers.getChildAt(2), R.id.question_detail_qna_answer_text));
    }

    @Test
    public void eachSortChoiceReordersTheListAndPagingKeepsIt() {
        // Registered before any screen opens, so the detail's own count request is recorded as
        // well.
        Pages pages = new Pages();
        ((EvvotorApplication) RuntimeEnvironment.getApplication()).getEventBus().register(pages);
        ProductSubDetailsActivity qna = ProductScreens.sub("10004", R.id.product_detail_num_of_qna);
        ViewGroup list = ProductScreens.list(qna);
        // Product 10004 has 22 questions. The first page holds 20, which with the header makes 21
        // children.
        Screens.waitFor(() -> list.getChildCount() == 21);
        assertEquals("Cable question 22?", questions(list).get(0));

        // Sort choice 2 puts question 1 first.
        sortBy(list, 2);
        Screens.waitFor(() -> "Cable question 1?".equals(questions(list).get(0)));
        // The next page, at offset 20, adds the last two rows (21 + 2 = 23). Question 22 landing
        // at index 21 shows the chosen order holds across pages.
        ProductScreens.scrollToEnd(qna);
        Screens.waitFor(() -> list.getChildCount() == 23);
        assertEquals("Cable question 22?", questions(list).get(21));

        // Choice 4 narrows the list to two questions, so the header plus two rows gives three
        // children.
        sortBy(list, 4);
        Screens.waitFor(() -> list.getChildCount() == 3);
        assertEquals("[Cable question 3?, Cable question 20?]", questions(list).toString());
        // Choice 0 brings back all 22 questions, first page only, and the title count is checked
        // against that total.
        sortBy(list, 0);
        Screens.waitFor(() -> list.getChildCount() == 21);
        assertEquals("Questions and answers (22)", qna.getTitle().toString());

        sortBy(list, 1);
        Screens.waitFor(() -> list.getChildCount() == 3);
        assertEquals("[Cable question 3?, Cable question 20?]", questions(list).toString());
        // Choice 3 lists the same two questions that choices 1 and 4 kept ahead of the rest.
        sortBy(list, 3);
        Screens.waitFor(() -> list.getChildCount() == 21);
        assertEquals("[Cable question 3?, Cable question 20?, Cable question 1?]", questions(list).subList(0, 3).toString());
        ProductScreens.scrollToEnd(qna);
        Screens.waitFor(() -> list.getChildCount() == 23);
        // Runs the looper for a while so that any extra page request would still reach
        // pages.offsets before the check.
        ProductScreens.settle();
        // the detail's count, the first page, each sort's first page and one page per scroll
        assertEquals("[0, 0, 0, 20, 0, 0, 0, 20]", pages.offsets.toString());
    }

    @Test
    public void theWholeHeaderOpensTheSortChoicesOnTheSortInForce() {
        ProductSubDetailsActivity qna = ProductScreens.sub("10004", R.id.product_detail_num_of_qna);
        ViewGroup list = ProductScreens.list(qna);
        Screens.waitFor(() -> list.getChildCount() == 21);

        // a tap in the header's margin, beside the spinner
        View header = list.getChildAt(0);
        // A down event and an up event 50 ms later at (2, 2) make a tap near the header's corner.
        // This checks that the whole header, not only its spinner, opens the dialog.
        header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 2, 2, 0));
        // Runs the looper once so the posted click handling shows the dialog.
        Screens.waitFor(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());

        // a choice cancelled, then OK with none made, keeps the newest first
        shadowOf(dialog).clickOnItem(4);
        // Cancelling throws away the choice made just before.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.waitFor(() -> true);
        list.getChildAt(0).performClick();
        // Confirming with nothing picked must leave the order as it was.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProductScreens.settle();
        // Still the header and the first page of 20, with the newest question first, so no resort
        // took place.
        assertEquals(21, list.getChildCount());
        assertEquals("Cable question 22?", questions(list).get(0));
    }

    /** Hears the question pages the screens get. */
    public static class Pages {
        /**
         * Synchronized because EventBus delivers to a default-mode subscriber on the posting
         * thread, which may not be the thread the test reads from.
         */
        final List<Integer> offsets = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void on(GetProductQnAJob.Success page) {
            offsets.add(page.getOffset());
        }
    }

    /**
     * Each sort opens a fresh dialog from the header and picks an item by its position in the
     * dialog's list.
     */
    private static void sortBy(ViewGroup list, int choice) {
        list.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(choice);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static List<String> questions(ViewGroup list) {
        List<String> questions = new ArrayList<>();
        // Starts at 1 to skip the header row.
        for (int i = 1; i < list.getChildCount(); i++) {
            questions.add(text(list.getChildAt(i), R.id.product_detail_qna_question));
        }
        return questions;
    }
}
