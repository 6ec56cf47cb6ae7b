/*
 * Robolectric tests that drive the forum screens against the Backend from Host.backend(), which
 * each test calls first so that backend state and the app's singletons start fresh. post() and
 * comment() create data through the app's own TopicApi and CommentApi, then wait in Host.until
 * until the delegate answers. openForum() goes from the launcher through home to
 * MansonryActivity_. Tests click views, follow each started screen with Host.follow, and check
 * both the visible texts (texts, rows) and backend.state. post() and comment() sign in as their
 * author, so a test signs in as its own user only after them.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvoza.api.CommentApi;
import com.lanvoza.api.TopicApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.CommentDelegate;
import com.lanvoza.model.Comment;
import com.lanvoza.model.ProductComment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.Backend;

/** The forum: the timeline from home, posting and editing a topic, reading a topic and acting on it. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    @Test
    public void timelineShowsTopicsSearchesAndOpensOne() throws Exception {
        // Must come before any post: it waits for earlier tests' calls, resets backend state and
        // clears the user and history singletons.
        Backend backend = Host.backend();
        // Both topics are alice's, and post() leaves alice signed in, which is why bob signs in
        // only afterwards.
        post("alice", "Best serum for dry skin", "Which serum keeps the skin soft?", "skincare");
        post("alice", "Shampoo for curly hair", "Any mild shampoo?", "haircare");
        Host.signIn("bob");
        MansonryActivity_ forum = openForum();
        // The grid fills asynchronously; until() idles the main looper every 20 ms, for up to 30
        // s, until the title is among the grid's visible texts.
        Host.until(() -> texts(forum.findViewById(R.id.recyclerViewPhotos)).contains("Shampoo for curly hair"));
        assertTrue(texts(forum.findViewById(R.id.recyclerViewPhotos)).contains("Best serum for dry skin"));
        // equals, not contains: the four shortcuts must appear in exactly this order.
        Host.until(() -> texts(forum.findViewById(R.id.linearLayoutShortcuts)).equals(List.of("All discussions", "My discussions", "My favorites", "Followed users")));
        // the grid asks for the page after the last one at once; its (empty) answer comes before the search
        Host.until(() -> backend.requests().stream().filter("POST cosmetics.example/api/topic/search"::equals).count() == 2);
        // The request count shows only that the second page was sent; this pause gives its answer
        // time to arrive before the search.
        Thread.sleep(300);

        // These keywords give no result, so the grid shows the no-photo text and a suggestion row
        // instead.
        search(forum, "serumm");
        Host.until(() -> forum.findViewById(R.id.linearLayoutSuggestion).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, forum.findViewById(R.id.textViewNoPhoto).getVisibility());
        // Tapping the suggestion searches again; the wait below needs both conditions so that a
        // grid still holding the full list does not pass.
        forum.findViewById(R.id.textViewSuggestion).performClick();
        Host.until(() -> texts(forum.findViewById(R.id.recyclerViewPhotos)).contains("Best serum for dry skin")
                && !texts(forum.findViewById(R.id.recyclerViewPhotos)).contains("Shampoo for curly hair"));

        RecyclerView grid = forum.findViewById(R.id.recyclerViewPhotos);
        // After the filtered search the serum topic is the only row, so position 0 is that topic.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        TopicActivity_ topic = Host.follow(forum, TopicActivity_.class).get();
        Host.until(() -> "Which serum keeps the skin soft?".equals(((TextView) topic.findViewById(R.id.textViewPhrase)).getText().toString()));
        assertTrue(backend.requests().contains("POST cosmetics.example/api/topic/search"));
    }

    @Test
    public void betaThemesShowOnlyToBetaTesters() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("bob");
        MansonryActivity_ forum = openForum();
        // The filter menu item opens the theme list.
        shadowOf(forum).clickMenuItem(R.id.filter);
        Host.until(() -> rows(forum.findViewById(R.id.recyclerMansonryFilter)).contains("Makeup"));
        assertFalse(rows(forum.findViewById(R.id.recyclerMansonryFilter)).contains("Lab (beta)"));

        // The role is added only to bob's stored user; it reaches the app with the user that
        // signIn fetches and saves, hence the new sign-in and a new launch of the forum.
        backend.state.findUser("bob").withArray("roles").addObject().put("slug", "beta-testeur");
        Host.signIn("bob");
        MansonryActivity_ again = openForum();
        shadowOf(again).clickMenuItem(R.id.filter);
        Host.until(() -> rows(again.findViewById(R.id.recyclerMansonryFilter)).contains("Lab (beta)"));
    }

    @Test
    public void postATopicWithAPictureThenEditIt() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("bob");
        MansonryActivity_ forum = openForum();
        forum.findViewById(R.id.floatingActionButton).performClick();
        AddTopicActivity_ add = Host.follow(forum, AddTopicActivity_.class).get();
        // The spinner layout turns visible once the themes have loaded; sending before that would
        // post without a theme.
        Host.until(() -> add.findViewById(R.id.linearLayoutSpinner).getVisibility() == View.VISIBLE);
        EditText title = add.findViewById(R.id.editTextTopicTitle);
        ((EditText) add.findViewById(R.id.editTextTopicMessage)).setText("Which one does not shine?");
        // With an empty title the send is refused and the error is set at once, so no wait is
        // needed before the assert.
        shadowOf(add).clickMenuItem(R.id.send);
        assertNotNull(title.getError());
        title.setText("Sunscreen for oily skin");

        // the picture: the cropper hands back a file that the test makes
        add.findViewById(R.id.linearLayoutImageTopic).performClick();
        // The image goes into the app's cache directory, where the screen can read it back through
        // its file Uri.
        File picture = new File(add.getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only the Uri of the file matters to the screen; the other fields of the crop result are
        // empty values.
        Intent cropped = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(null, Uri.fromFile(picture), null, new float[0], new Rect(), 0, new Rect(), 1));
        // Replies to the request that the image tap started, as the cropper activity would.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK, cropped);
        Host.until(() -> add.findViewById(R.id.constraintLayoutImageTopic).getVisibility() == View.VISIBLE);
        // Choosing a picture sends nothing; only the send item posts the topic.
        assertFalse(backend.requests().contains("POST cosmetics.example/api/topic"));
        shadowOf(add).clickMenuItem(R.id.send);
        // The add screen finishes after the backend accepted the topic, so the state below is
        // already written.
        Host.until(add::isFinishing);
        // The first topic of a fresh backend gets id "1".
        ObjectNode topic = backend.state.topics.get("1");
        assertEquals("Sunscreen for oily skin", topic.get("title").asText());
        // The test never touches the spinner, so this is the theme it offered first.
        assertEquals("[\"skincare\"]", topic.get("themes").toString());
        assertTrue(backend.state.topicImages.get("1").length > 0);

        // back on the timeline, which shows it and opens it
        shadowOf(forum).receiveResult(shadowOf(forum).getNextStartedActivityForResult().intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        TopicActivity_ opened = Host.follow(forum, TopicActivity_.class).get();
        Host.until(() -> rows(forum.findViewById(R.id.recyclerViewPhotos)).contains("Sunscreen for oily skin"));

        // The bell shows once the topic has loaded; the edit item is used only after that.
        Host.until(() -> opened.findViewById(R.id.imageViewSubsribe).getVisibility() == View.VISIBLE);
        shadowOf(opened).clickMenuItem(R.id.itemEdit);
        AddTopicActivity_ edit = Host.follow(opened, AddTopicActivity_.class).get();
        ((EditText) edit.findViewById(R.id.editTextTopicTitle)).setText("Sunscreen for oily and mixed skin");
        shadowOf(edit).clickMenuItem(R.id.send);
        Host.until(edit::isFinishing);
        assertEquals("Sunscreen for oily and mixed skin", backend.state.topics.get("1").get("title").asText());
        // Editing updates topic "1" in place rather than posting a second topic.
        assertEquals(1, backend.state.topics.size());
    }

    @Test
    public void readATopicCommentAndActOnIt() throws Exception {
        Backend backend = Host.backend();
        ProductComment posted = post("alice", "Retinol at night?", "How often do you use it?", "skincare");
        // Marks the topic as French with an English translation; the translate link at the end of
        // the test shows that text.
        backend.state.topics.get("1").put("detected_language", "fr").with("_translations").put("en", "Retinol in the evening?");
        // bob's comment, written before alice signs in, since comment() leaves its author signed
        // in.
        comment("bob", "topic", posted.getId(), "Twice a week");
        Host.signIn("alice");
        MansonryActivity_ forum = openForum();
        Host.until(() -> forum.findViewById(R.id.recyclerViewPhotos).getVisibility() == View.VISIBLE);
        ((RecyclerView) forum.findViewById(R.id.recyclerViewPhotos)).findViewHolderForAdapterPosition(0).itemView.performClick();
        TopicActivity_ topic = Host.follow(forum, TopicActivity_.class).get();
        RecyclerView comments = topic.findViewById(R.id.recyclerViewComments);
        Host.until(() -> rows(comments).contains("Twice a week"));

        // a comment, then a reply to bob
        ((EditText) topic.findViewById(R.id.editTextComment)).setText("Thanks!");
        topic.findViewById(R.id.imageViewSend).performClick();
        Host.until(() -> rows(comments).contains("Thanks!"));
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the list is
        // scrolled and the holder waited for first.
        comments.scrollToPosition(2);
        Host.until(() -> comments.findViewHolderForAdapterPosition(2) != null);
        comments.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.linearLayoutReply).performClick();
        ((EditText) topic.findViewById(R.id.editTextComment)).setText("And in the morning?");
        topic.findViewById(R.id.imageViewSend).performClick();
        Host.until(() -> rows(comments).contains("And in the morning?"));
        // The reply, stored as comment "4", points through id_ref at bob's comment "2".
        assertEquals("2", backend.state.comments.get("4").get("id_ref").asText());

        // the bell turns the following of the topic's comments on or off (a comment may have turned it on)
        boolean following = backend.state.subscribers.getOrDefault("topic/1", Set.of()).contains("1");
        topic.findViewById(R.id.imageViewSubsribe).performClick();
        Host.until(() -> backend.state.subscribers.getOrDefault("topic/1", Set.of()).contains("1") != following);
        // Solved is a toggle: the first tap shows the label, the second hides it, and the backend
        // ends with is_solved false.
        shadowOf(topic).clickMenuItem(R.id.itemSolved);
        Host.until(() -> topic.findViewById(R.id.textViewSolved).getVisibility() == View.VISIBLE);
        shadowOf(topic).clickMenuItem(R.id.itemSolved);
        Host.until(() -> topic.findViewById(R.id.textViewSolved).getVisibility() == View.GONE);
        shadowOf(topic).clickMenuItem(R.id.itemFavorite);
        Host.until(() -> backend.state.topicFavorites.getOrDefault("1", Set.of()).contains("1"));
        topic.findViewById(R.id.linearLayoutTradAuto).performClick();
        // The translation replaces the shown text with the "en" entry set up at the start.
        Host.until(() -> ((TextView) topic.findViewById(R.id.nomProduit)).getText().toString().equals("Retinol in the evening?"));
        assertFalse(backend.state.topics.get("1").get("is_solved").asBoolean());

        shadowOf(topic).clickMenuItem(R.id.itemDelete);
        // Delete asks for confirmation; only the positive button deletes the topic.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(topic::isFinishing);
        assertTrue(backend.state.topics.isEmpty());
        // The forum gets the topic screen's result code with no data; with no topics left it shows
        // the empty text.
        shadowOf(forum).receiveResult(shadowOf(forum).getNextStartedActivityForResult().intent, shadowOf(topic).getResultCode(), null);
        Host.until(() -> forum.findViewById(R.id.textViewNoPhoto).getVisibility() == View.VISIBLE);
    }

    /** A comment posted by the user through the app's own API. */
    static void comment(String username, String type, Object id, String text) throws Exception {
        Host.signIn(username);
        HashMap<String, Object> values = new HashMap<>();
        values.put("id", id);
        values.put("type", type);
        // The map keys id, type and commentaire are the fields that CommentApi.create sends.
        values.put("commentaire", text);
        AtomicReference<Comment> posted = new AtomicReference<>();
        new CommentApi().create(values, new CommentDelegate() {
            @Override
            public void onCreate(Comment comment, Comment commentRef) {
                posted.set(comment);
            }

            @Override
            public void onFail(String error) {
                // Thrown inside the callback; if that does not reach the test, the wait below
                // fails after 30 s instead.
                throw new AssertionError(error);
            }

            @Override
            public void onUpdate(Comment comment, String text) {
            }
        });
        Host.until(() -> posted.get() != null);
    }

    /** A topic posted by the user through the app's own API, as the add screen sends it. */
    static ProductComment post(String username, String title, String message, String theme) throws Exception {
        Host.signIn(username);
        HashMap<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("message", message);
        params.put("theme", theme);
        AtomicReference<ProductComment> posted = new AtomicReference<>();
        new TopicApi().addTopic(params, null, new ApiDelegate<ProductComment>() {
            @Override
            public void apiResult(ProductComment result) {
                posted.set(result);
            }

            @Override
            public void apiError(int code, String error) {
                throw new AssertionError(error);
            }
        });
        Host.until(() -> posted.get() != null);
        return posted.get();
    }

    /** Home's "Latest topics" row opens the timeline. */
    static MansonryActivity_ openForum() throws Exception {
        // Starts the app from the launcher and follows it to the home screen.
        HomeActivity_ home = Host.home().get();
        RecyclerView menu = home.findViewById(R.id.recyclerViewHomeMenu);
        for (int position = 0; position < menu.getAdapter().getItemCount(); position++) {
            // Scrolling and then one idle pass of the main looper lays the row out, so its view
            // holder is not null.
            menu.scrollToPosition(position);
            Host.until(() -> true);
            View row = menu.findViewHolderForAdapterPosition(position).itemView;
            // A row matches when any of its visible texts equals the localized Latest topics
            // title.
            if (texts(row).contains(home.getString(R.string.homeLastTopicsTitle))) {
                row.performClick();
                return Host.follow(home, MansonryActivity_.class).get();
            }
        }
        throw new AssertionError("no Latest topics row");
    }

    static void search(MansonryActivity_ forum, String keywords) {
        ((SearchView) forum.findViewById(R.id.searchView)).setQuery(keywords, false);
        forum.findViewById(R.id.layoutCompo).performClick();
    }

    /** The texts of every row of a list, scrolling through it. */
    static List<String> rows(RecyclerView list) {
        // Each position is scrolled to and the looper idled so its holder gets bound; a position
        // whose holder is still null is skipped, and a text shown in several rows appears that
        // many times.
        List<String> texts = new ArrayList<>();
        for (int position = 0; list.getAdapter() != null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null) texts.addAll(texts(holder.itemView));
        }
        return texts;
    }

    /** The texts shown under a view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // The visibility check applies only to the TextView itself, so a visible TextView inside a
        // hidden group is still collected; EditText and Button content counts too, since both are
        // TextViews.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
