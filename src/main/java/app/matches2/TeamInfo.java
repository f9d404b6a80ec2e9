/*
 * Mutable record of one team's name, code, rank, logo URL and bitmap, plus played, won and lost
 * tallies. The tallies start at zero and change only through the increment methods, by one per
 * call. incrementWon and incrementLost do not raise played, so callers must count each game
 * themselves.
 */
package app.matches2;

import android.graphics.Bitmap;

public class TeamInfo {
    private String name;
    private String code;
    /**
     * rank has no default here, so it stays 0 until setRank is called.
     */
    private int rank;
    private int played = 0;
    private int won = 0;
    private int lost = 0;
    private String url;
    private Bitmap image;

    public void incrementWon() {
        won++;
    }

    public void incrementLost() {
        lost++;
    }

    public void incrementPlayed() {
        played++;
    }

    // PUBLIC GETTERS
    public Bitmap getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public int getWon() {
        return won;
    }

    public String getName() {
        return name;
    }

    public int getLost() {
        return lost;
    }

    public String getCode() {
        return code;
    }

    public int getRank() {
        return rank;
    }

    public int getPlayed() {
        return played;
    }

    // PUBLIC SETTERS
    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
