/*
 * Robolectric tests that drive the bathroom screens against the stub backend that Host supplies.
 * Users are signed in through Host, and bathrooms and products are created through the app's own
 * RoutineApi. The tests then click views and check both what the screens show and the backend's
 * request log and stored state. The static helpers call, bathroom, product, sheet and category are
 * shared building blocks, with call turning the callback api into a blocking value. tearDown runs
 * settle so that answers still in flight cannot reach the next test.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvoza.api.RoutineApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.ProductItem;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineCategory;
import com.lanvoza.model.RoutineProduct;
import com.lanvoza.tools.UserUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import backendstub.Backend;

/** The bathroom: list, create, categories, invite, members, join by link. */
@RunWith(RobolectricTestRunner.class)
public class BathroomTest {

    /**
     * Stub backend whose requests() log and state maps the assertions read.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    @After
    public void tearDown() throws Exception {
        settle(backend);
    }

    /** Lets the answers still on their way reach their screens, so that none lands in the next test. */
    static void settle(Backend backend) throws InterruptedException {
        // Request count at the start of a round; the loop ends only after a full round (300 ms
        // sleep plus a Host.until pass) in which no new request was logged, e.g. 5 then 7 loops
        // again, 7 then 7 stops.
        int seen;
        do {
            seen = backend.requests().size();
            Thread.sleep(300);
            Host.until(() -> true);
        } while (seen != backend.requests().size());
    }

    /** What the app's own api call gives the delegate (its result, or "ok" for none); an error fails. */
    static <T> T call(Consumer<ApiDelegate<T>> api) throws InterruptedException {
        // Stays null until a delegate callback runs, so a non-null value means the api has
        // answered.
        AtomicReference<Object> answer = new AtomicReference<>();
        api.accept(new ApiDelegate<T>() {
            @Override
            public void apiResult(T result) {
                // A null result is stored as "ok" so completion is still visible to the wait
                // below; it is turned back into null on return.
                answer.set(result == null ? "ok" : result);
            }

            @Override
            public void apiError(int code, String message) {
                // The error is stored rather than thrown, because the callback may run off the
                // test thread; it is rethrown below on the test thread with its code and message.
                answer.set(new AssertionError(code + " " + message));
            }
        });
        Host.until(() -> answer.get() != null);
        if (answer.get() instanceof AssertionError) throw (AssertionError) answer.get();
        return answer.get() instanceof String ? null : (T) answer.get();
    }

    /**
     * Creates a bathroom for whoever is signed in; the first one created gets backend id "1", as
     * later assertions expect.
     */
    static Routine bathroom(String title) throws InterruptedException {
        return call(d -> new RoutineApi().bathroomCreate(title, d));
    }

    /**
     * Opens home, picks the myBathroom menu entry, and returns the bathroom list screen that it
     * starts.
     */
    static BathroomActivity_ bathrooms() throws InterruptedException {
        return Host.menu(Host.home().get(), R.string.myBathroom, BathroomActivity_.class).get();
    }

    /**
     * Counts adapter items, i.e. rows loaded so far, not rows currently laid out.
     */
    static int rows(BathroomActivity_ screen) {
        return ((RecyclerView) screen.findViewById(R.id.recyclerViewBathrooms)).getAdapter().getItemCount();
    }

    @Test
    public void listShowsTheStartToAGuestAndTheUsersBathroomsPageByPage() throws Exception {
        // A guest gets the start view instead of a list.
        assertEquals(View.VISIBLE, bathrooms().findViewById(R.id.scrollView).getVisibility());

        Host.signIn("ana");
        Host.grantPremium("ana");
        Host.signIn("ana");
        // Twelve bathrooms: the first load shows 10, and scrolling to position 9, the last of
        // those, must fetch the other 2.
        for (int i = 1; i <= 12; i++) bathroom("Room " + i);
        BathroomActivity_ screen = bathrooms();
        Host.until(() -> rows(screen) == 10);
        RecyclerView list = screen.findViewById(R.id.recyclerViewBathrooms);
        list.scrollToPosition(9);
        Host.until(() -> rows(screen) == 12);

        list.scrollToPosition(0);
        Host.until(() -> list.findViewHolderForAdapterPosition(0) != null);
        // Position 0 is the first bathroom created, so its sheet opens with id "1".
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(FicheRoutineActivity_.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("id"));
    }

