package unnamed;

import com.teltatec.scanninglibrary.android.document_controls.DocumentPagePreviewAdapter;

/**
 * A background thread that stores the page as shown in the preview as its Display image, so the
 * next visit loads the smaller file.
 */
public class PreviewRenderThread extends Thread {

	public final DocumentPagePreviewAdapter adapter;
	public final android.graphics.Bitmap bitmap;
	public final int position;

	/**
	 * position is a page index of adapter.document. It is checked again in run, since pages may be
	 * removed before the thread starts.
	 */
	public PreviewRenderThread(DocumentPagePreviewAdapter adapter, android.graphics.Bitmap bitmap, int position) {
		this.adapter = adapter;
		this.bitmap = bitmap;
		this.position = position;
	}

	@Override
	public void run() {
		// The bitmap stays on screen, so it is only written, never recycled here; a bitmap
		// recycled by the view in the meantime is skipped.
		if (bitmap != null && !bitmap.isRecycled() && position < adapter.document.getNumberOfPages()) {
			// Written at the compression quality BitmapFileUtils gives for the activity.
			adapter.document.setImageForPage("Display", bitmap, position,
					BitmapFileUtils.getCompressionQuality(adapter.activity), adapter.activity);
		}
	}
}
