/*
 * Checks the start screen and the podcast detail screen. The launch shows every main view, and a
 * tap on the second grid item sends its name and image URL to PodcastImageClicked. That screen
 * shows the name and starts a Glide load only when the extras are given.
 */
package com.welrelin.malabar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheScreenAndATapOnTheGridOpensThatPodcast() throws Exception {
        MainActivity activity = Launch.app().get();
        for (int id : new int[]{R.id.playButton, R.id.statusText, R.id.podcastGrid, R.id.podcastList, R.id.recordButton, R.id.uploadButton}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        GridView grid = activity.findViewById(R.id.podcastGrid);
        // Child 1 is the second grid entry; its layout keeps the name in fruits and the picture in
        // images, which here shows the logo drawable.
        View item = grid.getChildAt(1);
        assertEquals("Malabar Music", text(item, R.id.fruits));
        assertEquals(R.drawable.logo, shadowOf(((ImageView) item.findViewById(R.id.images)).getDrawable()).getCreatedFromResId());

        grid.performItemClick(item, 1, 1);
        // Robolectric records the started intent instead of opening the activity.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodcastImageClicked.class.getName(), detail.getComponent().getClassName());
        assertEquals("Malabar Music", detail.getStringExtra("name"));
        assertEquals("https://podcasts.example/malabar-music.jpg", detail.getStringExtra("image"));
    }

    @Test
    public void podcastDetailShowsItsExtrasOrKeepsTheLayoutDefaults() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastImageClicked.class)
                .putExtra("name", "News Hour").putExtra("image", "https://podcasts.example/news-hour.jpg");
        PodcastImageClicked detail = Robolectric.buildActivity(PodcastImageClicked.class, intent).setup().get();
        ImageView image = detail.findViewById(R.id.imageView);
        assertEquals("News Hour", text(detail.getWindow().getDecorView(), R.id.tvName));
        assertEquals(R.drawable.logo, shadowOf(image.getDrawable()).getCreatedFromResId());
        // A Glide target tag on the view shows that a load was started for the URL; the drawable
        // checked above is the layout's logo, not the downloaded picture.
        assertNotNull(image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));

        PodcastImageClicked plain = Robolectric.buildActivity(PodcastImageClicked.class).setup().get();
        // Without extras the name stays at app_name and no Glide load is started.
        assertEquals(plain.getString(R.string.app_name), text(plain.getWindow().getDecorView(), R.id.tvName));
        assertNull(((ImageView) plain.findViewById(R.id.imageView)).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
    }
}
