/*
 * Holds one avatar face as a sex string plus a string id and a string color for each body part,
 * from forehead to accessory. The object can be generated at random in a free or a constrained
 * mode, read from JSON, copied from another avatar, or set to fixed defaults. It can be sent
 * through an Android Parcel, where writeToParcel and readFromParcel must keep the same field
 * order, or written back to JSON through buildJson and toJson. isMan is recomputed from sex on
 * each path that sets sex. The cached json object is replaced only by the JSON constructor and by
 * buildJson.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Avatar2 implements Parcelable {

	/**
	 * Generated avatars hold "man" or "woman" here, and the JSON constructor maps its input to one
	 * of these. The copy and parcel paths keep whatever string they are given.
	 */
	private String sex;

	/**
	 * Derived from sex wherever sex is set, and never written to the parcel.
	 */
	private boolean isMan;

	
	/**
	 * Every id and color is a decimal number stored as a string. For jawbeard, beard and accessory
	 * an id of "-1" means the part is absent.
	 */
	private String foreheadId;
	private String foreheadColor;

	public String getForeheadColor() {
		return foreheadColor;
	}

	public String getForeheadId() {
		return foreheadId;
	}

	private String backheadId;
	private String backheadColor;

	public String getBackheadColor() {
		return backheadColor;
	}

	public String getBackheadId() {
		return backheadId;
	}

	private String neckId;
	private String neckColor;

	public String getNeckColor() {
		return neckColor;
	}

	public String getNeckId() {
		return neckId;
	}

	private String shirtId;
	private String shirtColor;

	public String getShirtColor() {
		return shirtColor;
	}

	public String getShirtId() {
		return shirtId;
	}

	private String jawId;
	private String jawColor;

	private String jawbeardId;
	private String jawbeardColor;

	private String mouthId;
	private String mouthColor;

	private String beardId;
	private String beardColor;

	private String noseId;
	private String noseColor;

	private String eyesId;
	private String eyesColor;

	private String eyebrowsId;
	private String eyebrowsColor;
	private String hairId;
	private String hairColor;
	private String accessoryId;
	private String accessoryColor;

	
	/**
	 * Set only by the JSON constructor and buildJson, so setter changes reach it only after toJson
	 * or buildJson runs.
	 */
	private JSONObject json;

	// Colors range
	private static int colorRange = 10;
	/**
	 * These values are exclusive upper bounds for Random.nextInt, so a range of 5 yields colors 0
	 * to 4.
	 */
	private static int beardColorRange = 5;
	private static int shirtColorRange = 10;
	
	// Ranks range: manIdRange means how many figures can be generated to one
	// part of man body.
	private static int manShirtIdRange = 27;
	/**
	 * The shirt ranges are used as nextInt(range+1) shifted by -1. A man's shirt id therefore
	 * spans -1 to 26 and a woman's -1 to 29.
	 */
	private static int womanShirtIdRange = 30;

	private static int manJawIdRange = 22;
	private static int womanJawIdRange = 23;

	private static int manJawbeardIdRange = 8 ;
	private static int manBeardIdRange = 8;

	private static int manMouthIdRange = 25;
	private static int womanMouthIdRange = 23;

	private static int manNoseIdRange = 22;
	private static int womanNoseIdRange = 20;

	private static int manEyesIdRange = 28;
	private static int womanEyesIdRange = 27;

	private static int manEyebrowsIdRange = 13;
	private static int womanEyebrowsIdRange = 21;

	private static int manHairIdRange = 30;
	private static int womanHairIdRange = 30;

	private static int manAccessoryIdRange = 33;
	private static int womanAccessoryIdRange = 33;

	/**
	 * Fills every part field, choosing the sex at random when _sex is empty. randomly=true draws
	 * each part uniformly within its range. randomly=false excludes listed ids and uses narrower
	 * probabilities. A null _sex throws on equals.
	 */
	public Avatar2(boolean randomly, String _sex) {
		Random rand;
		rand = new Random();
		
		if(randomly){
			/*
			+-------------------+
			|   	    Sex		  |
			+-------------------+ */
			if(_sex.equals("")){
				// A fair coin picks the sex only when the caller passes an empty string.
				if(rand.nextBoolean())
					this.sex = "man";
				else
					this.sex = "woman";
			}
			else
				this.sex = _sex;
						
			// Apart from the shirt branch, any sex other than "man" takes the woman ranges below.
			this.isMan = this.sex.equals("man");
			
			int skinColor, doh;
			
			/*
			+-------------------+
			|   Skin color      |
			+-------------------+ */
			doh = rand.nextInt(13);
			// doh is 0 to 12. Values 10 to 12 map to skin colors 5 to 7, and values 0 to 9 map
			// through doh/2 to 0 to 4. Each of 0 to 4 is twice as likely as each of 5 to 7; for
			// example 7 gives 3 and 11 gives 6.
			if (doh>=10)
				skinColor = doh-5;
			else
				skinColor = doh/2;
			
			/*
			+-------------------+
			|    1. forehead    |
			+-------------------+ */
			foreheadId = "0";
			// Forehead, backhead, neck, jaw and nose share the single skin color, so the skin tone
			// matches across the face.
			foreheadColor = Integer.toString(skinColor);
		
			/*
			+-------------------+
			|    2. backhead    |
			+-------------------+ */		
			backheadId = "0";
			backheadColor = Integer.toString(skinColor);
			
			/*
			+-------------------+
			|      3. neck      |
			+-------------------+ */
			neckId = "0";
			neckColor = Integer.toString(skinColor);
			
			/*
			+-------------------+
			|     4. shirt      |
			+-------------------+ */
			if (sex.equals("man")){
				// doh is 0 to manShirtIdRange, so after the shift below doh=0 gives shirt id "-1"
				// and doh=27 gives "26".
				doh = rand.nextInt(manShirtIdRange+1);
				shirtId = Integer.toString(doh-1);
				
				/* Only shirt ids 2 to 6 get a random color */
				if(doh>=3 && doh<=7)
					shirtColor = Integer.toString(rand.nextInt(shirtColorRange));
				else
					shirtColor = "0";
			}
			else if (sex.equals("woman")){
				doh = rand.nextInt(womanShirtIdRange+1);
				shirtId = Integer.toString(doh-1);
				
				/* Only shirt ids 2 to 6 get a random color */
				if(doh>=3 && doh<=7)
					shirtColor = Integer.toString(rand.nextInt(shirtColorRange));
				else
					shirtColor = "0";
			}
			else{
				// Reached only when an explicit _sex is neither "man" nor "woman". The other parts
				// then still use the woman ranges.
				shirtId = "0";
				shirtColor = "0";
			}
			
			/*
			+-------------------+
			|      5. jaw       |
			+-------------------+ */
			if (sex.equals("man")){
				jawId = Integer.toString(rand.nextInt(manJawIdRange));
			}
			else{
				jawId = Integer.toString(rand.nextInt(womanJawIdRange));
			}
			jawColor = Integer.toString(skinColor);

			/*
			+-------------------+
			|   5. a) jawbeard  |
			+-------------------+ */
			doh = rand.nextInt(4);
			// doh<1 holds for one draw in four, so a man gets a jawbeard with probability 1/4, and
			// a woman never does.
			if(sex.equals("man")&&(doh<1))
				jawbeardId = Integer.toString(rand.nextInt(manJawbeardIdRange));
			else
				jawbeardId = "-1";
			// A random jawbeard keeps color "0" in this mode.
			jawbeardColor = Integer.toString(0);
			
			/*
			+-------------------+
			|      6. mouth     |
			+-------------------+ */
			if(sex.equals("man")){
				mouthId = "6";
				// Redraws until the id differs from "6", so a man's mouth is uniform over 0 to 24
				// without 6.
				while(mouthId.equals("6"))
					mouthId = Integer.toString(rand.nextInt(manMouthIdRange));
			}
			else{
				boolean OK = false; int i = 0;
			
				while (OK == false){
					i = rand.nextInt(womanMouthIdRange);
					if (i != 6)
						OK = true;
				}
				mouthId = Integer.toString(i);
			}
			// nextInt(1) can only return 0, so the mouth color here is "0".
			mouthColor = Integer.toString(rand.nextInt(1));
	
			/*
			+-------------------+
			|     7. beard      |
			+-------------------+ */
			doh = rand.nextInt(4);
			// As with the jawbeard, a man gets a beard one time in four, with its own color from 0
			// to 4.
			if(sex.equals("man")&&(doh<1)){
				beardId = Integer.toString(rand.nextInt(manBeardIdRange));
				beardColor = Integer.toString(rand.nextInt(beardColorRange));
			}
			else {
				// No beard stores "-1" in both id and color.
				beardId = "-1";
				beardColor = "-1";
			}
			
			/*
			+-------------------+
			|       8. nose     |
			+-------------------+ */
			if(sex.equals("man"))
				noseId = Integer.toString(rand.nextInt(manNoseIdRange));
			else {
				noseId = Integer.toString(rand.nextInt(womanNoseIdRange));
			}
			noseColor = Integer.toString(skinColor);
			
			/*
			+-------------------+
			|       9. eyes    	|
			+-------------------+ */
			if(sex.equals("man"))
				eyesId = Integer.toString(rand.nextInt(manEyesIdRange));
			else 
				eyesId = Integer.toString(rand.nextInt(womanEyesIdRange));
			// Eye and hair colors are drawn independently, each from 0 to 9.
			eyesColor = Integer.toString(rand.nextInt(colorRange));
	
			/*
			+-------------------+
			|     10. eyebrows  |
			+-------------------+ */
			if(sex.equals("man"))
				eyebrowsId = Integer.toString(rand.nextInt(manEyebrowsIdRange));
			else 
				eyebrowsId = Integer.toString(rand.nextInt(womanEyebrowsIdRange));
			eyebrowsColor = "0";
	
			/*
			+-------------------+
			|      11. hair     |
			+-------------------+ */
			if(sex.equals("man"))
				hairId = Integer.toString(rand.nextInt(manHairIdRange));
			else 
				hairId = Integer.toString(rand.nextInt(womanHairIdRange));
			hairColor = Integer.toString(rand.nextInt(colorRange));
			/*
			+-------------------+
			|    12. accessory  |
			+-------------------+ */
			doh = rand.nextInt(4);
			// An accessory appears one time in four for either sex, and its color is always "0".
			if(doh==0){
				if(sex.equals("man"))
					accessoryId = Integer.toString(rand.nextInt(manAccessoryIdRange));
				else 
					accessoryId = Integer.toString(rand.nextInt(womanAccessoryIdRange));
			}
			else
				accessoryId = "-1";
			accessoryColor = "0";
		}
	
		
		else{ /* So we create relatively probable face */
			// OK and i drive the rejection loops below: each draws again until the value is not in
			// that part's excluded set, so each allowed id stays equally likely.
			boolean OK; int i;
			/*
			+-------------------+
			|   	    Sex		  |
			+-------------------+ */
			if(_sex.equals("")){
				if(rand.nextBoolean())
					this.sex = "man";
				else
					this.sex = "woman";
			}
			else
				this.sex = _sex;

			// The local beardColor declared next shadows the field, and jawbeard, hair and the
			// field beardColor all copy it. A man's beard, jawbeard and hair therefore share one
			// color from 0 to 4.
			this.isMan = this.sex.equals("man");
			
			/*
			+-------------------+
			|   Beard color     |
			+-------------------+ */
			String beardColor = Integer.toString(rand.nextInt(beardColorRange));
			
			/*
			+-------------------+
			|   Skin color      |
			+-------------------+ */
			int skinColor, doh = rand.nextInt(11);
			
			// doh is 0 to 10. Only 10 maps to skin color 7, and 0 to 9 map to 0 to 4 at 2/11 each,
			// so skin colors 5 and 6 are never produced in this mode.
			if (doh>=10)
				skinColor = doh-3;
			else
				skinColor = doh/2;
			
			/*
			+-------------------+
			|    1. forehead    |
			+-------------------+ */
			foreheadId = "0";
			foreheadColor = Integer.toString(skinColor);
		
			/*
			+-------------------+
			|    2. backhead    |
			+-------------------+ */		
			backheadId = "0";
			backheadColor = Integer.toString(skinColor);
			
			/*
			+-------------------+
			|      3. neck      |
			+-------------------+ */
			neckId = "0";
			neckColor = Integer.toString(skinColor);
			
			/*
			+-------------------+
			|     4. shirt      |
			+-------------------+ */
			if (sex.equals("man")){
				doh = rand.nextInt(manShirtIdRange+1);
				shirtId = Integer.toString(doh-1);
				
				/* Only shirt ids 2 to 6 get a random color */
				if(doh>=3 && doh<=7)
					shirtColor = Integer.toString(rand.nextInt(shirtColorRange));
				else
					shirtColor = "0";
			}
			else if (sex.equals("woman")){
				doh = rand.nextInt(womanShirtIdRange+1);
				shirtId = Integer.toString(doh-1);
				
				/* Only shirt ids 2 to 6 get a random color */
				if(doh>=3 && doh<=7)
					shirtColor = Integer.toString(rand.nextInt(shirtColorRange));
				else
					shirtColor = "0";
			}
			else{
				shirtId = "0";
				shirtColor = "0";
			}
			
			/*
			+-------------------+
			|      5. jaw       |
			+-------------------+ */
			if (sex.equals("man")){
				doh = rand.nextInt(manJawIdRange);
				// A draw of 4 is replaced by 7, so a man's jaw id is never 4 and 7 comes up twice
				// as often as any other id.
				if (doh == 4)
					jawId =	Integer.toString(7);
				else
					jawId =	Integer.toString(doh);
			}
			else{
				OK = false;
				i = 0;
				while (OK == false){
					i = rand.nextInt(womanJawIdRange);
					// A woman's jaw id ends up as 0, 2, 3, 4 or 10 to 22.
					if ((i!=1)&&(i!=5)&&(i!=6)&&(i!=7)&&(i!=8)&&(i!=9))
						OK = true;
				}
				jawId = Integer.toString(i);
			}
			jawColor = Integer.toString(skinColor);
		
			/*
			+-------------------+
			|   5. a) jawbeard  |
			+-------------------+ */
			doh = rand.nextInt(6);
			// One draw in six gives a man a jawbeard. The next coin picks id 6 on 0 and id 1 on 1.
			if(sex.equals("man")&&(doh<1)){
				doh = rand.nextInt(2);
				if (doh == 0)
					jawbeardId = Integer.toString(6);
				else
					jawbeardId = Integer.toString(doh);
			}
			else
					jawbeardId = "-1";
			// Uses the shared local beard color rather than a fixed "0".
			jawbeardColor = beardColor;
		
			/*
			+-------------------+
			|      6. mouth     |
			+-------------------+ */
			if(sex.equals("man")){
				OK = false;
				i = 0;
				while (OK == false){
					i = rand.nextInt(manMouthIdRange);
					// A man's mouth id comes from 0 to 24 without 3, 6, 8 and 9.
					if ((i!=3)&&(i!=6)&&(i!=8)&&(i!=9))
						OK = true;
				}
				mouthId = Integer.toString(i);
			}
			else{
				OK = false;
				i = 0;
				while (OK == false){
					i = rand.nextInt(womanMouthIdRange);
					// A woman's mouth id comes from 0 to 22 without 2, 5, 6 and 9.
					if ((i!=2)&&(i!=5)&&(i!=6)&&(i!=9))
						OK = true;
				}
				mouthId = Integer.toString(i);
			}
			
			// The six equally likely draws map to colors 0, 1, 4, 5, 6 and 7, so mouth colors 2
			// and 3 never occur here.
			doh = rand.nextInt(6);
			switch(doh){
				case 0:
					mouthColor = "0";
					break;
				case 1:	
					mouthColor = "1";
					break;
				case 2:	
					mouthColor = "4";
					break;
				case 3:	
					mouthColor = "5";
					break;
				case 4:	
					mouthColor = "6";
					break;
				case 5:	
					mouthColor = "7";
					break;
				default:
					mouthColor = "0";
					break;
			}
	
			/*
			+-------------------+
			|     7. beard      |
			+-------------------+ */
			doh = rand.nextInt(8);
			// A man gets a beard one time in eight, and its id is 1 or 6 with equal chance.
			if(sex.equals("man")&&(doh<1)){
				doh = rand.nextInt(2);
				if (doh == 0)
					beardId = Integer.toString(1);
				else
					beardId = Integer.toString(6);
				// this.beardColor is the field; the unqualified beardColor is the shared local
				// color chosen earlier.
				this.beardColor = beardColor;
			} 
			else {
				beardId = "-1";
				// With no beard, both the beard id and the field color are "-1", while the
				// jawbeard keeps the local color.
				this.beardColor = "-1";
			}
			
			/*
			+-------------------+
			|       8. nose     |
			+-------------------+ */
			if(sex.equals("man")){
				OK = false;
				i = 0;
				while (OK == false){
					i = rand.nextInt(manNoseIdRange);
					// A man's nose id comes from 0 to 21 without 3, 6, 8 and 9; a woman's from 0
					// to 19 without 3 and 9.
					if ((i!=3)&&(i!=6)&&(i!=8)&&(i!=9))
						OK = true;
				}
				noseId = Integer.toString(i);
			}
			else {
				OK = false;
				i = 0;
				while (OK == false){
					i = rand.nextInt(womanNoseIdRange);
					if ((i!=3)&&(i!=9))
						OK = true;
				}
				noseId = Integer.toString(i);
			}
			noseColor = Integer.toString(skinColor);
			
			/*
			+-------------------+
			|       9. eyes    	|
			+-------------------+ */
			if(sex.equals("man")){
				OK = false;
				i = 0;
				while (OK == false){
					i = rand.nextInt(manEyesIdRange);
					// A man's eye id comes from 0 to 27 without 7, 9, 11 and 14.
					if ((i!=7)&&(i!=9)&&(i!=11)&&(i!=14))
						OK = true;
				}
				eyesId = Integer.toString(i);
			}
			else {
				OK = false;
				i = 0;
				while (OK == false){
					i = rand.nextInt(womanEyesIdRange);
					// A woman's eye id comes from 0 to 26 without 5, 7, 8, 9, 12, 13 and 14.
					if ((i!=5)&&(i!=7)&&(i!=8)&&(i!=9)&&(i!=12)&&(i!=13)&&(i!=14))
						OK = true;
				}
				eyesId = Integer.toString(i);
			}
			eyesColor = Integer.toString(rand.nextInt(colorRange));
	
			/*
			+-------------------+
			|     10. eyebrows  |
			+-------------------+ */
			if(sex.equals("man")){
				OK = false;
				i = 0;
				while (OK == false){
					i = rand.nextInt(manEyebrowsIdRange);
					// Eyebrows exclude 4, 5 and 7 for a man (range 0 to 12) and 4, 5 and 6 for a
					// woman (range 0 to 20).
					if ((i!=4)&&(i!=5)&&(i!=7))
						OK = true;
				}
				eyebrowsId = Integer.toString(i);
			}
			else {
				OK = false;
				i = 0;
				while (OK == false){
					i = rand.nextInt(womanEyebrowsIdRange);
					if ((i!=4)&&(i!=5)&&(i!=6))
						OK = true;
				}
				eyebrowsId = Integer.toString(i);
			}
				eyebrowsColor = "0";
	
			/*
			+-------------------+
			|      11. hair     |
			+-------------------+ */
			if(sex.equals("man")){
				OK = false;
				i = 0;
				while (OK == false){
					i = rand.nextInt(manHairIdRange);
					// Only hair id 10 is excluded, and only for a man; a woman's hair is drawn
					// from the full range.
					if (i!=10)
						OK = true;
				}
				hairId = Integer.toString(i);
			}
			else 
				hairId = Integer.toString(rand.nextInt(womanHairIdRange));
			// The hair color equals the beard color drawn at the start, so it lies in 0 to 4
			// rather than 0 to 9.
			hairColor = beardColor;
			/*
			+-------------------+
			|    12. accessory  |
			+-------------------+ */
			doh = rand.nextInt(6);
			// An accessory appears one time in six.
			if(doh==0){
				if(sex.equals("man"))
					i = rand.nextInt(manAccessoryIdRange);
				else 
					i = rand.nextInt(womanAccessoryIdRange);
				// An excluded draw is not redrawn but walked forward one id at a time, modulo 33.
				// Reaching 32 jumps to 8, so 32 is never chosen. For example 30 steps to 31, still
				// excluded, then to 32, which becomes 8. Likewise 4 steps through 5 to 6, and 0
				// steps to 1. This makes 8 and the ids just after excluded ones more likely.
				while(isExcludedAccessory(i)){
					i++;
					i %= 33;
					if (i==32)
						i = 8;
				}
				accessoryId = Integer.toString(i);
			}
			else{
				accessoryId = "-1";
			}
			accessoryColor = "0";
	
		} // end of else
	}

	/**
	 * Restores every field through readFromParcel, so the parcel must have been written by
	 * writeToParcel.
	 */
	public Avatar2(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Reads sex and each part's id and color from nested "id"/"color" objects. A null json leaves
	 * every field null and isMan false.
	 */
	public Avatar2(JSONObject json) {
		if(json!=null){
			try {
				// The JSON sex code "0" means man, and any other value means woman, mirroring the
				// codes buildJson writes.
				if(json.getString("sex").equals("0")){
					this.sex = "man";
				}else{
					this.sex = "woman";
				}
				this.isMan = this.sex.equals("man");
				this.foreheadId = json.getJSONObject("forehead").getString("id");
				this.foreheadColor = json.getJSONObject("forehead").getString("color");
				this.backheadId = json.getJSONObject("backhead").getString("id");
				this.backheadColor = json.getJSONObject("backhead").getString("color");
				this.neckId = json.getJSONObject("neck").getString("id");
				this.neckColor = json.getJSONObject("neck").getString("color");
				this.shirtId = json.getJSONObject("shirt").getString("id");
				this.shirtColor = json.getJSONObject("shirt").getString("color");
				this.jawId = json.getJSONObject("jaw").getString("id");
				this.jawColor = json.getJSONObject("jaw").getString("color");
				
				// The jawbeard and beard entries are optional: if either is missing or malformed,
				// the part falls back to id "-1" and color "0".
				try{
					this.jawbeardId = json.getJSONObject("jawbeard").getString("id");
					this.jawbeardColor = json.getJSONObject("jawbeard").getString("color");					
				}
				catch(Exception e){
					this.jawbeardId = "-1";
					this.jawbeardColor = "0";
				}
				
				this.mouthId = json.getJSONObject("mouth").getString("id");
				this.mouthColor = json.getJSONObject("mouth").getString("color");
				try{
					this.beardId = json.getJSONObject("beard").getString("id");
					this.beardColor = json.getJSONObject("beard").getString("color");					
				}
				catch(Exception e){
					this.beardId = "-1";
					this.beardColor = "0";
				}
				this.noseId = json.getJSONObject("nose").getString("id");
				this.noseColor = json.getJSONObject("nose").getString("color");
				this.eyesId = json.getJSONObject("eyes").getString("id");
				this.eyesColor = json.getJSONObject("eyes").getString("color");
				this.eyebrowsId = json.getJSONObject("eyebrows").getString("id");
				this.eyebrowsColor = json.getJSONObject("eyebrows").getString("color");
				this.hairId = json.getJSONObject("hair").getString("id");
				this.hairColor = json.getJSONObject("hair").getString("color");
				this.accessoryId = json.getJSONObject("accessory").getString("id");
				this.accessoryColor = json.getJSONObject("accessory").getString("color");
				// Stores the source object only if every required part was read, since any
				// exception skips this line.
				if(this.accessoryColor==null)
					this.accessoryColor = "0";
				this.json = json;
			} catch (JSONException e) {
				// A missing required part throws JSONException, which is only printed. Fields read
				// before the failure keep their values, and the rest stay null.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies every field through the other avatar's getters but leaves json unset, so the copy
	 * builds its own through toJson. A null argument throws at once.
	 */
	public Avatar2(Avatar2 avatar) {
		this.sex = avatar.getSex();
		// Recomputes isMan from the copied sex instead of reading the source's flag.
		this.isMan = this.sex.equals("man");
		this.foreheadId = avatar.getForeheadId();
		this.foreheadColor = avatar.getForeheadColor();
		this.backheadId = avatar.getBackheadId();
		this.backheadColor = avatar.getBackheadColor();
		this.neckId = avatar.getNeckId();
		this.neckColor = avatar.getNeckColor();
		this.shirtId = avatar.getShirtId();
		this.shirtColor = avatar.getShirtColor();
		this.jawId = avatar.getJawId();
		this.jawColor = avatar.getJawColor();
		// The getters only return fields, so these guards fall back to "-1"/"0" only if a getter
		// is overridden to throw.
		try{
			this.jawbeardId = avatar.getJawbeardId();
			this.jawbeardColor = avatar.getJawbeardColor();
		}catch(Exception e){
			this.jawbeardId = "-1";
			this.jawbeardColor = "0";
		}
		this.mouthId = avatar.getMouthId();
		this.mouthColor = avatar.getMouthColor();
		try{
			this.beardId = avatar.getBeardId();
			this.beardColor = avatar.getBeardColor();
		}catch(Exception e){
			this.beardId = "-1";
			this.beardColor = "0";
		}
		this.noseId = avatar.getNoseId();
		this.noseColor = avatar.getNoseColor();
		this.eyesId = avatar.getEyesId();
		this.eyesColor = avatar.getEyesColor();
		this.eyebrowsId = avatar.getEyebrowsId();
		this.eyebrowsColor = avatar.getEyebrowsColor();
		this.hairId = avatar.getHairId();
		this.hairColor = avatar.getHairColor();
		this.accessoryId = avatar.getAccessoryId();
		this.accessoryColor = avatar.getAccessoryColor();
	}

	/**
	 * A fixed man with every id and color "0", mouth id "1", and no jawbeard, beard or accessory
	 * ("-1").
	 */
	public Avatar2(){
		sex = "man";
		isMan = sex.equals("man");
		foreheadId = "0";
		foreheadColor = "0";
		backheadId = "0";
		backheadColor = "0";
		neckId = "0";
		neckColor = "0";
		shirtId = "0";
		shirtColor = "0";
		jawId = "0";
		jawColor = "0";
		jawbeardId = "-1";
		jawColor = "0";
		mouthId = "1";
		mouthColor = "0";
		beardId = "-1";
		beardColor = "0";
		noseId = "0";
		noseColor = "0";
		eyesId = "0";
		eyesColor = "0";
		eyebrowsId = "0";
		eyebrowsColor = "0";
		hairId = "0";
		hairColor = "0";
		accessoryId = "-1";
		accessoryColor = "0";
	}
	
	/**
	 * Lists the accessory ids the constrained generator must not choose. The caller steps forward
	 * past them rather than redrawing.
	 */
	public boolean isExcludedAccessory(int i) {
		return (i == 0) || (i == 9) || (i == 15) || (i == 19) || (i == 28)
				|| (i == 33) || (i == 4) || (i == 5) || (i == 30) || (i == 31);
	}
	
	/**
	 * Returns 0 because the parcel holds only strings and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes sex and then the 26 part strings in a fixed order that readFromParcel must read in
	 * the same order. isMan and json are not written and are rebuilt or left unset on the other
	 * side.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sex);
		dest.writeString(foreheadId);
		dest.writeString(foreheadColor);
		dest.writeString(backheadId);
		dest.writeString(backheadColor);
		dest.writeString(neckId);
		dest.writeString(neckColor);
		dest.writeString(shirtId);
		dest.writeString(shirtColor);
		dest.writeString(jawId);
		dest.writeString(jawColor);
		dest.writeString(jawbeardId);
		dest.writeString(jawbeardColor);
		dest.writeString(mouthId);
		dest.writeString(mouthColor);
		dest.writeString(beardId);
		dest.writeString(beardColor);
		dest.writeString(noseId);
		dest.writeString(noseColor);
		dest.writeString(eyesId);
		dest.writeString(eyesColor);
		dest.writeString(eyebrowsId);
		dest.writeString(eyebrowsColor);
		dest.writeString(hairId);
		dest.writeString(hairColor);
		dest.writeString(accessoryId);
		dest.writeString(accessoryColor);
	}

	/**
	 * Reads the strings back in exactly the order writeToParcel wrote them. Inserting or
	 * reordering a field in only one of the two methods shifts every value after it.
	 */
	public void readFromParcel(Parcel in) {
		this.sex = in.readString();
		// Assumes the parcel carried a non-null sex, since equals is called on it.
		this.isMan = this.sex.equals("man");
		this.foreheadId = in.readString();
		this.foreheadColor = in.readString();
		this.backheadId = in.readString();
		this.backheadColor = in.readString();
		this.neckId = in.readString();
		this.neckColor = in.readString();
		this.shirtId = in.readString();
		this.shirtColor = in.readString();
		this.jawId = in.readString();
		this.jawColor = in.readString();
		this.jawbeardId = in.readString();
		this.jawbeardColor = in.readString();
		this.mouthId = in.readString();
		this.mouthColor = in.readString();
		this.beardId = in.readString();
		this.beardColor = in.readString();
		this.noseId = in.readString();
		this.noseColor = in.readString();
		this.eyesId = in.readString();
		this.eyesColor = in.readString();
		this.eyebrowsId = in.readString();
		this.eyebrowsColor = in.readString();
		this.hairId = in.readString();
		this.hairColor = in.readString();
		this.accessoryId = in.readString();
		this.accessoryColor = in.readString();
	}
	
	/**
	 * The Android framework uses this factory to rebuild avatars, and arrays of them, from a
	 * parcel.
	 */
	public static final Parcelable.Creator<Avatar2> CREATOR = new Parcelable.Creator<Avatar2>() {
		public Avatar2 createFromParcel(Parcel in) {
			return new Avatar2(in);
		}

		public Avatar2[] newArray(int size) {
			return new Avatar2[size];
		}
	};

	/**
	 * Replaces the cached json with a fresh object built from the current fields, one nested
	 * "id"/"color" object per part. Jawbeard and beard are always written, so the JSON constructor
	 * reads them back instead of using its fallbacks.
	 */
	public void buildJson() {
		this.json = new JSONObject();
		try {
			// Man is encoded as "0" and any other sex as "1", matching the JSON constructor's test
			// for "0".
			if(this.sex.equals("man"))
				this.json.put("sex", "0");
			else
				this.json.put("sex", "1");
			JSONObject forehead = new JSONObject();
			forehead.put("id", this.foreheadId);
			forehead.put("color", this.foreheadColor);
			this.json.put("forehead", forehead);
			JSONObject backhead = new JSONObject();
			backhead.put("id", this.backheadId);
			backhead.put("color", this.backheadColor);
			this.json.put("backhead", backhead);
			JSONObject neck = new JSONObject();
			neck.put("id", this.neckId);
			neck.put("color", this.neckColor);
			this.json.put("neck", neck);
			JSONObject shirt = new JSONObject();
			shirt.put("id", this.shirtId);
			shirt.put("color", this.shirtColor);
			this.json.put("shirt", shirt);
			JSONObject jaw = new JSONObject();
			jaw.put("id", this.jawId);
			jaw.put("color", this.jawColor);
			this.json.put("jaw", jaw);
			JSONObject jawbeard = new JSONObject();
			jawbeard.put("id", this.jawbeardId);
			jawbeard.put("color", this.jawbeardColor);
			this.json.put("jawbeard", jawbeard);
			JSONObject mouth = new JSONObject();
			mouth.put("id", this.mouthId);
			mouth.put("color", this.mouthColor);
			this.json.put("mouth", mouth);
			JSONObject beard = new JSONObject();
			beard.put("id", this.beardId);
			beard.put("color", this.beardColor);
			this.json.put("beard", beard);
			JSONObject nose = new JSONObject();
			nose.put("id", this.noseId);
			nose.put("color", this.noseColor);
			this.json.put("nose", nose);
			JSONObject eyes = new JSONObject();
			eyes.put("id", this.eyesId);
			eyes.put("color", this.eyesColor);
			this.json.put("eyes", eyes);
			JSONObject eyebrows = new JSONObject();
			eyebrows.put("id", this.eyebrowsId);
			eyebrows.put("color", this.eyebrowsColor);
			this.json.put("eyebrows", eyebrows);
			JSONObject hair = new JSONObject();
			hair.put("id", this.hairId);
			hair.put("color", this.hairColor);
			this.json.put("hair", hair);
			JSONObject accessory = new JSONObject();
			accessory.put("id", this.accessoryId);
			accessory.put("color", this.accessoryColor);
			this.json.put("accessory", accessory);
		} catch (JSONException e) {
		}
	}

	/**
	 * Always rebuilds before returning, so the result reflects setter changes made since the last
	 * build.
	 */
	public JSONObject toJson() {
		buildJson();
		return json;
	}
	
	public String getSex() {
		return sex;
	}
	/**
	 * Follows the value computed when sex was last set; no setter changes sex after construction.
	 */
	public boolean isMan() {
		return isMan;
	}
	public String getMouthId() {
		return mouthId;
	}
	public String getMouthColor() {
		return mouthColor;
	}

	public String getNoseId() {
		return noseId;
	}
	public String getNoseColor() {
		return noseColor;
	}
	
	public String getEyesId() {
		return eyesId;
	}
	public String getEyesColor() {
		return eyesColor;
	}

	public String getEyebrowsId() {
		return eyebrowsId;
	}

	public String getEyebrowsColor() {
		return eyebrowsColor;
	}

	public String getHairId() {
		return hairId;
	}

	public String getHairColor() {
		return hairColor;
	}

	public String getAccessoryId() {
		return accessoryId;
	}

	/**
	 * The only getter with a fallback: a null accessory color reads as "0".
	 */
	public String getAccessoryColor() {
		if(accessoryColor == null)
			return "0";
		return accessoryColor;
	}
	public String getJawId() {
		return jawId;
	}

	public String getJawColor() {
		return jawColor;
	}
	public String getJawbeardId() {
		return jawbeardId;
	}
	public String getJawbeardColor() {
		return jawbeardColor;
	}
	
	public String getBeardId() {
		return beardId;
	}

	public String getBeardColor() {
		return beardColor;
	}
	
	/**
	 * Setters change only the field, not the cached json; call toJson or buildJson afterward to
	 * get matching JSON.
	 */
	public void setAccessoryColor(String accessoryColor) {
		this.accessoryColor = accessoryColor;
	}

	public void setAccessoryId(String accessoryId) {
		this.accessoryId = accessoryId;
	}

	public void setBackheadColor(String backheadColor) {
		this.backheadColor = backheadColor;
	}

	public void setBeardColor(String beardColor) {
		this.beardColor = beardColor;
	}

	public void setBeardId(String beardId) {
		this.beardId = beardId;
	}

	public void setEyebrowsColor(String eyebrowsColor) {
		this.eyebrowsColor = eyebrowsColor;
	}

	public void setEyebrowsId(String eyebrowsId) {
		this.eyebrowsId = eyebrowsId;
	}

	public void setEyesColor(String eyesColor) {
		this.eyesColor = eyesColor;
	}

	public void setEyesId(String eyesId) {
		this.eyesId = eyesId;
	}

	public void setForeheadColor(String foreheadColor) {
		this.foreheadColor = foreheadColor;
	}

	public void setHairColor(String hairColor) {
		this.hairColor = hairColor;
	}

	public void setHairId(String hairId) {
		this.hairId = hairId;
	}

	public void setJawColor(String jawColor) {
		this.jawColor = jawColor;
	}

	public void setJawId(String jawId) {
		this.jawId = jawId;
	}

	public void setJawbeardColor(String jawbeardColor) {
		this.jawbeardColor = jawbeardColor;
	}

	public void setJawbeardId(String jawbeardId) {
		this.jawbeardId = jawbeardId;
	}

	public void setMouthColor(String mouthColor) {
		this.mouthColor = mouthColor;
	}

	public void setMouthId(String mouthId) {
		this.mouthId = mouthId;
	}

	public void setNeckColor(String neckColor) {
		this.neckColor = neckColor;
	}

	public void setNoseColor(String noseColor) {
		this.noseColor = noseColor;
	}

	public void setNoseId(String noseId) {
		this.noseId = noseId;
	}

	public void setShirtColor(String shirtColor) {
		this.shirtColor = shirtColor;
	}

	public void setShirtId(String shirtId) {
		this.shirtId = shirtId;
	}
	
}
