/*
 * Holds a labelled pair of nullable bounds plus a weight, a min and max range, and held, archived
 * and enabled flags, all set through plain accessors with no checks linking them.
 */
package app.model2;

public class Bounds {
	public String label;
	public Integer low, high;
	public int weight, min, max;
	private boolean held, archived;
	public boolean enabled;
	
	public Bounds(String label, Integer l, Integer h, boolean archived){
		this.label = label;
		this.low = l;
		held = true;
		this.high = h;
		this.archived = archived;
	}
	
	/**
	 * Only label, low, high and archived carry over; held comes back true from the constructor,
	 * and weight, min, max and enabled fall back to 0 and false.
	 */
	public Bounds copy(){
		return new Bounds(label, low, high, archived);
	}
	
	/**
	 * Unboxes high, so it must be set before this or hasHigh is called.
	 */
	public int getHigh(){
		return high;
	}
	
	public int getLow(){
		return low;
	}
	
	public int getMin(){
		return min;
	}
	
	public int getMax(){
		return max;
	}
	
	public boolean hasHigh(){
		return high > 0;
	}
	
	public boolean getHeld(){
		return held;
	}
	
	public boolean getArchived(){
		return archived;
	}
	
	public void setHeld(boolean held){
		this.held = held;
	}
	
	public void setHigh(Integer high){
		this.high = high;
	}
	
	public void setLow(Integer low){
		this.low = low;
	}
	
	public void setRange(int min, int max){
		this.min = min;
		this.max = max;
	}
	
	public void setEnabledAndWeight(boolean enabled, int weight){
		this.enabled = enabled;
		this.weight = weight;
	}
	
	public void setLabel(String label){
		this.label = label;
	}
	
	public void setArchived(boolean archived){
		this.archived = archived;
	}
}
