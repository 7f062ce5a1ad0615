/*
 * Checks Play subscriptions through the page's FilmikingBilling methods, against the catalogue and
 * purchases that Store sets up. Each test fills the catalogue, opens the activity and compares the
 * events passed to filmikingBilling. Store's state is static, so reset runs after each test.
 */
package com.dordalio.filmiking;

import static org.junit.Assert.*;

import com.android.billingclient.api.Store;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Play subscriptions through the page's FilmikingBilling interface, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @After
    public void emptyStore() { Store.reset(); }

    /** Makes one call and returns the event handed to the page, with ' for ". */
    private static String ask(MainActivity a, String method, Object... args) throws Exception {
        Page.scripts.clear();
        Page.call(a, "FilmikingBilling", method, args);
        String s = Page.waitFor("filmikingBilling(");
        // Takes the text from the first "(" up to the last character, which drops the wrapping
        // call and keeps only the event JSON.
        return s.substring(s.indexOf('(') + 1, s.length() - 1).replace('"', '\'');
    }

    @Test
    public void unpaidStoreListsPlansAndCancelsBuying() throws Exception {
        Store.product("basic", "Free", "$4.99");
        Store.product("pro");
        Store.product("max", "$9.99");
        MainActivity a = Page.open(null);
        assertEquals("{'type':'products','items':[]}", ask(a, "products", "none"));
        // basic has not been queried yet, so buying it fails with code -1.
        assertTrue(ask(a, "buy", "basic", "acct").startsWith("{'type':'error','code':-1,"));
        // Names are split at commas and trimmed, and max, not asked for, is absent. basic is
        // priced $4.99 rather than its leading Free phase. pro has no offer, so its price is
        // empty.
        assertEquals("{'type':'products','items':[{'id':'basic','price':'$4.99'},{'id':'pro','price':''}]}",
                ask(a, "products", "basic, pro"));
        assertEquals("{'type':'cancelled'}", ask(a, "buy", "basic", "acct"));
        assertEquals("{'type':'owned','items':[]}", ask(a, "restore"));
    }

    @Test
    public void callsMadeWhileConnectingAllRun() throws Exception {
        MainActivity a = Page.open(null);
        // The two calls are sent back to back right after launch. The test waits for the later
        // restore event, then requires that the products event was also heard and no error was.
        Page.call(a, "FilmikingBilling", "products", "basic");
        Page.call(a, "FilmikingBilling", "restore");
        Page.waitFor("\"owned\"");
        String heard = Page.scripts.toString();
        assertTrue(heard.contains("\"products\""));
        assertFalse(heard.contains("\"error\""));
    }

    @Test
    public void paidStoreReportsPendingAndPurchasedPlans() throws Exception {
        Store.product("basic", "$4.99");
        Store.pay(true);
        MainActivity a = Page.open(null);
        // Queried first so that buy can find the product.
        ask(a, "products", "basic");
        assertEquals("{'type':'pending'}", ask(a, "buy", "basic", "acct"));
        Store.pay(false);
        assertEquals("{'type':'purchase','productId':'basic','token':'token1'}", ask(a, "buy", "basic", "acct"));
        // The pending purchase is held too, and restore leaves it out.
        assertEquals("{'type':'owned','items':[{'productId':'basic','token':'token1'}]}", ask(a, "restore"));
        Page.call(a, "FilmikingBilling", "acknowledge", "token1");
        Page.run(100);
        // The acknowledge result is only logged, here with code 0.
        assertTrue(ShadowLog.getLogsForTag("Filmiking").stream().anyMatch(l -> l.msg.equals("acknowledge 0")));
    }
}
