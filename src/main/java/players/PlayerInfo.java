/*
 * Carries one squad player's data for the lineup screen. setPosition is the only way to set the
 * position, and it fills the shown label at the same time from the app's string resources, so the
 * two always agree. Slot starts at -1 and number at 0 until they are set.
 */
package players;

import android.content.Context;

import com.zalbetec.R;

import app.util.AppConstants.PlayerPosition;

/**
 * Squad data of one player for the lineup screen: id, name, shirt, country, field position and the
 * formation slot he takes on the field.
 */
public class PlayerInfo {
    private String id;
    private String name;
    private String country;
    private int number = 0;
    /**
     * Slot on the field; -1 until the lineup gives or computes one.
     */
    private int slot = -1;
    private PlayerPosition position = PlayerPosition.NoPos;
    private String positionLabel = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public PlayerPosition getPosition() {
        return position;
    }

    public String getPositionLabel() {
        return positionLabel;
    }

    /**
     * Sets the position and its label; NoPos, OwnGoal and a null position give an empty label.
     */
    public void setPosition(Context context, PlayerPosition position) {
        // Null is stored as NoPos, so getPosition never returns null and the switch below cannot
        // throw on a null enum.
        this.position = position == null ? PlayerPosition.NoPos : position;
        // Only the four field positions get a label; every other value, NoPos and OwnGoal among
        // them, clears it to "". Example: Defender reads position_in_field_defender through the
        // context.
        switch (this.position) {
            case Goalkeeper:
                // The context must be non-null for these four cases; the default branch never
                // touches it.
                positionLabel = context.getString(R.string.position_in_field_goalkeeper);
                break;
            case Defender:
                positionLabel = context.getString(R.string.position_in_field_defender);
                break;
            case Midfield:
                positionLabel = context.getString(R.string.position_in_field_midfield);
                break;
            case Forward:
                positionLabel = context.getString(R.string.position_in_field_forward);
                break;
            default:
                positionLabel = "";
                break;
        }
    }
}
