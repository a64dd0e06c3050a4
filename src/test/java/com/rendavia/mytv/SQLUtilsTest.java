/*
 * Checks how SQLUtils reads the encrypted channel file and numbers its channels. storeChannelFile
 * writes the file in the frame format, registers three categories, then calls loadChannels; each
 * test reads lists, sources and numbers from the result. Numbers run on across categories in
 * order, and favourites follow the last channel.
 */
package com.rendavia.mytv;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.rendavia.standin.StandInServers;

import java.io.OutputStreamWriter;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The channel file as SQLUtils reads it, and the numbering rules that the player's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SQLUtilsTest {
    private SQLUtils sqlUtils;

    @Before
    public void storeChannelFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE, so each call replaces the file rather than appending to it.
        try (OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput("xcdata.db", 0), "UTF-8")) {
            // frame encrypts with a fresh random key on each call, so the stored text differs from
            // run to run while the JSON inside stays the same.
            out.write(StandInServers.frame("[{\"A\":[{\"name\":\"a1\",\"source\":[\"http://a/1\"]},"
                    + "{\"name\":\"a2\",\"source\":[\"http://a/2\"]}]},"
                    + "{\"B\":[{\"name\":\"b1\",\"source\":[\"http://b/1\"]},"
                    + "{\"name\":\"b2\",\"source\":[\"http://b/2\",\"rtmp://b/2\"]},{\"name\":\"b3\",\"source\":[]}]},"
                    + "{\"C\":[{\"name\":\"c1\",\"source\":[\"http://c/1\"]}]}]"));
        }
        sqlUtils = new SQLUtils(context);
        sqlUtils.clearData();
        // The counts 2, 3 and 1 match the channels in each group of the file. The numbering below
        // rests on them, so A holds numbers 1–2, B holds 3–5 and C holds 6.
        sqlUtils.addCategory("A", 2, 1);
        sqlUtils.addCategory("B", 3, 1);
        sqlUtils.addCategory("C", 1, 1);
        sqlUtils.loadChannels(43250518);
    }

    @Test
    public void theEncryptedChannelFileIsReadIntoNumberedLists() {
        assertEquals(List.of("收藏频道", "A", "B", "C"), sqlUtils.getCategorys());
        assertEquals(List.of("a1", "a2"), sqlUtils.getChannels(1));
        // b3 has no sources yet still takes number 5, so an empty source list does not drop a
        // channel from the numbering.
        assertEquals(List.of("3  b1", "4  b2", "5  b3"), sqlUtils.getChannelsWithNum(2));
        assertEquals(List.of("6  c1"), sqlUtils.getChannelsWithNum(3));
        assertEquals(List.of("http://b/2", "rtmp://b/2"), sqlUtils.getSources("b2", "B"));
        assertEquals(List.of(), sqlUtils.getSources("b9", "B"));
        // The HD suffix is dropped to give the guide code.
        assertEquals("CCTV5", sqlUtils.getEpgCode("CCTV5HD"));
    }

    @Test
    public void aChannelNumberMapsToItsCategoryAndIndex() throws Exception {
        assertEquals(6, sqlUtils.getAllChannelCount());
        // Channel 2 lies in A's range 1–2 and is its second channel, so its index is 1. Indexes
        // start at zero within each category, as 3 → B, 0 shows.
        assertEquals("A", sqlUtils.getChannelCategory(2));
        assertEquals(1, sqlUtils.getChannelIndexInCategory(2, "A"));
        assertEquals("B", sqlUtils.getChannelCategory(3));
        assertEquals(0, sqlUtils.getChannelIndexInCategory(3, "B"));
        assertEquals("C", sqlUtils.getChannelCategory(6));
        assertEquals(0, sqlUtils.getChannelIndexInCategory(6, "C"));

        // A favourite kept through a data update gives the favourites row a count of 1.
        sqlUtils.favorChannel("b2", "", "B");
        // Running the setup again clears the data and reloads the file while the favourite stays.
        storeChannelFile();
        assertEquals("B", sqlUtils.getChannelCategory(3));
    }

    @Test
    public void favouritesAreNumberedAfterAllChannelsAndPlayFromTheirCategory() {
        sqlUtils.favorChannel("b2", "", "B");
        sqlUtils.favorChannel("c1", "", "C");
        // Six channels come first, so the favourites take numbers 7 and 8, in the order they were
        // added.
        assertEquals(List.of("7  b2", "8  c1"), sqlUtils.getChannelsWithNum(0));
        // Asking under the favourites row still gives the sources from b2's own category.
        assertEquals(List.of("http://b/2", "rtmp://b/2"), sqlUtils.getSources("b2", "收藏频道"));
        sqlUtils.delFavorChannel("b2");
        assertEquals(List.of("c1"), sqlUtils.getChannels(0));
    }
}
