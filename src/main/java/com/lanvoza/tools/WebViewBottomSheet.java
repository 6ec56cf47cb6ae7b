/*
 * Bottom sheet showing a web page in a WebView, with the url carried in the fragment arguments.
 * Its WebViewClient keeps link navigation inside the same WebView and shows a progress bar while
 * pages load. loadingFinished and redirect keep the bar visible when a page finishes only because
 * a redirect took over.
 */
package com.lanvoza.tools;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lanvoza.R;

public class WebViewBottomSheet extends BottomSheetDialogFragment {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    /**
     * Both flags are shared by the client's callbacks and persist across page loads within the
     * sheet.
     */
    private boolean loadingFinished = true;
    private boolean redirect = false;

    /**
     * The system re-creates the sheet through this constructor, and the url comes back from the
     * arguments.
     */
    public WebViewBottomSheet() {
    }

    /**
     * The url is stored in the arguments so it survives re-creation through the empty constructor.
     */
    public WebViewBottomSheet(String url){
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.webview, container, false);

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        WebView webView = view.findViewById(R.id.webview);
        // The arguments must hold "url". An instance built with the empty constructor and no
        // arguments has none.
        webView.loadUrl(getArguments().getString("url"));
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A navigation that arrives while a load is still running counts as a redirect.
                // The next onPageFinished then clears the flag and leaves the bar showing.
                if(!loadingFinished) {
                    redirect = true;
                }

                loadingFinished = false;
                webView.loadUrl(request.getUrl().toString());
                // Returning true after loading the url here keeps every navigation inside this
                // WebView.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                loadingFinished = false;

                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar is hidden only when the finish was not marked as a redirect.
                if(!redirect){
                    loadingFinished = true;
                    progressBar.setVisibility(View.INVISIBLE);
                }
                else{
                    redirect = false;
                }
            }
        } );

        return view;
    }
}
