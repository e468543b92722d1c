/*
 * A ViewPager adapter that shows one zoomable image per document page and can swap a page's image
 * for recognized text. instantiateItem inflates the page view, reuses or creates a PageHolder for
 * that position, and posts loadPage so it runs once the view has a size. loadPage picks the best
 * existing file, scales it to the view, and on failure shows a placeholder, records the page as
 * failed and reports it. setOcrMode reads the holder's current image on a worker thread and writes
 * the text back through Handlers. The holders, rotations and zoomScales collections are shared,
 * keyed by page position.
 */
package com.teltatec.scanninglibrary.android.document_controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.ScannerFileUtils;
import com.teltatec.scanninglibrary.android.eventtracking.JotNotException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import unnamed.AnalyticsLogger;
import unnamed.BitmapFileUtils;
import unnamed.PaperSize;
import unnamed.PreviewRenderThread;
import unnamed.ScannerUtils;

public class DocumentPagePreviewAdapter extends PagerAdapter {


    public MTScanDocument document;
    public MTScanDocumentPagePreviewActivity activity;
    public LayoutInflater inflater;
    public int pagePadding;
    /**
     * Positions whose bitmap could not be loaded; a page is appended each time its load fails, so
     * it can appear more than once.
     */
    public ArrayList<Integer> failedPages = new ArrayList<>();
    /**
     * Page whose failure must go to the activity; set to -20 after that, so the activity is told
     * only once.
     */
    public int corruptedPosition;

    public HashMap<Integer, Float> zoomScales = new HashMap<>();
    public HashMap<Integer, Integer> rotations = new HashMap<>();
    /**
     * Page that must wait for the file lock before loading; -1 means none does.
     */
    public int initialPosition = -1;
    /**
     * Holders stay in this list after destroyItem, and instantiateItem reuses one whose position
     * matches.
     */
    public ArrayList<PageHolder> holders = new ArrayList<>();

    public class PageHolder{

        public int position;
        public ImageView pageImage;
        public ProgressBar progressBar;
        public PhotoViewAttacher photoAttacher;
        public TextView ocrTextView;
    }

    public DocumentPagePreviewAdapter(MTScanDocumentPagePreviewActivity activity, MTScanDocument document, int corruptedPosition, int selectedPosition) {

        this.document = document;
        this.activity = activity;
        this.initialPosition = selectedPosition;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pagePadding = (int) activity.getResources().getDimension(R.dimen.document_page_padding);
        this.corruptedPosition = corruptedPosition;
    }

    /**
     * Indexes the list directly rather than matching each holder's position field; returns null
     * while the list has no entry at that index.
     */
    public PhotoViewAttacher getAttacher(int position){

        if(this.holders.size() <= position){

            return null;
        }
        PageHolder holder = this.holders.get(position);
        return holder.photoAttacher;
    }

    /**
     * Linear scan returning the first holder with that position, or null if the page was never
     * instantiated.
     */
    public final PageHolder findHolder(int position){

        for(PageHolder holder : holders){

            if(holder.position == position){

                return holder;
            }
        }
        return null;
    }

    /**
     * Pages with no recorded rotation count as 0.
     */
    public int getRotation(int position){

        if(this.rotations.containsKey(position)) {

            int rotation = this.rotations.get(position);
            return rotation;
        }else{

            return 0;
        }
    }


