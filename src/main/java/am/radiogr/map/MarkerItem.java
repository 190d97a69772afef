package am.radiogr.map;

import com.google.android.gms.maps.model.LatLng;

public class MarkerItem implements d.b.g.a.e.b_2 {
	public LatLng position;
	private String title;
	private String snippet;

	@Override
	public String H0() {
		return this.snippet;
	}

	@Override
	public LatLng r() {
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
