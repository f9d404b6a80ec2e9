/*
 * Holds one team: its names, city, code, ranking flag, logo and shield images, and the JSON object
 * it was built from, kept as text. Teams sort by name ignoring case.
 */
package app.model;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * Class for teams
 */
public class Team implements Comparable {

	private String name;
	private String fullName;
	private String shortName;
	private String code;
	private String city;
	private boolean active;
	private boolean favourite;
	private boolean ranked;
	private String rawData;
	private Bitmap logo;
	private Bitmap shield;

	/**
	 * Every new team starts active and not a favourite. object is turned into text at once, so it
	 * must be non-null, and a null ranked throws when unboxed into the boolean field.
	 */
	public Team(String name, String fullName, String shortName, String city, Boolean ranked, JSONObject object, Bitmap logo, Bitmap shield, String code) {

		this.favourite = false;
		this.active = true;
		this.name = name;
		this.fullName = fullName;
		this.shortName = shortName;
		this.city = city;
		this.ranked = ranked;
		this.rawData = object.toString();
		this.logo = logo;
		this.shield = shield;
		this.code = code;
	}

	public Bitmap getLogo() {
		return logo;
	}

	public String getRawData() { return (this.rawData); }

	public String getCode() { return (this.code); }

	/**
	 * Compare method for ArrayList sorting purposes
	 */
	@Override
	public int compareTo(Object other) {

		// Only an object of exactly this class is compared by name; anything else returns 0.
		// Lowercasing first makes "beta" sort before "Gamma", which a plain compareTo would put
		// after it. A null name on either side throws.
		if (other.getClass().equals(Team.class)) {

			String label1 = this.getName();
			String label2 = ((Team)other).getName();

			return label1.toLowerCase().compareTo(label2.toLowerCase());

		}
		else
			return 0;
	}

    public String getCity() {return (this.city);}

	public String getFullName() {return (this.fullName);}

	public String getShortName() {return (this.shortName);}

	public Bitmap getShield() {
		return shield;
	}

	public String getName() {
		return (name);
	}

	public boolean isFavourite() {
		return this.favourite;
	}

	public boolean isActive() {
		return this.active;
	}

    public void setLogo(Bitmap logo) {this.logo = logo;}

	public void setFavourite(boolean favouriteVal) {
		this.favourite = favouriteVal;
	}

    public void setActive(boolean activeVal) {this.active = activeVal;}

    public void setCity(String city) {this.city = city;}

    public void setCode(String codeVal) {this.code = codeVal;}

	public void setShield(Bitmap shield) {
		this.shield = shield;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
}