    @Override
    public int getCount() {
        return this.document.getNumberOfPages();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object is the inflated root returned by instantiateItem, which must be a
        // RelativeLayout; destroyItem relies on the same cast.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        final View itemView = inflater.inflate(R.layout.document_page_preview_item, container, false);
        final PhotoView pageView = (PhotoView) itemView.findViewById(R.id.document_page_image_view);
        final PhotoViewAttacher photoAttacher = new PhotoViewAttacher(pageView);
        final TextView ocrView = (TextView) itemView.findViewById(R.id.ocr_textview);
        final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        // On re-instantiation the existing holder gets the new views, so callers always reach the
        // page's latest widgets.
        PageHolder holder = this.findHolder(position);
        if(holder == null) {

            holder = new PageHolder();
            holder.position = position;
            this.holders.add(holder);
        }
        holder.progressBar = progressBar;
        // Zoom stays off until loadPage has set a real bitmap.
        photoAttacher.setZoomable(false);
        holder.photoAttacher = photoAttacher;

        // Posting delays the load until the view is laid out; loadPage sizes the bitmap from the
        // view's width and height.
        pageView.post(new Runnable() {
            @Override
            public void run() {

                // the initially selected page waits for the file lock before loading
                if(initialPosition == position) {

                    // Created inside the posted runnable, so it is bound to the UI thread and
                    // loadPage runs there after the worker thread signals.
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {

                            progressBar.setVisibility(View.GONE);
                            loadPage(DocumentPagePreviewAdapter.this, pageView, position, photoAttacher, ocrView);
                            return false;
                        }
                    });

                    Thread t = new Thread() {

                        @Override
                        public void run() {

                            // Blocks until the lock is free; resetting initialPosition first means
                            // pages instantiated later load immediately.
                            ScannerFileUtils.acquireLock();
                            initialPosition = -1;
                            handler.sendEmptyMessage(0);
                            ScannerFileUtils.fileLock.release();
                        }
                    };
                    progressBar.setVisibility(View.VISIBLE);
                    t.start();
                }else{

                    loadPage(DocumentPagePreviewAdapter.this, pageView, position, photoAttacher, ocrView);
                }
            }
        });

        // Each instantiation resets the page's rotation to 0 and zoom to 1.0, discarding earlier
        // values.
        this.rotations.put(position, 0);
        this.zoomScales.put(position, 1.0f);
        container.addView(itemView);
        holder.pageImage = pageView;
        holder.ocrTextView = ocrView;
        // The tag holds the page position so the view can be matched back to its page.
        itemView.setTag(position);
        return itemView;
    }

    public static void loadPage(final DocumentPagePreviewAdapter adapter, PhotoView pageView, int position,
                                 final PhotoViewAttacher photoAttacher, TextView ocrView){


        // prefer the display file, then the enhanced file, then the original
        File pageFile = adapter.document.getPageFromIndex("Display", position);
        // Display falls back to Enhanced, then to Original, which is used without an existence
        // check. A Display file whose enhanced version is unavailable is deleted and replaced by
        // Original.
        if(pageFile == null || !pageFile.exists()){

            pageFile = adapter.document.getPageFromIndex("Enhanced", position);
            if(pageFile == null || !pageFile.exists()){

                pageFile = adapter.document.getPageFromIndex("Original", position);
            }
        }else{

            boolean enhancedExists = adapter.document.checkIfEnhancedAvailable(position);
            if(!enhancedExists){

                pageFile.delete();
                pageFile = adapter.document.getPageFromIndex("Original", position);
            }
        }
        Bitmap previewBitmap = BitmapFileUtils.loadBitmap(pageFile, true, adapter.activity);
        if(previewBitmap != null && previewBitmap.getWidth() > 0 && previewBitmap.getHeight() > 0) {
            // Fits the bitmap inside the view less padding on both sides; for example, a 1080x1920
            // view with 24 padding gives a 1032x1872 box.
            previewBitmap = BitmapFileUtils.scaleBitmap(previewBitmap,
                    pageView.getWidth() - (2 * adapter.pagePadding), pageView.getHeight() - (2 * adapter.pagePadding));
            pageView.setImageBitmap(previewBitmap);
            // Only a page shown from a file other than the display file starts a
            // PreviewRenderThread with the scaled bitmap.
            if(!pageFile.equals(adapter.document.getPageFromIndex("Display", position))) {
                PreviewRenderThread previewThread = new PreviewRenderThread(adapter, previewBitmap, position);
                previewThread.start();
            }
            if (previewBitmap != null) {

                // Sizing the view to the bitmap makes it wrap the image exactly before the
                // attacher is refreshed.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageView.getLayoutParams();
                params.width = previewBitmap.getWidth();
                params.height = previewBitmap.getHeight();
                pageView.setLayoutParams(params);

            }
            photoAttacher.setZoomable(true);
            photoAttacher.update();

            // Rotation controls are rechecked only when the loaded page is the one on screen.
            if (adapter.activity.getCurrentPagePosition() == position) {
                adapter.activity.checkIfRotationDisabled(true);
            }
        }else{

            // The placeholder keeps the page's width-to-height ratio and fits the same padded box
            // as a real image.
            PaperSize currentSize = adapter.document.getPageSize(position);
            float ratio = currentSize.width / currentSize.height;
            previewBitmap = BitmapFileUtils.createPlaceholderBitmap(adapter.activity, (pageView.getWidth() - (2 * adapter.pagePadding)),(pageView.getHeight() - (2 * adapter.pagePadding)), ratio);
            int width = previewBitmap.getWidth();
            int height = previewBitmap.getHeight();
            pageView.setImageBitmap(previewBitmap);
            adapter.failedPages.add(position);
            // Looks the attacher up by list index, which can differ from the one passed in; zoom
            // is disabled on it if found.
            PhotoViewAttacher attacher = adapter.getAttacher(position);
            if (attacher != null) {

                attacher.setZoomable(false);
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageView.getLayoutParams();
            params.width = width;
            params.height = height;
            pageView.setLayoutParams(params);

            if (position == adapter.corruptedPosition) {

                adapter.activity.handleCorruptedPage();
                // Assigned right after the callback so the corrupted-page handling happens once.
                adapter.corruptedPosition = -20;
            }
            // The failure is logged as a non-fatal exception plus an analytics event, and the
            // placeholder stays shown.
            FirebaseCrashlytics.getInstance().recordException(new JotNotException(adapter.activity.getString(R.string.preview_creation)));
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, adapter.activity);

        }

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        RelativeLayout layout = (RelativeLayout) object;
        ImageView pageImage = (ImageView) layout.findViewById(R.id.document_page_image_view);
        // Releasing the bitmap before removal drops the view's reference; the holder keeps its
        // reference to the view.
        pageImage.setImageBitmap(null);
        container.removeView(layout);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and recreate every page on
        // notifyDataSetChanged, which reloads and resets each page.
        return PagerAdapter.POSITION_NONE;
    }

    public void clearImages(){

        for(PageHolder holder : holders) {
            ImageView image = holder.pageImage;
            if(image != null) {
                image.setImageBitmap(null);
            }
        }
    }

    /**
     * Requires the page to have been instantiated: findHolder returns null otherwise, and
     * rotations must hold an entry for the position.
     */
    public void setOcrMode(boolean ocrMode, int position){

        PageHolder holder = this.findHolder(position);
        if(ocrMode){

            final TextView ocrText = holder.ocrTextView;
            ocrText.setVisibility(View.VISIBLE);
            ocrText.setText("");
            int rotation = 0;
            if(this.rotations != null){

                rotation = this.rotations.get(position);
            }
            ImageView imageView = this.activity.getCurrentView();
            int height;
            int width;
            // a quarter-turn rotation swaps the text area's sides
            if((rotation/90)%2 != 0){

                height = imageView.getHeight();
                width = imageView.getWidth();
            }else{

                height =  imageView.getWidth();
                width = imageView.getHeight();
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ocrText.getLayoutParams();
            params.width = height;
            params.height = width;
            ocrText.setLayoutParams(params);

            holder.pageImage.setVisibility(View.GONE);
            // Both handlers are created on the calling thread, so their callbacks run there;
            // success expects the text as a String in msg.obj.
            final Handler successHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    holder.progressBar.setVisibility(View.GONE);
                    String recognizedText = (String) msg.obj;
                    ocrText.setText(recognizedText);
                    return false;
                }
            });
            final Handler failureHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    holder.progressBar.setVisibility(View.GONE);
                    return false;
                }
            });

            Thread ocrThread = new Thread(){

                @Override
                public void run() {
                    super.run();

                    // Reads the bitmap of the page the activity shows now, not of the position
                    // argument; no bitmap drawable means failure.
                    PageHolder actualHolder = findHolder(activity.getCurrentPagePosition());
                    Bitmap bitmap = null;
                    if(actualHolder != null && actualHolder.pageImage != null
                            && actualHolder.pageImage.getDrawable() instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable)actualHolder.pageImage.getDrawable()).getBitmap();
                    }
                    if(bitmap != null) {
                        ScannerUtils.recognizeText(bitmap, successHandler, failureHandler);
                    }else{
                        failureHandler.sendEmptyMessage(0);
                    }
                }
            };
            holder.progressBar.setVisibility(View.VISIBLE);
            ocrThread.start();
        }else{

            // Leaving OCR mode shows the image again and hides the text and the spinner.
            holder.pageImage.setVisibility(View.VISIBLE);
            holder.ocrTextView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);

        }

    }
}