    /** The empty page after the last ends paging until an update rebuilds the list; a refused refresh stops spinning. */
    @Test
    public void pagingResumesAfterARebuildAndARefusedRefreshStops() throws Exception {
        Host.signIn("ana");
        Host.grantPremium("ana");
        Host.signIn("ana");
        for (int i = 1; i <= 12; i++) bathroom("Room " + i);
        BathroomActivity_ screen = bathrooms();
        RecyclerView list = screen.findViewById(R.id.recyclerViewBathrooms);
        Host.until(() -> rows(screen) == 10);
        list.scrollToPosition(9);
        Host.until(() -> rows(screen) == 12);
        list.scrollToPosition(11);
        // Scrolling to the last row asks for a third page; per the test's comment, that page is
        // empty and stops paging.
        Host.until(() -> searches() == 3);
        // Waits for the empty page to land before the broadcast, so it cannot arrive after the
        // rebuild and end paging again.
        settle(backend);
        screen.sendBroadcast(new Intent("com.lanvoza.UPDATE_ROUTINE").setPackage(screen.getPackageName()));
        // The update broadcast causes a fourth search, and the list is back to its first 10 rows.
        Host.until(() -> searches() == 4 && rows(screen) == 10);
        // Paging works again: a second page brings the count back to 12.
        list.scrollToPosition(9);
        Host.until(() -> rows(screen) == 12);

        // the session ran out meanwhile: the refresh is refused
        backend.state.sessions.clear();
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipeRefreshLayout);
        Host.pull(refresh);
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(refresh.isRefreshing());
    }

    private int searches() {
        // Matches the exact string the backend logs for a bathroom search.
        return (int) backend.requests().stream().filter(r -> r.equals("POST cosmetics.example/api/routine/bathroom/search")).count();
    }

    @Test
    public void createWithoutANameThenTheFreeLimitThenWithANameWhenPremium() throws Exception {
        Host.signIn("ana");
        BathroomActivity_ screen = bathrooms();
        Host.until(() -> screen.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        // A free user's start button creates a default-named bathroom and opens its sheet.
        screen.findViewById(R.id.buttonStart).performClick();
        FicheRoutineActivity_ sheet = Host.follow(screen, FicheRoutineActivity_.class).get();
        assertEquals("My bathroom", sheet.getRoutine().getTitle());
        assertEquals(1, rows(screen));

        screen.findViewById(R.id.floatingActionButton).performClick();
        // With one bathroom already, a free user gets the limit dialog and no second routine is
        // stored.
        assertEquals(screen.getString(R.string.alertNoPremiumBathroomLimit), Host.dialogMessage());
        assertEquals(1, backend.state.routines.size());

        Host.grantPremium("ana");
        Host.signIn("ana");
        BathroomActivity_ premium = bathrooms();
        Host.until(() -> rows(premium) == 1);
        // As premium, the add button asks for a name instead; the name field has the id
        // editTextReportError.
        premium.findViewById(R.id.floatingActionButton).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextReportError)).setText("Family");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Family", Host.follow(premium, FicheRoutineActivity_.class).get().getRoutine().getTitle());
        assertEquals(2, rows(premium));
        // The second bathroom gets backend id "2".
        assertTrue(backend.state.routines.get("2").get("title").asText().equals("Family"));
    }

    /**
     * Adds one product with only a name and a ddm. A non-null newCategory attaches one checked new
     * category, and null leaves categories unset. A ddm of 0 gives a product with no date; tests
     * pass a time in epoch seconds otherwise.
     */
    static void product(Routine bathroom, String name, String newCategory, long ddm) throws InterruptedException {
        RoutineProduct product = new RoutineProduct();
        ProductItem item = new ProductItem();
        item.setNom_produit(name);
        product.setProductItem(item);
        product.setDdm(ddm);
        if (newCategory != null) {
            RoutineCategory category = new RoutineCategory(newCategory);
            category.setChecked(true);
            product.setCategories(new ArrayList<>(List.of(category)));
        }
        BathroomTest.<Routine>call(d -> new RoutineApi().addProduct(bathroom, product, null, null, null, d));
    }

    /**
     * findViewsWithText matches case-insensitively on containment, so "Soap 1" also matches "Soap
     * 10" and "Soap 11".
     */
    static boolean shows(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** The bathroom's sheet as its row in the list opens it. */
    static FicheRoutineActivity_ sheet(String title) throws InterruptedException {
        // Waits for the title row to be bound before looking it up and clicking it.
        BathroomActivity_ list = bathrooms();
        Host.until(() -> shows(list, title));
        Host.row(list.findViewById(R.id.recyclerViewBathrooms), title).performClick();
        FicheRoutineActivity_ sheet = Host.follow(list, FicheRoutineActivity_.class).get();
        // Waits until the sheet has its routine and shows the title, since it loads
        // asynchronously.
        Host.until(() -> sheet.getRoutine() != null && shows(sheet, title));
        return sheet;
    }

    /** A category's page as its row on the bathroom's main page opens it. */
    static FicheRoutineActivity_ category(FicheRoutineActivity_ sheet, String name) throws InterruptedException {
        // Category rows sit in the sheet's product list, and clicking one opens another
        // FicheRoutineActivity_.
        Host.row(sheet.findViewById(R.id.recyclerViewProducts), name).performClick();
        return Host.follow(sheet, FicheRoutineActivity_.class).get();
    }

    @Test
    public void theMainPageShowsExpiringProductsAndTheCategoriesWhosePagesLoadOnScroll() throws Exception {
        Host.signIn("ana");
        Routine home = bathroom("Home");
        // Eleven undated soaps plus one product due in 10 days (now in seconds + 864000).
        for (int i = 1; i <= 11; i++) product(home, "Soap " + i, null, 0);
        product(home, "Sun cream", null, System.currentTimeMillis() / 1000 + 10 * 86400);
        FicheRoutineActivity_ sheet = sheet("Home");
        assertTrue(shows(sheet, "Sun cream"));
        // Only the product near its date is listed on the main page; no soap appears, not even
        // "Soap 10" or "Soap 11".
        assertFalse(shows(sheet, "Soap 1"));
        assertTrue(shows(sheet, "My products"));

        FicheRoutineActivity_ page = category(sheet, "My products");
        RecyclerView products = page.findViewById(R.id.recyclerViewProducts);
        // All 12 products arrive only after the category page fetches its second page.
        Host.until(() -> products.getAdapter().getItemCount() == 12);
        assertTrue(backend.requests().contains("GET cosmetics.example/api/routine/get/1/page/2"));
    }

    @Test
    public void renameThenDeleteACategory() throws Exception {
        Host.signIn("ana");
        Routine home = bathroom("Home");
        product(home, "Shampoo", "Shower", 0);
        FicheRoutineActivity_ page = category(sheet("Home"), "Shower");
        page.findViewById(R.id.buttonEditCategory).performClick();
        Host.choose(page.getString(R.string.modify));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextReportError)).setText("Bath");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the backend to store the new name before checking the page.
        Host.until(() -> backend.state.routines.get("1").get("bathroomCategories").get(0).get("name").asText().equals("Bath"));
        assertTrue(shows(page, "Bath"));

        page.findViewById(R.id.buttonEditCategory).performClick();
        Host.choose(page.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(page::isFinishing);
        // Deleting the category removes it and resets the product's category to 0.
        assertEquals(0, backend.state.routines.get("1").get("bathroomCategories").size());
        assertEquals(0, backend.state.routines.get("1").get("products").get(0).get("category").asInt());
    }

    @Test
    public void inviteThenRemoveAMemberAndAMemberLeaves() throws Exception {
        Host.signIn("ana");
        Routine home = bathroom("Home");
        Host.signIn("ben");
        // Ben and Cleo join with the bathroom's id and hash, giving two access entries.
        call(d -> new RoutineApi().joinInvite(home.getId(), home.getHash(), d));
        Host.signIn("cleo");
        call(d -> new RoutineApi().joinInvite(home.getId(), home.getHash(), d));

        Host.signIn("ana");
        FicheRoutineActivity_ sheet = sheet("Home");
        sheet.findViewById(R.id.linearLayoutInvite).performClick();
        Intent share = shadowOf(sheet).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The invite row shares the bathroom's invite link as plain text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(home.getInvite_link()));

        BathroomActivity_ list = bathrooms();
        Host.until(() -> shows(list, "Home"));
        Host.row(list.findViewById(R.id.recyclerViewBathrooms), "Home").findViewById(R.id.linearLayoutInvites).performClick();
        // One pass so the members dialog is showing before it is looked up.
        Host.until(() -> true);
        Host.row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ben").findViewById(R.id.imageViewRemove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing Ben leaves only Cleo's access entry.
        Host.until(() -> backend.state.routines.get("1").get("access").size() == 1);

        Host.signIn("cleo");
        FicheRoutineActivity_ member = sheet("Home");
        member.findViewById(R.id.buttonEdit).performClick();
        Host.choose(member.getString(R.string.leaveBathroom));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Leaving closes Cleo's sheet and empties the access list.
        Host.until(member::isFinishing);
        assertEquals(0, backend.state.routines.get("1").get("access").size());
    }

    @Test
    public void aGuestJoinsFromTheInviteLinkAfterSigningIn() throws Exception {
        Host.signIn("ana");
        Routine home = bathroom("Home");
        // Drops the local session, so the link is opened as a guest.
        UserUtils.getInstance(RuntimeEnvironment.getApplication()).removeUserSession();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(home.getInvite_link())).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves the activity that the manifest registers for the invite link, as a browser tap
        // would.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        link.setClassName(target.packageName, target.name);
        FicheRoutineActivity_ sheet = Robolectric.buildActivity(FicheRoutineActivity_.class, link).setup().get();
        // A guest opening the link is sent to the login screen first.
        assertEquals(LoginActivity_.class.getName(), shadowOf(sheet).getNextStartedActivity().getComponent().getClassName());

        Host.signIn("ben");
        // After signing in, this broadcast makes the waiting sheet retry the join and load the
        // bathroom.
        sheet.sendBroadcast(new Intent("com.lanvoza.REFRESH_AFTER_LOGIN").setPackage(sheet.getPackageName()));
        Host.until(() -> sheet.getRoutine() != null && shows(sheet, "Home"));
        assertEquals("ben", backend.state.routines.get("1").get("access").get(0).get("username").asText());
        BathroomActivity_ list = bathrooms();
        // The joined bathroom now appears in Ben's own list.
        Host.until(() -> rows(list) == 1);
    }
}
