/*
 * Mutable event record holding identity strings, timing values, flags and raw JSON payloads,
 * filled through setters or the five-argument constructor and read back through getters.
 * distributeEvents stores one JSON array and splits it into the arrays that getLocalEvents and
 * getRemoteEvents return. addPosition keeps a short ascending list of positions and may derive a
 * negative weight. The natural order puts the latest timestamp first.
 */
package app.game.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameEvent implements Comparable<GameEvent> {

	private JSONObject json;
	private JSONArray extras;

	private int duration;
	private boolean finished;

	private Date date;

	private String header;
	private int stage;
	
	private long timestamp;
	
	private boolean active = false;
	private Integer priority = null;

	private int order = -1;

	private int slot = -1;
	
	private String subtype;
	private String tag;
	private String venue;
	
	private HashMap<String, Boolean> flags;

	private String category;
	private ArrayList<Integer> positions = null;

	/**
	 * Sets only the five given fields; every other field keeps its default, so title stays null
	 * and note stays an empty string.
	 */
	public GameEvent(String kind, String category, String subtype,
			long timestamp, String tag) {

		this.kind = kind;
		this.category = category;
		this.subtype = subtype;
		this.timestamp = timestamp;
		this.tag = tag;

	}
	
	

	public int getStage() {
		return stage;
	}



	private String title = null;

	private String note = "";

	public GameEvent() {
	}

	private boolean locked = false;

	private String kind;

	public boolean getLocked() {
		return locked;
	}

	public boolean getFinished() {
		return finished;
	}

	public boolean getActive() {
		return active;
	}

	private Integer startTime = null;
	private Integer endTime = null;
	private Integer weight = null;

	/**
	 * Both stay null until distributeEvents runs, so their getters return null before then, unlike
	 * getEvents, which falls back to an empty array.
	 */
	private JSONArray remoteEvents;
	private JSONArray localEvents;

	public void setHeader(String header) {
		this.header = header;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Expects a non-null array whose elements are objects with a boolean "local". Elements flagged
	 * true go to localEvents and the rest to remoteEvents, keeping their order. Both arrays are
	 * replaced on every call.
	 */
	public void distributeEvents(JSONArray events) {

		this.events = events;
		
		localEvents = new JSONArray();
		remoteEvents = new JSONArray();

		// A JSONException from any element, such as a missing "local" key, ends the loop silently:
		// earlier elements stay split and later ones land in neither array.
		try {

			JSONObject evt;

			for (int i = 0; i < events.length(); i++) {

				evt = events.getJSONObject(i);

				if (evt.getBoolean("local"))
					localEvents.put(evt);
				else
					remoteEvents.put(evt);

			}

		} catch (JSONException e) {
		}
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setStartTime(Integer startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Integer endTime) {
		this.endTime = endTime;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public void setVenue(String venue) {

		this.venue = venue;

	}

	public void setExtras(JSONArray extras) {

		this.extras = extras;

	}

	private JSONArray guests;
	private int count;

	// Keeps at most two positions; a "Red" or "YellowRed" type stores the negated position as weight.
	public void addPosition(int position, String type) {

		// Created lazily, so getPositions returns null until the first call.
		if (positions == null)
			positions = new ArrayList<Integer>();
		
		
		// This check comes before the type test, so once two positions are held even a Red or
		// YellowRed call no longer updates the weight.
		if(positions.size() >= 2)
				return;
		

		// A Red position is never stored in the list; it only sets the weight below. The type must
		// be non-null.
		if (!type.equals("Red")) {

			// Inserts before the last element when smaller, which keeps the two-entry list
			// ascending: with [30], adding 12 gives [12, 30] and adding 45 gives [30, 45].
			if (positions.size() > 0
					&& position < positions.get(positions.size() - 1))
				positions.add(positions.size() - 1, position);
			else
				positions.add(position);

		}

		// YellowRed is both stored above and turned into a weight, so position 67 gives weight
		// -67.
		if (type.equals("Red") || type.equals("YellowRed"))
			setWeight(position * -1);

	}

	private JSONArray events;

	public void setFlags(HashMap<String, Boolean> flags2) {

		this.flags = flags2;

	}

	@Override
	public int compareTo(GameEvent another) {
		// Compares the other timestamp to this one, so larger timestamps sort first: 200 comes
		// before 100.
		return Long.valueOf(another.getTimestamp()).compareTo(timestamp);
	}

	public void setCount(int count) {

		this.count = count;

	}

	public void setGuests(JSONArray guests) {

		this.guests = guests;

	}

	public JSONArray getGuests() {

		// A null field yields a new empty array that is not stored, so anything put into it is
		// lost; getExtras behaves the same way.
		return guests == null ? new JSONArray() : guests;
	}

	public void setCategory(String category) {

		this.category = category;

	}

	public String getHeader() {
		return this.header;
	}

	public int getSlot() {

		return this.slot;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public String getSubtype() {

		return this.subtype;
	}

	public void setStage(int stage) {

		this.stage = stage;

	}

	public Date getDate() {

		return this.date;
	}

	public long getTimestamp() {

		return this.timestamp;
	}

	public JSONArray getEvents() {

		return events == null ? new JSONArray() : events;
	}

	public JSONArray getLocalEvents() {

		return localEvents;
	}

	public JSONArray getRemoteEvents() {

		return remoteEvents;
	}

	public String getTag() {
		return this.tag;
	}

	public JSONObject getJson() {

		return this.json;
	}

	public String getNote() {

		return this.note;
	}

	public int getDuration() {

		return this.duration;
	}

	public String getKind() {

		return this.kind;

	}

	public int getOrder() {
		return this.order;
	}

	public String getTitle() {

		return this.title;
	}

	public Integer getPriority() {

		return this.priority;
	}

	public ArrayList<Integer> getPositions() {

		return this.positions;
	}

	public Integer getStartTime() {

		return this.startTime;
	}

	public Integer getEndTime() {
		return this.endTime;
	}

	public Integer getWeight() {

		return this.weight;
	}

	public String getVenue() {

		return this.venue;
	}

	public JSONArray getExtras() {

		return this.extras == null ? new JSONArray() : extras;
	}

	public String getCategory() {

		return this.category;
	}

}
