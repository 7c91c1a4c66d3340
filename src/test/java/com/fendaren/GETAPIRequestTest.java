/*
 * Checks against a stub server that GETAPIRequest hands a good answer and a 404 to the right
 * FetchDataListener method. The listener only records what it gets in the three fields. JUnit
 * builds a fresh instance for each test, so the fields start as false and null.
 */
package com.fendaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.fendaren.helper.FetchDataListener;
import com.fendaren.helper.GETAPIRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GETAPIRequestTest extends ServerTest {

    private boolean started;
    private JSONObject data;
    private String failure;

    private final FetchDataListener listener = new FetchDataListener() {
        @Override
        public void onFetchStart() {
            started = true;
        }

        @Override
        public void onFetchComplete(JSONObject json) {
            data = json;
        }

        @Override
        public void onFetchFailure(String msg) {
            failure = msg;
        }
    };

    @Test
    public void aGoodAnswerReachesOnFetchComplete() throws Exception {
        new GETAPIRequest().request(RuntimeEnvironment.getApplication(), listener, "categories/data?ver=1");
        // No wait is needed here: request calls onFetchStart before it queues the GET.
        assertTrue(started);
        // The answer arrives later on the main thread, so the test polls for it.
        waitFor(() -> data != null);
        assertEquals("Cats", data.getJSONArray("categories").getJSONObject(0).getString("catname"));
    }

    @Test
    public void aPathTheServerDoesNotKnowReachesOnFetchFailure() throws Exception {
        new GETAPIRequest().request(RuntimeEnvironment.getApplication(), listener, "nothing/here");
        waitFor(() -> failure != null);
        // GETAPIRequest puts the status code into the failure text, which also serves as the
        // assertion's message.
        assertTrue(failure, failure.contains("404"));
        // onFetchComplete was never called, so data stays null.
        assertEquals(null, data);
    }
}
