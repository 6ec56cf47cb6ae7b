package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.api.TopicApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.ProductComment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.Backend;

/** The forum (issue 22): the timeline from home, posting and editing a topic, reading a topic and acting on it. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    @Test
    public void timelineShowsTopicsSearchesAndOpensOne() throws Exception {
        Backend backend = Host.backend();
        post("alice", "Best serum for dry skin", "Which serum keeps the skin soft?", "skincare");
        post("alice", "Shampoo for curly hair", "Any mild shampoo?", "haircare");
        Host.signIn("bob");
        MansonryActivity_ forum = openForum();
        Host.until(() -> texts(forum.findViewById(R.id.recyclerViewPhotos)).contains("Shampoo for curly hair"));
        assertTrue(texts(forum.findViewById(R.id.recyclerViewPhotos)).contains("Best serum for dry skin"));
        assertEquals(List.of("All discussions", "My discussions", "My favorites", "Followed users"), texts(forum.findViewById(R.id.linearLayoutShortcuts)));
        // the grid asks for the page after the last one at once; its (empty) answer comes before the search
        Host.until(() -> backend.requests().stream().filter("POST cosmetics.example/api/topic/search"::equals).count() == 2);
        Thread.sleep(300);

        search(forum, "serumm");
        Host.until(() -> forum.findViewById(R.id.linearLayoutSuggestion).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, forum.findViewById(R.id.textViewNoPhoto).getVisibility());
        forum.findViewById(R.id.textViewSuggestion).performClick();
        Host.until(() -> !texts(forum.findViewById(R.id.recyclerViewPhotos)).contains("Shampoo for curly hair"));
        assertTrue(texts(forum.findViewById(R.id.recyclerViewPhotos)).contains("Best serum for dry skin"));

        RecyclerView grid = forum.findViewById(R.id.recyclerViewPhotos);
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
        shadowOf(forum).clickMenuItem(R.id.filter);
        Host.until(() -> rows(forum.findViewById(R.id.recyclerMansonryFilter)).contains("Makeup"));
        assertFalse(rows(forum.findViewById(R.id.recyclerMansonryFilter)).contains("Lab (beta)"));

        backend.state.findUser("bob").withArray("roles").addObject().put("slug", "beta-testeur");
        Host.signIn("bob");
        MansonryActivity_ again = openForum();
        shadowOf(again).clickMenuItem(R.id.filter);
        Host.until(() -> rows(again.findViewById(R.id.recyclerMansonryFilter)).contains("Lab (beta)"));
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
        HomeActivity_ home = Host.home().get();
        RecyclerView menu = home.findViewById(R.id.recyclerViewHomeMenu);
        for (int position = 0; position < menu.getAdapter().getItemCount(); position++) {
            menu.scrollToPosition(position);
            Host.until(() -> true);
            View row = menu.findViewHolderForAdapterPosition(position).itemView;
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
