package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.teltatec.scanninglibrary.android.MTScanTransferHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A background thread that imports a ".bjot" backup (every document in it) or a ".jot" (one
 * document) picked or shared from another app.
 */
public class DocumentImportThread extends Thread {

	public final MTScanTransferHandler transferHandler;
	public final String extension;
	public final Uri uri;
	public final String fileName;

	public DocumentImportThread(MTScanTransferHandler transferHandler, String extension, Uri uri, String fileName) {
		this.transferHandler = transferHandler;
		this.extension = extension;
		this.uri = uri;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		final Activity activity = transferHandler.activity;
		// Declared outside the try so the finally block can delete the temporary copy after both
		// success and failure.
		File importFile = null;
		try {
			InputStream inputStream = activity.getContentResolver().openInputStream(uri);
			// The picked content is copied to a local file first because the import routines take
			// a File.
			importFile = BitmapFileUtils.copyStreamToFile(activity, inputStream, fileName);
			if ("bjot".equals(extension)) {
				// The progress handler gets "init" with the document count, then each step.
				BitmapFileUtils.importBjot(activity, importFile, transferHandler);
			} else {
				// A .jot holds one document, so the progress total is 1 and a single step of 1
				// follows.
				Message init = Message.obtain();
				init.obj = "init";
				init.arg1 = 1;
				transferHandler.progressHandler.sendMessage(init);
				BitmapFileUtils.importContact(importFile, fileName, activity);
				Message progress = Message.obtain();
				progress.obj = new int[]{1};
				transferHandler.progressHandler.sendMessage(progress);
			}
			// finishProcess runs on the main thread and tells the done handler with arg1 1.
			transferHandler.finishHandler.sendEmptyMessage(0);
		} catch (IOException | RuntimeException e) {
			Log.w("DocumentImportThread", "Cannot import " + fileName, e);
			// Set before sendFailure so the state is already FAILED when the message goes out.
			transferHandler.processState = MTScanTransferHandler.ProcessState.FAILED;
			// The done handler gets arg1 -1 and shows the unsupported-import error.
			transferHandler.sendFailure(transferHandler.doneHandler);
		} finally {
			// The copy is still null if the failure came before the file was created; otherwise it
			// is deleted in every case.
			if (importFile != null) {
				importFile.delete();
			}
		}
	}
}
