/*
 * Runs BillingHelper under Robolectric and expects each callback only after the main looper is
 * idled. It also expects an operation started while another is pending to fail, resetAsyncState to
 * let a new one start, and each callback to be answered exactly once.
 */
package com.landatra.webview.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    @Test
    public void answersLaterOneOperationAtATimeAndOnlyItsOwnResults() {
        BillingHelper helper = new BillingHelper(RuntimeEnvironment.getApplication(), "");
        List<BillingResult> answers = new ArrayList<>();
        helper.startSetup(answers::add);
        helper.queryInventoryAsync((result, inventory) -> answers.add(result));
        // Nothing may be answered before the looper runs, so both callbacks have to be posted to
        // the main looper rather than called inline.
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.get(0).isSuccess());
        // The query was issued while setup was still pending, so it is expected to fail.
        assertTrue(answers.get(1).isFailure());

        helper.queryInventoryAsync((result, inventory) -> answers.add(result));
        helper.queryInventoryAsync((result, inventory) -> answers.add(result));
        // Reset clears the pending flag, so the third query may start even though the first is
        // still queued.
        helper.resetAsyncState();
        helper.queryInventoryAsync((result, inventory) -> answers.add(result));
        shadowOf(Looper.getMainLooper()).idle();
        // Answers are expected in call order: the first query succeeds, the second fails as busy,
        // and the post-reset query succeeds.
        assertTrue(answers.get(2).isSuccess());
        assertTrue(answers.get(3).isFailure());
        assertTrue(answers.get(4).isSuccess());

        // No purchase flow was started, so this result is expected to be left unhandled.
        assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, new Intent()));
        helper.consumeAsync(new Purchase("gold", "order", "not a token", ""), (purchase, result) -> answers.add(result));
        shadowOf(Looper.getMainLooper()).idle();
        // The token belongs to no owned purchase, so consuming it is expected to fail.
        assertTrue(answers.get(5).isFailure());
        // Six answers for six operations shows that no callback fired twice.
        assertEquals(6, answers.size());
    }
}
