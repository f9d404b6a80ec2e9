/*
 * Runnable that closes the loading dialog and draws the given game data through
 * GameResponseListener's shared helpers, with the same sorted and first-turn handling as a server
 * answer.
 */
package com.zalbetec.activities.strategoal;

/**
 * Draws the cached copy of the game while the server is asked.
 */
class LocalGameDataTask implements Runnable {

    private StrategoalGameActivity activity;
    private String data;
    private boolean selfTurn;

    LocalGameDataTask(StrategoalGameActivity activity, String data, boolean selfTurn) {
        this.activity = activity;
        this.data = data;
        this.selfTurn = selfTurn;
    }

    @Override
    public void run() {
        GameResponseListener.dismissLoading(activity);
        GameResponseListener.showGame(activity, data, selfTurn);
    }
}
