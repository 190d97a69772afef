/*
 * Orders Country objects by the name RadioUtils.getCountryName returns for each country code under
 * the stored Context, after passing it through RadioUtils.stripAccents.
 */
package am.radiogr.comparators;

import am.radiogr.models.Country;
import am.radiogr.util.RadioUtils;

import android.content.Context;

import java.util.Comparator;

public class LocalizedNameComparator implements Comparator<Country> {
	
	private Context context;

	public LocalizedNameComparator(Context context) {
		this.context = context;
	}
			
	@Override
	public int compare(Country first, Country second)
	{
		String fa = RadioUtils.stripAccents(RadioUtils.getCountryName(this.context, first.getCode()));
		String fb = RadioUtils.stripAccents(RadioUtils.getCountryName(this.context, second.getCode()));
		// String.compareTo compares UTF-16 code units, so the order is case-sensitive.
		return fa.compareTo(fb);
	}
}
