/*
 * Exercises SearchCollectionLoader against a server bound to the port taken from the API_BASE_URL
 * property. One test uses ContentServer answering normally; the other uses a bare HttpServer that
 * fails every request. The first test collects the loader's result through its listener and checks
 * where the matched work sits in the portrait layout. The second needs only a non-null error on
 * the result.
 */
package com.cyrelor.reader;

import static com.cyrelor.TestSupport.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrelor.base.Application;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.stub.ContentServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Search: the loader asks the content server and lays out the works whose name matches. */
    @Test
    public void searchLaysOutTheMatchingWork() throws Exception {
        // Binding to the configured port lets the loader's requests reach the local server without
        // changing the app's settings.
        URI api = URI.create(Application.appProperties.getProperty("API_BASE_URL"));
        ContentServer server = ContentServer.start(api.getPort());
        try {
            // An AtomicReference makes a result set on one thread visible to the polling loop on
            // another.
            AtomicReference<CollectionLayouts.CollectionResult> result = new AtomicReference<>();
            SearchCollectionLoader loader =
                    new SearchCollectionLoader(RuntimeEnvironment.getApplication(), "#3");
            loader.registerListener(0, (l, data) -> result.set(data));
            loader.startLoading();
            // Up to 200 rounds of 10 ms, about two seconds, idling the main looper so a result
            // posted there gets delivered.
            for (int i = 0; i < 200 && result.get() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Index 1, not 0, is expected to hold the first SlotRow; the cast throws if the layout
            // differs.
            CollectionLoader.SlotRow row = (CollectionLoader.SlotRow) result.get().portraitRows.get(1);
            assertEquals("w-3", ((Slot) row.getFirst()).item.id);
        } finally {
            server.stop();
        }
    }

    /** A search the server answers with an error status delivers an error. */
    @Test
    public void searchErrorStatusDeliversAnError() throws Exception {
        URI api = URI.create(Application.appProperties.getProperty("API_BASE_URL"));
        HttpServer server = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 500 status with no body, and closing the exchange ends the
            // response.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            assertNotNull(load(new SearchCollectionLoader(RuntimeEnvironment.getApplication(), "#3")).error);
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
