/*
 * Builds a two-page document, gives its second page (index 1, since pages count from 0) a set of
 * corners and a paper size, and gives the document two tags. It then opens the same document
 * folder as a fresh MTScanDocument and checks that each value comes back. The reopened object has
 * nothing in memory from the first one, so only what was written to disk can pass.
 */
package com.teltatec.scanninglibrary.android;

import android.graphics.PointF;

import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.PaperSize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** A document's index.json goes through Moshi (DocumentJSONObj, DocumentPage) and back. */
@RunWith(RobolectricTestRunner.class)
public class DocumentIndexTest {

    @Test
    public void indexJsonKeepsPagesCornersSizesAndTags() {
        MTScanDocument document = TestDocuments.make("Index", 2);
        ArrayList<PointF> corners = new ArrayList<>(Arrays.asList(
                new PointF(0.1f, 0.2f), new PointF(0.9f, 0.2f), new PointF(0.9f, 0.8f), new PointF(0.1f, 0.8f)));
        // The four corners are fractions of the page, clockwise from top left; the reopened list
        // must equal this one point for point.
        document.setCorners(corners, 1);
        document.setPaperSize(new PaperSize(8.5f, 11f), "in", 1);
        document.setTags(new String[]{"tax", "2026"});

        MTScanDocument reopened = new MTScanDocument(document.getDocumentFile(), false);

        assertEquals(2, reopened.getNumberOfPages());
        assertEquals(document.getPageId(1), reopened.getPageId(1));
        assertEquals(corners, reopened.getPageCorners(1));
        // A delta of 0 demands exact floats; 8.5 and 11 are exact in binary, so nothing is lost in
        // the round trip.
        assertEquals(8.5f, reopened.getPageSize(1).width, 0f);
        assertEquals(11f, reopened.getPageSize(1).height, 0f);
        assertArrayEquals(new String[]{"tax", "2026"}, reopened.getTags());
    }
}
