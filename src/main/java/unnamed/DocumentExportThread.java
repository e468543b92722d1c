/*
 * Runs a two-phase export off the calling thread: each document in the list is turned into a file,
 * then those files are bundled into one backup file, with progress and state recorded on the
 * shared transfer handler. The three Handler arguments receive empty messages after each document,
 * when saving starts and at the end; the backup file is also sent to the handler's
 * completionHandler when one is set.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.teltatec.scanninglibrary.android.MTScanTransferHandler;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.io.File;
import java.util.ArrayList;

/**
 * A background thread for exporting documents.
 */
public class DocumentExportThread extends Thread {

	public final MTScanTransferHandler transferHandler;
	/**
	 * Raw list whose elements are cast to MTScanDocument one at a time in run, so any other
	 * element type fails there with ClassCastException.
	 */
	public final ArrayList documents;
	public final Handler progressHandler;
	public final Handler savingHandler;
	public final Handler finishedHandler;

	public DocumentExportThread(MTScanTransferHandler transferHandler, ArrayList documents, Handler progressHandler, Handler savingHandler, Handler finishedHandler) {
		this.transferHandler = transferHandler;
		this.documents = documents;
		this.progressHandler = progressHandler;
		this.savingHandler = savingHandler;
		this.finishedHandler = finishedHandler;
	}

	@Override
	public void run() {
		transferHandler.processState = MTScanTransferHandler.ProcessState.PENDING;
		transferHandler.maxProgress = documents.size();
		transferHandler.cancelled = true;

		final int len = documents.size();
		final File[] files = new File[len];
		transferHandler.progress = 0;
		// progress is incremented before the file is made, so during the first conversion the
		// handler already shows 1 of maxProgress; with 3 documents it reads 3 when the loop ends.
		for (int i = 0; i < len; i++) {
			transferHandler.progress++;
			files[i] = BitmapFileUtils.createJotFile((MTScanDocument)documents.get(i), transferHandler.activity, false);
			progressHandler.sendEmptyMessage(0);
		}
		transferHandler.processState = MTScanTransferHandler.ProcessState.SAVING;
		savingHandler.sendEmptyMessage(0); //Notify that the documents are done being processed

		// The array holds one file per document in list order and is passed whole to the backup
		// step.
		final File file = BitmapFileUtils.createBackupFile(transferHandler.activity, files);
		transferHandler.file = file;
		transferHandler.dismissDialog();
		if (transferHandler.completionHandler != null) {
			Message m = Message.obtain();
			m.obj = file;
			transferHandler.completionHandler.sendMessage(m);
		}
		// progress is reset and FINISHED is written before finishedHandler is notified, so its
		// receiver sees the final state.
		transferHandler.progress = 0;
		transferHandler.processState = MTScanTransferHandler.ProcessState.FINISHED;
		finishedHandler.sendEmptyMessage(0); //Notify that we're done
	}
}
