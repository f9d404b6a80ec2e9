package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.activities.AvatarZoomActivity;
import com.zalbetec.activities.FriendsActivity;

import app.model.NewsItem2;
import app.util.SoundPlayer;

import java.util.ArrayList;

/**
 * Show the list of friends a user has either confirmed or pending.
 */
public class FriendsAdapter extends BaseAdapter {

    /**
     * Shared by every click listener in this adapter, so a tap on any row within one second of the
     * last accepted tap is dropped, even on a different row or button.
     */
    private long lastClickTime = 0;

    protected ArrayList<NewsItem2> friends;

    protected FriendsActivity activity;

    /**
     * One holder field shared across all rows; getView reassigns it on every call, so it only
     * holds the row currently being bound.
     */
    FriendViewHolder holder;

    private int thumbSize;

    private int rowHeight;

    /**
     * Cleared by unlockClicks(); nothing shown here sets it to true, so it does not gate any of
     * the listeners below.
     */
    private boolean clickLocked = false;

    // listener de click en el icono de ultima interaccion de tipo duelo
    private View.OnClickListener duelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(activity, R.string.last_interaction_duel, Toast.LENGTH_SHORT).show();
        }
    };
    // listener de click en el icono de ultima interaccion de tipo chat
    private View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(activity, R.string.last_interaction_chat, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class FriendViewHolder {

        public RelativeLayout profileLayout;
        public RelativeLayout porrasLayout;
        public RelativeLayout questionLayout;

        public TextView nickText;
        public TextView porrasCountText;
        public TextView lastInteractionText;

        public ImageView porrasButton;
        public ImageView languageFlag;
        public ImageView acceptButton;
        public ImageView rejectButton;
        public ImageView avatarImage;
        public ImageView interactionImage;
    }

    /**
     * The activity must be a FriendsActivity, or the cast throws ClassCastException; the adapter
     * calls its friend-request and popup methods directly.
     */
    public FriendsAdapter(Activity friendsActivity, ArrayList<NewsItem2> friends) {
        this.activity = (FriendsActivity) friendsActivity;
        this.friends = friends;
        // 65 dp and 80 dp converted to pixels for the device density; at density 2.0 these are 130
        // px and 160 px. Neither value is read in the code shown.
        this.thumbSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                65, friendsActivity.getResources().getDisplayMetrics());
        this.rowHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                80, friendsActivity.getResources().getDisplayMetrics());
    }

    // abrir el zoom del avatar del usuario
    private void openAvatarZoom(String avatarUrl) {
        // Does nothing when the activity is null, so a tap after the reference is cleared is
        // ignored.
        if (this.activity != null) {
            Intent zoomIntent = new Intent(this.activity, AvatarZoomActivity.class);
            zoomIntent.putExtra("PARTICIPANT_AVATAR", avatarUrl);
            this.activity.startActivity(zoomIntent);
        }
    }

    public void acceptFriend(String id) {
        activity.acceptFriendRequest(id);

    }

    public void unlockClicks() {
        clickLocked = false;
    }

    public void sendPorra(String porraId, String porraCode, String promoterId, String source, Bitmap thumb,String shortBody,String date) {
        activity.openParticipantPopup(porraId, porraCode, promoterId, source, thumb,shortBody,date);
    }

    public void rejectFriend(String id) {
        activity.rejectFriendRequest(id);
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    /**
     * Every row reports id 0, so stable ids cannot be used to tell rows apart; callers index into
     * the list instead.
     */
    @Override
    public long getItemId(int position) {
        // en este adapter no implementamos la funcion para contar con identificador por asi decirlo.
        // para poder mostrar los datos se usa la lista
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final NewsItem2 news = friends.get(position);

        if (convertView == null) {

            // primera vez que se muestra la vista. Cargar objetos de disenno y ponerlos a un tag asociado
            // para usarlos en sucesivas llamadas
            holder = new FriendViewHolder();

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // cargar el disenno de la celda, comun para amigo confirmado
            // y para peticion de amistad pendiente
            convertView = inflater.inflate(R.layout.item_profile_friend, null);

            holder.questionLayout = (RelativeLayout)convertView.findViewById(R.id.rlQuestionFriend);
            holder.profileLayout = (RelativeLayout)convertView.findViewById(R.id.lyFriendProfile);
            holder.porrasLayout = (RelativeLayout)convertView.findViewById(R.id.rlFriendPorras);

            holder.porrasCountText = (TextView)convertView.findViewById(R.id.tvFriendNumPorras);
            holder.lastInteractionText = (TextView) convertView.findViewById(R.id.tvLastInteraction);
            holder.interactionImage = (ImageView)convertView.findViewById(R.id.imLastInteraction);

            holder.porrasButton = (ImageView)convertView.findViewById(R.id.btnFriendPorras);
            holder.languageFlag = (ImageView)convertView.findViewById(R.id.imLanguage);
            holder.acceptButton = (ImageView)convertView.findViewById(R.id.btnFriendAccept);
            holder.rejectButton = (ImageView)convertView.findViewById(R.id.btnFriendReject);
            holder.avatarImage = (ImageView)convertView.findViewById(R.id.imAvatarProfileFriend);

            holder.nickText = (TextView)convertView.findViewById(R.id.tvNick);

            convertView.setTag(holder);

        } else {

            // reutilizar el disenno de la celda para no crear uno nuevo.    La view ya lo reciclo en scroll
            holder = (FriendViewHolder)convertView.getTag();

        }

        // isImportant() marks a pending friend request; false means a confirmed friend, and the
        // two layouts below are set from it.
        boolean isRequest = news.isImportant();

        // Each branch sets every toggled view explicitly, because a recycled row may have been
        // bound to the other kind of entry.
        if (isRequest==false) {
            // ajustar botones segun sea amigo, o sea amigo pendiente de aceptar
            holder.porrasLayout.setVisibility(View.VISIBLE);
            holder.acceptButton.setVisibility(View.GONE);
            holder.rejectButton.setVisibility(View.GONE);
            holder.questionLayout.setVisibility(View.GONE);
            holder.languageFlag.setVisibility(View.VISIBLE);
            holder.avatarImage.setVisibility(View.GONE);
        }
        else {
            // ajustar botones segun sea amigo, o sea amigo pendiente de aceptar
            holder.porrasLayout.setVisibility(View.GONE);
            holder.languageFlag.setVisibility(View.GONE);
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.rejectButton.setVisibility(View.VISIBLE);
            holder.questionLayout.setVisibility(View.VISIBLE);
            // mostrar el avatar del usuario
            holder.avatarImage.setVisibility(View.VISIBLE);
        }
        convertView.setTag(holder);

        // The avatar bitmap is only set for requests; with a null image a recycled row keeps the
        // bitmap of whatever user it showed before.
        if (news.getImage() != null) {
            if (isRequest) {
                holder.avatarImage.setImageBitmap(news.getImage());
            }
        }

        // cargar el nick del usuario
        final String name = news.getName();
        holder.nickText.setText(name);

        // al pulsar el avatar se abre su zoom
        holder.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps within 1000 ms of the previous accepted tap, which stops double
                // taps from opening the zoom screen twice.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                String source = news.getSource();

                // abrir el zoom del avatar
                openAvatarZoom(source);
            }
        });

        // listener para abrir el popup del participante al hacer click
        View.OnClickListener porrasClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sound plays and the timestamp updates even when the activity refuses clicks,
                // so a rejected tap still starts the one-second lockout.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }

                SoundPlayer.playSound(activity, R.raw.boton_tipo_1);
                lastClickTime = SystemClock.elapsedRealtime();

                // no se puede seguir si el activity no se pudo crear y cargar
                if (activity != null && activity.isClickEnabled()) {

                    // enviar los datos necesarios de la porra (participacion en porra)  para mostrarla en el popup
                    sendPorra(news.getHeadline(), news.getSource(), news.getName(), news.getTitle(), news.getThumbnail(), news.getBody(), news.getUrl());

                }
            }
        };

        // The flag is hidden first and shown again only for a recognised language code; null or
        // unknown codes leave it hidden.
        holder.languageFlag.setVisibility(View.GONE);
        if (isRequest == false) {
            // cargar en el caso de ser amigo la cantidad de porras jugadas y el idioma del cliente
            // cuando se pulsa en su numero de porras se muestra un aviso con el total
            String lang = news.getShortDate();
            if (lang!=null) {
                holder.languageFlag.setVisibility(View.VISIBLE);
                switch (lang) {
                case "en":
                    holder.languageFlag.setImageResource(R.drawable.btn_idioma_en);
                    break;
                case "es":
                    holder.languageFlag.setImageResource(R.drawable.btn_idioma_sp);
                    break;
                case "fr":
                    holder.languageFlag.setImageResource(R.drawable.btn_idioma_fr);
                    break;
                default:
                    holder.languageFlag.setVisibility(View.GONE);
                    break;
                }
            }

            // For friends, getDisplayDate holds the last-interaction text and getSummary holds its
            // type ("duel" or "chat").
            String lastInteraction = news.getDisplayDate();
            holder.lastInteractionText.setText(lastInteraction);
            String type = news.getSummary();
            holder.interactionImage.setVisibility(View.VISIBLE);
            // A null summary is treated like an unknown type, so the icon is hidden.
            switch (type == null ? "" : type) {
            case "duel":
                holder.interactionImage.setImageResource(R.drawable.button_style_participant_popup_duel);
                holder.interactionImage.setOnClickListener(duelClickListener);
                break;
            case "chat":
                holder.interactionImage.setImageResource(R.drawable.button_style_user_chats);
                holder.interactionImage.setOnClickListener(chatClickListener);
                break;
            default:
                holder.interactionImage.setVisibility(View.GONE);
            }
            holder.lastInteractionText.setText(lastInteraction);
            // cargar el numero de porras.
            final int porrasCount = news.getIndex();
            holder.porrasCountText.setText(Integer.toString(porrasCount));
            // si no tiene porras se oculta el numero y el identificador de pulsacion
            if (porrasCount <= 0) {
                holder.porrasCountText.setVisibility(View.GONE);
                holder.porrasButton.setVisibility(View.GONE);
            }
            else {
                holder.porrasCountText.setVisibility(View.VISIBLE);
                holder.porrasButton.setVisibility(View.VISIBLE);
                // cargar listener adecuado
                holder.porrasButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();

                        Activity hostActivity=activity;
                        if (hostActivity!=null) {

                            // singular o plural segun el numero de porras
                            String word= porrasCount == 1 ? hostActivity.getResources().getString(R.string.user_num_porras_2_single)  : hostActivity.getResources().getString(R.string.user_num_porras_2);

                            // construir el texto de la forma esperada. Nick: participa en X porras.
                            String statusText = name + " "+ activity.getResources().getString(R.string.user_num_porras_1) + " " + porrasCount + " " + word;

                            Toast.makeText(activity, statusText, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            // conectar el listener del popup del participante
            holder.profileLayout.setOnClickListener(porrasClickListener);
        } else {
            // en el caso de ser pendiente crear boton para aceptar, esto es un click de "aceptar petición de amistad"
            // conectar el listener del popup del participante
            holder.profileLayout.setOnClickListener(porrasClickListener);

            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    // no se puede seguir si el activity no se pudo crear y cargar
                    if (activity != null && activity.isClickEnabled()) {

                        // aceptar la peticion de amistad
                        String id = news.getHeadline();
                        acceptFriend(id);
                    }
                }
            });

            // crear boton para rechazar
            holder.rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    // no se puede seguir si el activity no se pudo crear y cargar
                    if (activity != null && activity.isClickEnabled()) {
                        // rechazar la peticion de amistad
                        String id = news.getHeadline();
                        rejectFriend(id);
                    }
                }
            });
        }

        return convertView;
    }
}
