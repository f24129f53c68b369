/*
 * Renders each page of a PDF stored in the app's private files into its own bitmap and stacks the
 * images in a vertical LinearLayout inside a ScrollView. The file name arrives through the
 * arguments bundle, so the fragment needs to be created with newInstance for onCreateView to find
 * it. An IOException while opening or reading the file adds an error text to the layout in place
 * of the pages.
 */
package com.syvonex.engage.view.widget.attachments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvonex.engage.R;

import java.io.IOException;

/**
 * Shows the pages of a local PDF attachment (filesDir/filename), one below the other at screen
 * width.
 */
public class PDFRendererFragment extends Fragment {

    public static PDFRendererFragment newInstance(String filename) {
        Bundle args = new Bundle();
        args.putString("filename", filename);
        PDFRendererFragment fragment = new PDFRendererFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout pages = new LinearLayout(getContext());
        pages.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(pages);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Both the descriptor and the renderer are closed when the block ends. The bitmaps hold
        // their own copies of the pages, so they outlive that close.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(requireContext().getFileStreamPath(
                requireArguments().getString("filename")), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // PdfRenderer allows only one open page at a time. Closing each page before
                // opening the next is therefore required.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio at screen width. For example, a
                    // 612x792 page on a 1080-pixel screen gives 1080*792/612 = 1397 after integer
                    // division. The multiplication happens first so the division doesn't lose
                    // precision.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // A new ARGB_8888 bitmap starts out transparent. Without this white fill,
                    // pages that draw no background of their own would show through to whatever is
                    // behind them.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(getContext());
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    pages.addView(image);
                }
            }
        } catch (IOException e) {
            // Not downloaded yet, or not a PDF.
            TextView text = new TextView(getContext());
            text.setText(R.string.error_loading_attachment_from_file);
            pages.addView(text);
        }
        return scroll;
    }
}
