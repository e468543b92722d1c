/*
 * Robolectric tests check the main screen right after TestDocuments.startApp: documents on disk
 * are listed by name, and with none the empty view shows.
 */
package com.teltatec.scanninglibrary.android;

import android.view.View;
import android.widget.ListView;

import com.teltatec.jotnotlite.android.AppStart;
import com.teltatec.jotnotlite.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherShowsTheDocumentsOnDisk() throws Exception {
        TestDocuments.make("Receipt", 1);
        TestDocuments.make("Contract", 2);

        MTScanMainActivity main = TestDocuments.startApp();

        ListView list = main.findViewById(R.id.document_list_view);
        // Each document made on disk gives one adapter entry.
        assertEquals(2, list.getAdapter().getCount());
        // Gathers the texts shown in the whole window; printing them as the assertion message
        // shows what was on screen when a name is missing.
        List<String> texts = AppStart.shownTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Receipt"));
        assertTrue(texts.toString(), texts.contains("Contract"));
        // With documents present the empty view is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void emptyViewShowsWhenThereIsNoDocument() throws Exception {
        MTScanMainActivity main = TestDocuments.startApp();

        // With no documents made, the empty view is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
    }
}
