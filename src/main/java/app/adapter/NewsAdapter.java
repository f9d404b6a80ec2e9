package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;

import java.util.ArrayList;

import app.model.NewsItem;

/**
 * Show the description of the news related to a football match
 */
public class NewsAdapter extends BaseAdapter {

    protected ArrayList<NewsItem> newsItems;
    protected Activity activity;

    NewsViewHolder holder;

    static class NewsViewHolder {

        public RelativeLayout rowLayout;

        public RelativeLayout timeLayout;
        public RelativeLayout periodLayout;

        public TextView newsText;
        public TextView timeText;
        public TextView periodText;
    }

    public NewsAdapter(Activity activity, ArrayList<NewsItem> newsItems) {
        this.activity = activity;
        this.newsItems = newsItems;
    }

    @Override
    public int getCount() {
        return this.newsItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.newsItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows return id 0; items are read from the list by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final NewsItem news = newsItems.get(position);

        if (convertView == null) {

            // first time showing the row. create object array for holder and init layout
            // views to be inflated. Then assign holder to the view
            this.holder = new NewsViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // get access to the layout used to inflate the item row
            convertView = inflater.inflate(R.layout.item_news_escenario, null);

            this.holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rlNews);
            this.holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.rlNewsTime);
            this.holder.periodLayout = (RelativeLayout) convertView.findViewById(R.id.rlNewsPeriod);
            this.holder.periodText = (TextView) convertView.findViewById(R.id.tvNewsPeriod);
            this.holder.newsText = (TextView) convertView.findViewById(R.id.tvNews);
            this.holder.timeText = (TextView) convertView.findViewById(R.id.tvNewsTime);

            convertView.setTag(holder);

        } else {

            // reuse layout views of the row. The view recycles the row
            // in its scrolling functionality.
            this.holder = (NewsViewHolder) convertView.getTag();

        }

        String time = news.getMinute();

        // The period label is shown on every fourth row (positions 0, 4, 8 and so on), whatever
        // minute that row has.
        if ((position %4)==0) {
            this.holder.periodText.setVisibility(View.VISIBLE);
        }
        else {
            this.holder.periodText.setVisibility(View.GONE);
        }

        this.holder.newsText.setText(news.getText());
        this.holder.timeText.setText(news.getMinute()+"'");
        // The leading digits of the minute are read (an empty minute counts as 0); 45 or
        // below is first half, so 45 is first half and 46 is second half.
        if (parseMinute(time)<=45) {
            this.holder.periodLayout.setBackgroundResource(R.color.blueFirstTime);
            this.holder.periodText.setText(R.string.chat_period_first_time);
        }
        else {
            this.holder.periodLayout.setBackgroundResource(R.color.blueSecondTime);
            this.holder.periodText.setText(R.string.chat_period_second_time);
        }
        return convertView;
    }

    private static int parseMinute(String minute) {
        String value = minute.trim();
        int end = 0;
        while (end < value.length() && end < 9 && Character.isDigit(value.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(value.substring(0, end));
    }
}
