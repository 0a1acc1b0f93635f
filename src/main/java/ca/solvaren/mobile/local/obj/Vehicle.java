/*
 * Wraps an Equipment record as a vehicle and lists its property names with year, make and model
 * first, in that order. The remaining names follow alphabetically. Both steps ignore case.
 */
package ca.solvaren.mobile.local.obj;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class Vehicle extends Equipment
{
	
	/**
	 * The comparator in getPropertyNames ranks each name by its index here.
	 */
	private static List<String> sort_bias;
	
	static
	{
		// Closer to index 0 = higher bias
		sort_bias = new LinkedList<String>();
		sort_bias.add("year");
		sort_bias.add("make");
		sort_bias.add("model");
	}

	public Vehicle(Equipment eq)
	{
		super(eq);
	}

	@Override
	public List<String> getPropertyNames()
	{
		LinkedList<String> props = new LinkedList<String>(getFields().keySet());
		Collections.sort(props, new Comparator<String>()
		{
			private int indexOfIgnoreCase(List<String> list, String str)
			{
				int i = 0;
				for (String elem : list)
				{
					if (elem.equalsIgnoreCase(str))
						return i;
					i++;
				}
				// A name not in the list gets the list size (3), so all such names tie behind the
				// biased ones and are ordered alphabetically. For example
				// {"Color","MODEL","year","Axles"} sorts as year, MODEL, Axles, Color.
				return list.size();
			}
			public int compare(String lhs, String rhs)
			{
				int lhs_index = indexOfIgnoreCase(sort_bias, lhs);
				int rhs_index = indexOfIgnoreCase(sort_bias, rhs);
				if (lhs_index != rhs_index)
					return lhs_index - rhs_index;
				return lhs.compareToIgnoreCase(rhs);
			}
		});
		return props;
	}

	public static Vehicle parse(JSONObject obj)
	{
		Equipment eq = Equipment.parse(obj);
		// A failed Equipment parse yields null rather than a Vehicle.
		if (eq == null) return null;
		return new Vehicle(eq);
	}

}
