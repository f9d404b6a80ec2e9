/*
 * A token history row whose token string chooses the product text and icon that
 * MatchViewHolder.bindTokenHistory shows.
 */
package app.matches2;

public class TokenHistoryItem extends MatchItem {
    private String token;

    @Override
    public void bind(MatchViewHolder holder) {
        holder.bindTokenHistory(this);
    }

    // PUBLIC GETTERS
    public String getToken() {
        return token;
    }

    // PUBLIC SETTERS
    public void setToken(String token) {
        this.token = token;
    }

}
