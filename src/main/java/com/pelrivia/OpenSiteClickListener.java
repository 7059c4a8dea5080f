/*
 * Starts an ACTION_VIEW intent for a URL parsed once at construction, so whichever app handles
 * that link opens it on each click.
 */
package com.pelrivia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class OpenSiteClickListener implements View.OnClickListener {

	private Uri siteUri;
	private Activity context;


	public OpenSiteClickListener(Activity context, String siteUrl) {
		siteUri = Uri.parse(siteUrl);
		this.context = context;
	}

	@Override
	public void onClick(View view) {		
		context.startActivity(new Intent(Intent.ACTION_VIEW, siteUri));
	}
}
