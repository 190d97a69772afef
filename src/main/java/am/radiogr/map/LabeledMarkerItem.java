/*
 * A map cluster item built in one step from coordinates, title and snippet, which also carries a
 * category string read back through getCategory.
 */
package am.radiogr.map;

import com.google.android.gms.maps.model.LatLng;

public class LabeledMarkerItem extends MarkerItem {
	private String category;

	public LabeledMarkerItem(double latitude, double longitude, String category, String title, String snippet) {
		setPosition(new LatLng(latitude, longitude));

		this.category = category;
		
		setTitle(title);
		setSnippet(snippet);
	}

	public String getCategory() {
		return this.category;
	}
}
