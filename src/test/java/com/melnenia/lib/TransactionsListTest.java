/*
 * Checks the transaction list request and the login behind it against the test server. list sends
 * one request, logs the callbacks in events and waits for two of them. It then turns the returned
 * transactions into description-and-amount strings. The tests seed the account's ledger and check
 * paging, search and refund filtering, the login-then-retry order in the server log, overlapping
 * logins, a wrong password, a stopped server and the test-mode host choice.
 */
package com.melnenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melnenia.lib.beans.TransactionEx;
import com.melnenia.lib.logic.BuildSetting;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.logic.Preferences;
import com.melnenia.lib.models.AuthModel;
import com.melnenia.lib.models.TransactionsListModel;
import com.melnenia.lib.rest.params.AuthParams;
import com.melnenia.lib.rest.params.GetTransactionsListExParams;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The transaction list, the login that its first request needs, the test mode. */
public class TransactionsListTest extends ServerTestBase {
    /**
     * Set by onSuccess and reset to null by each list call.
     */
    private List<TransactionEx> listed;

    private GetTransactionsListExParams params(String password, int count, int offset, String searchText, boolean withoutRefunds) {
        GetTransactionsListExParams params = new GetTransactionsListExParams();
        params.setLogin(LOGIN);
        params.setPassword(password);
        params.setCount(count);
        params.setOffset(offset);
        params.setSearchText(searchText);
        params.setWithoutRefunds(withoutRefunds);
        return params;
    }

    private List<String> list(GetTransactionsListExParams params) throws Exception {
        events.clear();
        // Reset so an error run cannot return the transactions of an earlier call.
        listed = null;
        MelneNiaApi.getInstance().getTransactionsEx(activity, params, new TransactionsListModel.TransactionsListExCallback() {
            @Override
            public void onSuccess(List<TransactionEx> transactions) {
                listed = transactions;
                events.add("onSuccess");
            }

            @Override
            public void transactionError(String error) {
                events.add("transactionError " + error);
            }

            @Override
            public void onTransactionSended() {
                events.add("onTransactionSended");
            }

            @Override
            public void onAuthError(String error) {
                events.add("onAuthError " + error);
            }
        });
        // Waits for two events, as each run checked here logs onTransactionSended and then one
        // final callback.
        waitFor(() -> events.size() > 1);
        List<String> numbers = new ArrayList<>();
        // A missing list counts as empty, so the error tests get an empty result rather than a
        // null.
        for (TransactionEx transaction : listed == null ? new ArrayList<TransactionEx>() : listed) {
            // Each entry becomes description and amount, e.g. "Чай 25.50" for the 25.50 payment.
            numbers.add(transaction.getDescription() + " " + transaction.getAmount());
        }
        return numbers;
    }

    @Test
    public void listsPagesSearchesAndLeavesOutRefunds() throws Exception {
        account.ledger.recordPayment("5", "Чай", "4111111111111111", "VISA");
        String tea = account.ledger.recordPayment("25.50", "Чай", "5500000000000004", "MASTERCARD").number;
        account.ledger.recordPayment("10", "Кофе", "4111111111111111", "VISA");
        account.ledger.recordPayment("7", "Чай", "4111111111111111", "VISA");
        // The refund is recorded last, so the ledger holds five entries, one of them the refund of
        // the 25.50 payment.
        account.ledger.recordRefund(tea, "25.50");

        // Newest first, teas without the refund are 7, 25.50 and 5: the second page of one.
        assertEquals(List.of("Чай 25.50"), list(params(PASSWORD, 1, 1, "чай", true)));
        assertEquals(List.of("onTransactionSended", "onSuccess"), events);
        // The returned entry carries the masked number and card label of the 25.50 payment.
        assertEquals("550000******0004 MASTERCARD", listed.get(0).getPan() + " " + listed.get(0).getCardLabel());
    }

    @Test
    public void firstRequestLogsInAndIsSentAgain() throws Exception {
        account.ledger.recordPayment("10", "Кофе", "4111111111111111", "VISA");

        assertEquals(List.of("Кофе 10.00"), list(params(PASSWORD, 10, 0, null, false)));
        // The first list request is answered 401, the library logs in, then repeats the list
        // request, which succeeds.
        assertEquals(List.of("payment/listEx 401", "auth/login 0", "payment/listEx 0"), server.log);
        // The password must not appear in any address the server received.
        assertFalse(server.addresses.toString().contains(PASSWORD));
    }

    @Test
    public void loginRetriedFromItsErrorIsSentAndAnotherLoginMeanwhileIsRefused() throws Exception {
        Global.setAuthParams(activity, new AuthParams(LOGIN, PASSWORD));
        AuthModel.getInstance().auth(LOGIN, "wrong", activity, new AuthModel.Callback() {
            public void success() { events.add("first success"); }
            public void error(String error) {
                events.add("first " + error);
                // The retry starts from inside the failure callback, as the first login is ending,
                // and still succeeds.
                AuthModel.getInstance().auth(LOGIN, PASSWORD, activity, new AuthModel.Callback() {
                    public void success() { events.add("retry success"); }
                    public void error(String error) { events.add("retry " + error); }
                });
            }
        });
        // Started while the first login is still running, this login for another user is refused
        // at once, so its error is logged first.
        AuthModel.getInstance().auth("other", "other", activity, new AuthModel.Callback() {
            public void success() { events.add("other success"); }
            public void error(String error) { events.add("other " + error); }
        });
        // Three events: the refusal, the first login's error and the retry's success.
        waitFor(() -> events.size() > 2);
        assertEquals(List.of("other Выполняется авторизация другого пользователя. Повторите попытку.",
                "first Неверный логин или пароль", "retry success"), events);
    }

    @Test
    public void wrongPasswordEndsInAuthError() throws Exception {
        list(params("wrong", 10, 0, null, false));
        assertEquals(List.of("onTransactionSended", "onAuthError Неверный логин или пароль"), events);
        // A second identical run gives the same two events, so a failed login leaves the next
        // request behaving the same way.
        list(params("wrong", 10, 0, null, false));
        assertEquals(List.of("onTransactionSended", "onAuthError Неверный логин или пароль"), events);
    }

    @Test
    public void unreachableServerEndsInConnectionError() throws Exception {
        // With the server stopped the request cannot connect; the error text is the library's
        // no-connection string resource.
        server.stop();
        list(params(PASSWORD, 10, 0, null, false));
        assertEquals(List.of("onTransactionSended", "transactionError " + activity.getString(R.string.error_not_connection_inet)), events);
    }

    @Test
    public void testModeChoosesTheTestHost() {
        // Clearing the address that startServer set lets the test-mode flag decide the host.
        Preferences.instance(activity).setParamPref(BuildSetting.SERVER_ADDRESS_PREF, null);
        MelneNiaApi.getInstance().changeTestMode(activity, true);
        // Test mode on and off select different hosts; the scheme is https.
        assertEquals("apitest1.vendor.example", BuildSetting.getAuthority(activity));
        MelneNiaApi.getInstance().changeTestMode(activity, false);
        assertEquals("api.vendor.example", BuildSetting.getAuthority(activity));
        assertEquals("https", BuildSetting.getScheme(activity));
    }
}
