/*
 * Holds the position, title and snippet that the Maps clustering library reads through the
 * ClusterItem getters, while subclasses fill them through the setters.
 */
package am.radiogr.map;

import com.google.android.gms.maps.model.LatLng;

public class MarkerItem implements com.google.maps.android.clustering.ClusterItem {
	/**
	 * Public, so it can also be read or replaced directly, and it stays null until set.
	 */
	public LatLng position;
	private String title;
	private String snippet;

	@Override
	public String getSnippet() {
		return this.snippet;
	}

	@Override
	public LatLng getPosition() {
		return this.position;
	}

	public void setPosition(LatLng latLng) {
		this.position = latLng;
	}

	public void setSnippet(String paramString) {
		this.snippet = paramString;
	}

	public void setTitle(String paramString) {
		this.title = paramString;
	}

	@Override
	public String getTitle() {
		return this.title;
	}
}
