/*
 * Maps piece ranks 0 to 8 to drawable resources. getPieceDrawable builds a drawable name from a
 * prefix, a piece name and optional suffixes, then resolves that name at runtime.
 * getMovementDrawable picks a fixed movement icon instead.
 */
package game.duel;

import android.content.Context;

import com.zalbetec.R;

public class PieceIcons {

    /**
     * Order matters: a null context or rank -1 gives -1, highlight forces the icon on, and a
     * hidden icon or unknown rank gives the random piece. bigPack wins over forHelp for the
     * prefix. Example: rank 3, unselected, with plain flags, gives
     * ic_btn_ficha_antidisturbios_blue. getIdentifier returns 0 when no drawable has the built
     * name.
     */
    public static int getPieceDrawable(Context context, int pieceRank, boolean highlight, boolean isSelected, boolean showIcon, boolean bigPack, boolean forHelp) {
        if (context == null) return -1;
        if (highlight) showIcon = true;
        if (pieceRank == -1) return -1;
        if (!showIcon) return R.drawable.ic_btn_ficha_random;

        String resIconBaseName;
        if (bigPack) {
            resIconBaseName = "ic_" + "big_";
        } else if (forHelp) {
            resIconBaseName = "ic_" + "info_";
        } else {
            resIconBaseName = "ic_" + "btn_ficha_";
        }

        switch (pieceRank) {
            case 0: resIconBaseName += "paparazzi"; break;
            case 1: resIconBaseName += "hooligan"; break;
            case 2: resIconBaseName += "fan"; break;
            case 3: resIconBaseName += "antidisturbios"; break;
            case 4: resIconBaseName += "player"; break;
            case 5: resIconBaseName += "captain"; break;
            case 6: resIconBaseName += "coach"; break;
            case 7: resIconBaseName += "referee"; break;
            case 8: resIconBaseName += "star"; break;
            default: return R.drawable.ic_btn_ficha_random;
        }

        if (isSelected) resIconBaseName += "_one";

        // Highlighted and help icons keep the plain name; all others take the _blue variant, after
        // _one when selected.
        if (!(forHelp || highlight)) resIconBaseName += "_blue";

        return context.getResources().getIdentifier(resIconBaseName, "drawable", context.getPackageName());
    }

    /**
     * Rank 0 and any rank outside 1 to 8 fall to the paparazzi default.
     */
    public static int getMovementDrawable(int rank) {
        switch (rank) {
            case 1: return R.drawable.ic_duelo_ficha_mov_hincha;
            case 2: return R.drawable.ic_duelo_ficha_mov_aficionado;
            case 3: return R.drawable.ic_duelo_ficha_mov_poli;
            case 4: return R.drawable.ic_duelo_ficha_mov_jugador;
            case 5: return R.drawable.ic_duelo_ficha_mov_capitan;
            case 6: return R.drawable.ic_duelo_ficha_mov_entrenador;
            case 7: return R.drawable.ic_duelo_ficha_mov_arbitro;
            case 8: return R.drawable.ic_duelo_ficha_mov_estrella;
            default: return R.drawable.ic_duelo_ficha_mov_paparazzi;
        }
    }
}
