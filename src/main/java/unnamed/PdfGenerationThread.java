package unnamed;

import android.os.Handler;
import android.os.Message;

import com.teltatec.scanninglibrary.android.MTScanTransferHandler;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.util.ArrayList;

/**
 * A background thread that writes the PDF of every document into the PDF folder.
 */
public class PdfGenerationThread extends Thread {

	public final MTScanTransferHandler transferHandler;
	public final ArrayList<MTScanDocument> documents;
	public final Handler finishedHandler;

	public PdfGenerationThread(MTScanTransferHandler transferHandler, ArrayList<MTScanDocument> documents, Handler finishedHandler) {
		this.transferHandler = transferHandler;
		// The caller's list is copied, so changes it makes during the run neither disturb the loop
		// nor the progress maximum.
		this.documents = new ArrayList<>(documents);
		this.finishedHandler = finishedHandler;
	}

	@Override
	public void run() {
		// Null entries count as well, so progress always reaches maxProgress when the loop ends.
		transferHandler.maxProgress = documents.size();
		transferHandler.progress = 0;
		// Each document's PDF is written with the same protection flag as MTScanDocument.savePDF,
		// so the files match the ones saved after editing.
		for (MTScanDocument document : documents) {
			if (document != null) {
				BitmapFileUtils.createPdfFile(document, document.checkIfProtected());
			}
			transferHandler.progress++;
			// The progress dialog lives on the main thread, so the count goes through the
			// handler's update channel.
			Message m = Message.obtain();
			// Each message gets its own array holding the count at send time, because this thread
			// keeps changing progress.
			m.obj = new int[]{transferHandler.progress};
			transferHandler.updateHandler.sendMessage(m);
		}
		// Reset after the last message is queued, ready for the next run.
		transferHandler.progress = 0;
		// The finished handler shows the snackbar with the PDF folder and marks the run FINISHED.
		finishedHandler.sendEmptyMessage(0);
	}
}
