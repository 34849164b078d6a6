package com.lanlevia.radio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanlevia.radio2.R;

/**
 * Shows the page of its "destination": facebook, twitter, youtube or homepage.
 */
public class SocialsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_socials);

	String destination = getIntent().getStringExtra("destination");
	// Comparing from the literal keeps a missing (null) destination from throwing; it shows the
	// homepage.
	int page = "facebook".equals(destination) ? R.string.facebook_url
		: "twitter".equals(destination) ? R.string.twitter_url
		: "youtube".equals(destination) ? R.string.youtube_url : R.string.homepage_url;

	WebView webView = (WebView) findViewById(R.id.webView);
	// Links open inside this screen rather than in a browser.
	webView.setWebViewClient(new WebViewClient());
	webView.loadUrl(getString(page));
    }
}
