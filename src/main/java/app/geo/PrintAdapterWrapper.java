/*
 * Prints through the WebView's adapter and lets the WebView go once printing is finished.
 */
package app.geo;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

/**
 * Forwards each print callback unchanged to the wrapped adapter. Its one addition is destroying
 * the WebView in onFinish, which ties the view's lifetime to the print job.
 */
public final class PrintAdapterWrapper extends PrintDocumentAdapter {
    public final PrintDocumentAdapter adapter;
    /**
     * The view whose adapter is wrapped; it must not be used once onFinish has run.
     */
    public final WebView view;

    public PrintAdapterWrapper(PrintDocumentAdapter adapter, WebView view) {
        this.adapter = adapter;
        this.view = view;
    }

    @Override
    public void onStart() { adapter.onStart(); }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        adapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        adapter.onWrite(pages, destination, cancellationSignal, callback);
    }

    @Override
    public void onFinish() {
        adapter.onFinish();
        // Runs after the wrapped adapter's onFinish, so that adapter finishes while its view still
        // exists.
        view.destroy();
    }
}
