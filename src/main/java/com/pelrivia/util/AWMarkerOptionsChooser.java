/*
 * Clusterkraf calls choose for each marker it places, with either a single point or a cluster.
 * Single points are cast to MarkerData, so every point fed to the map must be one. Cluster icons
 * are drawn anew on each call from the map_cluster drawable.
 */
package com.pelrivia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.pelrivia.R;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;

/**
 * A single place gets the pin with the place's title and, as snippet, its location's
 * LatLng.toString(), the key AWMapFragment and AWInfoWindowDownstreamAdapter look places up by.
 * A cluster gets the cluster circle with its count drawn on it and no snippet.
 */
public class AWMarkerOptionsChooser extends MarkerOptionsChooser {

	private final Context context;

	public AWMarkerOptionsChooser(Context context) {
		this.context = context;
	}

	@Override
	public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
		if (clusterPoint.size() == 1) {
			MarkerData data = (MarkerData) clusterPoint.getPointAtOffset(0);
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
			markerOptions.title(data.getPlace().getTitle());
			markerOptions.snippet(data.getLatLng().toString());
		} else {
			String count = String.valueOf(clusterPoint.size());
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterIcon(count)));
			markerOptions.title(count);
		}
	}

	private Bitmap clusterIcon(String count) {
		// The decoded resource bitmap is immutable, so a mutable ARGB_8888 copy is made for the
		// Canvas to draw on.
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_cluster)
				.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
		// 14 times the density gives 14dp text, e.g. 42 pixels at density 3.
		paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
		// The text's baseline is moved down by half its height so the count sits in the middle.
		float y = icon.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
		// Align.CENTER makes x the text's centre; e.g. a 60-pixel-high icon with ascent -30 and
		// descent 8 puts the baseline at 30 + 11 = 41.
		new Canvas(icon).drawText(count, icon.getWidth() / 2f, y, paint);
		return icon;
	}
}
