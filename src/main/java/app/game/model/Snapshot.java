/*
 * Plain record of one snapshot's text, location, ownership and numeric placement fields, filled
 * and read through setters and getters; its natural order is earliest timestamp first.
 */
package app.game.model;

import java.util.Date;

public class Snapshot implements Comparable<Snapshot> {

	private String description;
	
	private String url;
	private String path;
	
	private String summary;
	
	private String owner;
	
	private boolean enabled = false;
	
	private Date created;
	
	private int total;
	private int limit;
	/**
	 * Rank, index, depth and level stay -1 until set, while total and limit start at 0.
	 */
	private int rank = -1;
	private int index = -1;
	private int depth = -1;
	private int level = -1;
	
	private long timestamp;
	
	private String title;
	private String author;

	public void setIndex(int index) {
		this.index = index;
	}

	
	
	public void setLevel(int level) {
		this.level = level;
	}



	/**
	 * Compares this timestamp to the other's, so smaller values sort first: 100 comes before 200.
	 * This is the reverse of the order GameEvent and Lineup use.
	 */
	@Override
	public int compareTo(Snapshot another) {
		
		// The other timestamp is boxed so Long.compareTo can be used. Equal timestamps give 0,
		// which leaves such snapshots in input order under a stable sort such as Collections.sort.
		Long extTimestamp = another.getTimestamp();
		return Long.valueOf(timestamp).compareTo(extTimestamp);
	}


	public String getDescription() {
		return description;
	}



	public String getUrl() {
		return url;
	}



	public long getTimestamp() {
		return timestamp;
	}



	public String getPath() {
		return path;
	}



	public String getAuthor() {
		return author;
	}

	public int getRank() {
		return rank;
	}





	public int getDepth() {
		return depth;
	}



	public String getTitle() {
		return title;
	}



	public String getOwner() {
		return owner;
	}



	public String getSummary() {
		return summary;
	}



	public int getIndex() {
		return index;
	}



	public int getLevel() {
		return level;
	}



	public void setDescription(String description) {
		this.description = description;
	}



	public void setUrl(String url) {
		this.url = url;
	}



	public void setCreated(Date created) {
		this.created = created;
	}



	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}



	public void setPath(String path) {
		this.path = path;
	}



	public void setTotal(int total) {
		this.total = total;
	}



	public void setAuthor(String author) {
		this.author = author;
	}



	public void setRank(int rank) {
		this.rank = rank;
	}



	public void setDepth(int depth) {
		this.depth = depth;
	}



	public void setTitle(String title) {
		this.title = title;
	}



	public void setOwner(String owner) {
		this.owner = owner;
	}



	public void setLimit(int limit) {
		this.limit = limit;
	}



	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	
	
}
