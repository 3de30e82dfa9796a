package com.velsavia.freemusidownapp.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.velsavia.freemusidownapp.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.ConfigServer;
import standin.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class MusicHomeTest {
    @Before
    public void setUp() throws Exception {
        MusicHost.start(true);
    }

    @AfterClass
    public static void stopServer() {
        StubWebServer.stop();
    }

    @Test
    public void theHubOpensTheHomeScreenWhichReadsTheConfigAndListsThePopularVideos() throws Exception {
        MusicMainActivity home = MusicHost.open().get();

        assertEquals("1", ConfigServer.lastForm.get("f"));
        assertEquals(home.getPackageName(), ConfigServer.lastForm.get("p"));
        assertArrayEquals(new int[] {2, 3, 10}, SourceTask.levels);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        assertEquals("remote-j-key", prefs.getString("j", null));
        assertEquals("music-1", prefs.getString("id", null));
        assertEquals(Arrays.asList("Blue Train (Official Video) | Anna Vale | 3:05", "Red Sky | Anna Vale | 3:21",
                "Green Fields (Live) | Ben Ortiz | 4:00", "Street Beats | MC Nova | 1:02:05"), MusicHost.cards(home));
        RecyclerView list = home.findViewById(R.id.list_lay);
        MusicHost.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && ((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView)).getDrawable() != null);
        assertNotNull(((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView)).getDrawable());
    }
}
