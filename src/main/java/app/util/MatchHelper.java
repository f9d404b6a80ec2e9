/*
 * Formats a minute label from a status code and start time, picks a stage or group label for a
 * match, and updates the cached match JSON. resolveStage tests the next-winner ids first and then
 * the play date against fixed cutoffs, falling back to per-team letter tables.
 * setPoolParticipation rewrites the JSON cached under partidos in AppDatabase so the current user
 * is added to or removed from one match's participants. isOvertime shares the two overtime status
 * codes that formatElapsed handles. All methods are static and keep no state.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.zalbetec.R;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.AppDatabase;

public class MatchHelper {

    /**
     * Returns an empty string for a null playDate. Otherwise diffMinutes is the whole minutes
     * since playDate (integer division truncates), shifted and capped per status: 6 adds 0 and
     * caps at 45, 7 adds 45 and caps at 90, 41 adds 90 and caps at 105, 42 adds 105 and caps at
     * 120, with minutes past the cap shown after a plus. Example: status 7, 50 minutes after
     * playDate, gives 95, shown as 90'+5. Any other status shows raw minutes uncapped, negative if
     * playDate is in the future.
     */
    public static String formatElapsed(Context context, int status, Date playDate) {
        String elapsed = "";
        if (playDate != null) {
            Calendar calendar = Calendar.getInstance();
            Calendar dateComparison = Calendar.getInstance();
            dateComparison.setTime(playDate);
            long diffMinutes = (calendar.getTimeInMillis() - dateComparison.getTimeInMillis()) / 60000;
            int extraMinutes = 0;
            // These two statuses return the overtime label before any minute math.
            if (status == 31) {
                return context.getString(R.string.chat_period_overtime);
            }
            if (status == 40) {
                return context.getString(R.string.chat_period_overtime);
            }
            if (status == 6) {
                if (diffMinutes > 45) {
                    extraMinutes = (int) diffMinutes - 45;
                    diffMinutes = 45;
                }
            } else if (status == 7) {
                diffMinutes = diffMinutes + 45;
                if (diffMinutes > 90) {
                    extraMinutes = (int) diffMinutes - 90;
                    diffMinutes = 90;
                }
            } else if (status == 41) {
                diffMinutes = diffMinutes + 90;
                if (diffMinutes > 105) {
                    extraMinutes = (int) diffMinutes - 105;
                    diffMinutes = 105;
                }
            } else if (status == 42) {
                diffMinutes = diffMinutes + 105;
                if (diffMinutes > 120) {
                    extraMinutes = (int) diffMinutes - 120;
                    diffMinutes = 120;
                }
            }
            if (extraMinutes > 0) {
                elapsed = diffMinutes + "'+" + extraMinutes;
            } else {
                elapsed = diffMinutes + "'";
            }
        }
        return elapsed;
    }

    /**
     * Returns the label of the first fixed cutoff that playDate falls before, testing cutoffs in
     * ascending order so each later test only sees later dates; on or after the last cutoff it
     * returns the empty string. Cutoffs come from Calendar.getInstance, so they are in the default
     * time zone.
     */
    private static String stageLabel2019(Date playDate) {
        String stage = "";
        Calendar stageDate = Calendar.getInstance();
        stageDate.set(2019, Calendar.JUNE, 27, 0, 0);
        if (playDate.before(stageDate.getTime())) {
            stage = "1/8";
        } else {
            stageDate.set(2019, Calendar.JULY, 2, 0, 0);
            if (playDate.before(stageDate.getTime())) {
                stage = "1/4";
            } else {
                stageDate.set(2019, Calendar.JULY, 6, 0, 0);
                if (playDate.before(stageDate.getTime())) {
                    stage = "1/2";
                } else {
                    stageDate.set(2019, Calendar.JULY, 7, 0, 0);
                    if (playDate.before(stageDate.getTime())) {
                        stage = "#3";
                    } else {
                        stageDate.set(2019, Calendar.JULY, 8, 0, 0);
                        if (playDate.before(stageDate.getTime())) {
                            stage = "F";
                        }
                    }
                }
            }
        }
        return stage;
    }

    /**
     * Unlike stageLabel2019, returns null for dates before its first cutoff, which tells
     * resolveStage to fall back to a team letter; dates on or after the last cutoff get the empty
     * string, which stops that fallback.
     */
    private static String stageLabel2021(Date playDate) {
        String stage = null;
        Calendar stageDate = Calendar.getInstance();
        stageDate.set(2021, Calendar.JUNE, 26, 0, 0);
        if (!playDate.before(stageDate.getTime())) {
            stage = "";
            stageDate.set(2021, Calendar.JULY, 2, 0, 0);
            if (playDate.before(stageDate.getTime())) {
                stage = "1/8";
            } else {
                stageDate.set(2021, Calendar.JULY, 6, 0, 0);
                if (playDate.before(stageDate.getTime())) {
                    stage = "1/4";
                } else {
                    stageDate.set(2021, Calendar.JULY, 10, 0, 0);
                    if (playDate.before(stageDate.getTime())) {
                        stage = "1/2";
                    } else {
                        stageDate.set(2021, Calendar.JULY, 11, 0, 0);
                        if (playDate.before(stageDate.getTime())) {
                            stage = "#3";
                        } else {
                            stageDate.set(2021, Calendar.JULY, 12, 0, 0);
                            if (playDate.before(stageDate.getTime())) {
                                stage = "F";
                            }
                        }
                    }
                }
            }
        }
        return stage;
    }

    /**
     * Same scheme as stageLabel2021 with its own cutoffs; resolveStage pairs it with
     * slotLetterRevised.
     */
    private static String stageLabel2022(Date playDate) {
        String stage = null;
        Calendar stageDate = Calendar.getInstance();
        stageDate.set(2022, Calendar.DECEMBER, 3, 0, 0);
        if (!playDate.before(stageDate.getTime())) {
            stage = "";
            stageDate.set(2022, Calendar.DECEMBER, 9, 0, 0);
            if (playDate.before(stageDate.getTime())) {
                stage = "1/8";
            } else {
                stageDate.set(2022, Calendar.DECEMBER, 13, 0, 0);
                if (playDate.before(stageDate.getTime())) {
                    stage = "1/4";
                } else {
                    stageDate.set(2022, Calendar.DECEMBER, 17, 0, 0);
                    if (playDate.before(stageDate.getTime())) {
                        stage = "1/2";
                    } else {
                        stageDate.set(2022, Calendar.DECEMBER, 18, 0, 0);
                        if (playDate.before(stageDate.getTime())) {
                            stage = "#3";
                        } else {
                            stageDate.set(2022, Calendar.DECEMBER, 19, 0, 0);
                            if (playDate.before(stageDate.getTime())) {
                                stage = "F";
                            }
                        }
                    }
                }
            }
        }
        return stage;
    }

    /**
     * Chooses a label source by priority: nextWinnerIdA of 1 or 16 selects a date table with
     * team-letter fallback; otherwise nextWinnerIdH in 66502–66505 gives A and 66506–66509 gives
     * B; otherwise the play date and competition decide. playDate must be non-null on the date
     * paths, and competition must be non-null when the date is not after the cutoff. The result is
     * null when a date table returns null and neither team is in the letter table.
     */
    public static String resolveStage(int home, int away, String homeTeam, String awayTeam,
                               String competition, Date playDate, int nextWinnerIdH, int nextWinnerIdA) {
        String stage = "";
        if (nextWinnerIdA == Integer.parseInt("1")) {
            stage = stageLabel2021(playDate);
            // Home is tried first; the away id is only looked up when home has no letter.
            if (stage == null) stage = slotLetterLegacy(home);
            if (stage == null) stage = slotLetterLegacy(away);
        } else if (nextWinnerIdA == Integer.parseInt("16")) {
            stage = stageLabel2022(playDate);
            if (stage == null) stage = slotLetterRevised(home);
            if (stage == null) stage = slotLetterRevised(away);
        } else if (nextWinnerIdH >= 66502 && nextWinnerIdH <= 66505) {
            stage = "A";
        } else if (nextWinnerIdH >= 66506 && nextWinnerIdH <= 66509) {
            stage = "B";
        } else {
            // Dates strictly after this cutoff go to stageLabel2019; earlier ones, outside
            // competitions whose lowercased name contains amistoso, take the home letter and, if
            // that is empty, the away letter. Zero or negative ids are skipped.
            Calendar stageStart = Calendar.getInstance();
            stageStart.set(2019, Calendar.JUNE, 22, 0, 0);
            if (playDate.after(stageStart.getTime())) {
                stage = stageLabel2019(playDate);
            } else if (!competition.toLowerCase().contains("amistoso")) {
                if (home > 0) {
                    stage = slotLetter(home);
                }
                if (stage.equals("") && away > 0) {
                    stage = slotLetter(away);
                }
            }
        }
        return stage;
    }

    /**
     * Gives the empty string for unknown ids, not null, because resolveStage tests this table's
     * result with equals("").
     */
    private static String slotLetter(int team) {
        String letter;
        switch (team) {
            case 7409:
            case 7415:
            case 7418:
            case 37372:
                letter = "D";
                break;
            case 7410:
            case 7411:
            case 178950:
            case 22025:
                letter = "C";
                break;
            case 7412:
            case 69218:
            case 7419:
            case 32484:
                letter = "E";
                break;
            case 7413:
            case 23992:
            case 65336:
            case 37371:
                letter = "B";
                break;
            case 7420:
            case 7422:
            case 21922:
            case 32485:
                letter = "A";
                break;
            case 7423:
            case 7424:
            case 75029:
            case 49281:
                letter = "F";
                break;
            default:
                letter = "";
        }
        return letter;
    }

    /**
     * Returns null for unknown ids so the null checks in resolveStage fall through from home to
     * away.
     */
    private static String slotLetterLegacy(int team) {
        String letter;
        switch (team) {
            case 4476:
            case 4694:
            case 4712:
            case 4717:
                letter = "B";
                break;
            case 4481:
            case 4704:
            case 4709:
            case 4711:
                letter = "F";
                break;
            case 4688:
            case 4697:
            case 4698:
            case 4703:
                letter = "E";
                break;
            case 4699:
            case 4700:
            case 4702:
            case 4707:
                letter = "A";
                break;
            case 4701:
            case 4705:
            case 4718:
            case 4777:
                letter = "C";
                break;
            case 4695:
            case 4713:
            case 4714:
            case 4715:
                letter = "D";
                break;
            default:
                letter = null;
        }
        return letter;
    }

    /**
     * Same null contract as slotLetterLegacy, with its own table covering letters A to H.
     */
    private static String slotLetterRevised(int team) {
        String letter;
        switch (team) {
            case 4476:
            case 4481:
            case 4729:
            case 4741:
                letter = "D";
                break;
            case 4698:
            case 4711:
            case 4756:
            case 4770:
                letter = "E";
                break;
            case 4705:
            case 4739:
            case 4757:
            case 4792:
                letter = "A";
                break;
            case 4702:
            case 4713:
            case 4724:
            case 4766:
                letter = "B";
                break;
            case 4703:
            case 4781:
            case 4819:
            case 4834:
                letter = "C";
                break;
            case 4717:
            case 4715:
            case 4752:
            case 4778:
                letter = "F";
                break;
            case 4699:
            case 4748:
            case 4751:
            case 6355:
                letter = "G";
                break;
            case 4704:
            case 4725:
            case 4735:
            case 4764:
                letter = "H";
                break;
            default:
                letter = null;
        }
        return letter;
    }

    /**
     * Edits the cached partidos JSON in place and saves it back under the same code. Returns
     * without change when nothing is cached, and a JSONException at the top level (bad JSON, no
     * matches array, an entry without _id) abandons the update without saving. The loop stops at
     * the first match whose _id equals idMatch.
     */
    public static void setPoolParticipation(Activity context, String idMatch, boolean value) {
        try {
            AppDatabase db = new AppDatabase(context);
            String idUser = db.getUserIdAndToken()[0];
            CodeLabel tableResult = db.getCall("partidos");
            if (tableResult == null) return;
            JSONObject jsonResults = new JSONObject(tableResult.getLabel());
            JSONArray matches = jsonResults.getJSONArray("matches");
            int len1 = matches.length();
            JSONObject matchItem;
            JSONArray participants;
            boolean stop1 = false;
            String idIsUser;
            for (int i = 0; !stop1 && i < len1; i++) {
                matchItem = matches.getJSONObject(i);
                stop1 = matchItem.getString("_id").equals(idMatch);
                if (stop1) {
                    // The flag is set before participants is read, so it is saved even when that
                    // match has no participants array and the inner catch swallows the error.
                    matchItem.put("imInPorra", value);
                    try { participants = matchItem.getJSONArray("participants");
                        if (value) {
                            JSONObject part = new JSONObject();
                            part.put("user", db.getUserIdAndToken()[0]);
                            part.put("games", 1);
                            // Appends without checking for an existing entry, so two calls with
                            // true add the user twice.
                            participants.put(part);
                        } else {
                            int len2 = participants.length();
                            boolean stop2 = false;
                            // Only the first entry with the current user's id is removed.
                            for (int j = 0; !stop2 && j < len2; j++) {
                                idIsUser = participants.getJSONObject(j).getString("user");
                                stop2 = idUser.equals(idIsUser);
                                if (stop2) {
                                    // JSONArray.remove exists only from API 19, so on older
                                    // devices the entry stays while imInPorra is still saved as
                                    // false.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        participants.remove(j);
                                    }
                                }
                            }
                        }
                    } catch (JSONException jsonError) {}
                }
            }
            db.saveCall("partidos", tableResult.getCode(), jsonResults.toString());
        } catch (JSONException jsonError) {}
    }

    public static boolean isOvertime(int status) {
        return status == 31 || status == 40;
    }
}
