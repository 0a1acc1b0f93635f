/*
 * Defines ten fixed weather conditions with numeric ids 1 to 10 and display labels.
 * getAllAsListables exposes them to code that works with Listable items.
 */
package ca.solvaren.mobile.local.obj;

import java.util.LinkedList;
import java.util.List;

public enum WeatherCode
{

	CLEAR			(1,	"Clear"		),
	CLOUDY			(2,	"Cloudy"	),
	FOG				(3,	"Fog/Hazy"	),
	DRIZZLE			(4,	"Drizzle"	),
	RAIN			(5,	"Rain"		),
	STORM			(6,	"Thunderstorm"),
	SNOW			(7,	"Snow"		),
	HAIL			(8,	"Hail"		),
	WINDY			(9,	"Windy"		),
	EXTREME			(10,"Extreme"	),
	;

	private final int id;
	private final String name;

	private WeatherCode(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Builds a new list on every call, in declaration order. Each item returns its constant's id
	 * and label.
	 */
	public static List<Listable> getAllAsListables()
	{
		List<Listable> ret = new LinkedList<>();
		for (WeatherCode c : values())
		{
			ret.add(new Listable()
			{
				@Override
				public int getId()
				{
					return c.id;
				}

				@Override
				public String getName()
				{
					return c.name;
				}
			});
		}
		return ret;
	}

}
