package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalbetec.R;

import java.util.ArrayList;

import app.model.MinuteLabels;

/**
 * Shows the scorers of a match: number, player name and minute.
 */
public class ScorersAdapter extends BaseAdapter {

    protected ArrayList<MinuteLabels> scorers;

    // datos del activity que contiene el listview que se pinta con este adapter
    protected Activity activity;

    ScorerViewHolder holder;

    static class ScorerViewHolder {

        public TextView numberText;
        public TextView playerText;
        public TextView minuteText;
    }

    public ScorersAdapter(Activity activity, ArrayList<MinuteLabels> scorers) {
        this.activity = activity;
        this.scorers = scorers;
    }

    @Override
    public int getCount() {
        return scorers.size();
    }

    @Override
    public Object getItem(int position) {
        return scorers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // no implementation. to get item from adapterview we use the original list
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final MinuteLabels scorer = scorers.get(position);

        if (convertView == null) {

            // primera vez que se muestra la vista. Cargar objetos de disenno y ponerlos a un tag asociado
            // para usarlos en sucesivas llamadas
            holder = new ScorerViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // cargar el disenno de la celda
            convertView = inflater.inflate(R.layout.item_marcador, null);

            // cargar los objetos del disenno
            this.holder.numberText = (TextView) convertView.findViewById(R.id.tvNumber);
            this.holder.playerText = (TextView) convertView.findViewById(R.id.tvPlayerName);
            this.holder.minuteText = (TextView) convertView.findViewById(R.id.tvMinute);

            convertView.setTag(holder);

        } else {

            // reutilizar el disenno de la celda para no crear uno nuevo.    La view ya lo reciclo en scroll
            holder = (ScorerViewHolder) convertView.getTag();

        }

        String number = scorer.getHomeLabel();
        String player = scorer.getAwayLabel();
        String minute = scorer.getMinute();

        if (minute!=null) {
            // Turns a plain 90 into 90+ (for example "90'" becomes "90+'"); a minute that already
            // contains "90+" is left as is.
            if (minute.contains("90") && minute.contains("90+")==false) {

                minute=minute.replace("90", "90+");

                int repair=0;
                // Collapses doubled apostrophes, capped at 5 passes so the loop always ends.
                while (minute.contains("''") && repair<5) {
                    minute=minute.replace("''","'");
                    repair++;
                }
            }

            // Any minute containing "-" is replaced by the bench label, even one already changed
            // above.
            if (minute.contains("-")) {
                minute= this.activity.getString(R.string.card_bench);
            }
        }


        this.holder.numberText.setText(number);
        this.holder.playerText.setText(player);
        this.holder.minuteText.setText(minute);

        // fondo del numero segun el indicador del marcador
        if (scorer.isDirty()) {
            this.holder.numberText.setBackgroundResource(R.drawable.nivel3);
        }
        else {
            this.holder.numberText.setBackgroundResource(R.drawable.nivel4);
        }
        return convertView;
    }
}
