/*
 * Screen for editing the user's avatar. The edited Avatar2 is the one piece of state: part and
 * colour choices change it through the getPart/setPart switches, and every change redraws it
 * through refreshAvatar. The saved-avatars row is a fixed set of slots that mirrors the server's
 * list. Every change to that list goes through send and comes back as a whole list that
 * showSavedAvatars draws again. longPressActive stops a second list request from starting while
 * one is still running.
 */
package com.zalbetec.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zalbetec.R;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.popup.info.HelpPageActivity;
import com.zalbetec.common.Avatar;
import com.zalbetec.common.AvatarBackground;
import com.zalbetec.common.AvatarNoNick;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ColorAdapter;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.model.Avatar2;
import app.model.AvatarPartItem;
import app.model.ColorItem;
import app.util.AvatarPalette;
import app.util.SoundPlayer;

/**
 * Avatar editor. The user picks a part (hair, eyes, shirt...), one of its shapes and one of its
 * colors, and sees the result at once. The avatar can be saved as the profile avatar, or kept in
 * a list of up to 10 saved avatars shown at the bottom (tap one to load it, long press to delete
 * it). Returns RESULT_OK with the avatar JSON in "AVATAR" when the profile avatar was saved.
 */
public class AvatarActivity extends ImmersiveAppActivity implements View.OnClickListener {

    // Parts in the order the part selector shows them; the names match the palettes of AvatarPalette
    private static final String[] PARTS = { "skin", "hair", "eyebrows", "eyes", "nose", "mouth",
                                            "jaw", "beard", "jawbeard", "shirt", "accessory" };
    /**
     * The number of slots that createSavedSlots builds; showSavedAvatars reads exactly this many
     * from savedBackgrounds.
     */
    private static final int MAX_SAVED_AVATARS = 10;

    /**
     * Entry i belongs to slot i, and i is also the index sent to the server when that avatar is
     * deleted.
     */
    ArrayList<Avatar2> savedAvatars = new ArrayList<Avatar2>();
    ArrayList<AvatarBackground> savedBackgrounds = new ArrayList<AvatarBackground>();
    HorizontalScrollView avatarScrollView;
    /**
     * Set while a save-to-list or delete request is running. The error listener and the delete
     * response clear it, and while it is set new list requests and long-press deletes are refused.
     */
    boolean longPressActive = false;
    int backgroundWidth, backgroundHeight;

    private Avatar2 avatar;
    private Avatar avatarView;
    private Bitmap avatarBitmap;
    /**
     * Starts at 1, so the editor opens on "hair" rather than "skin".
     */
    private int partIndex = 1;
    private TextView partNameText;
    private LinearLayout partsLayout;
    private ListView colorList;
    private ArrayList<ColorItem> colors = new ArrayList<ColorItem>();
    private ColorAdapter colorAdapter;
    private View currentSelectedView;
    /**
     * The list position waiting for the delete confirmation; -1 means none is waiting.
     */
    private int deleteIndex = -1;
    private RequestQueue requestQueue;
    /**
     * The two values from getUserIdAndToken, which are added to every server URL as path segments.
     */
    private String[] ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);

        ids = new AppDatabase(this).getUserIdAndToken();

        String avatarJson = getIntent().getStringExtra("AVATAR");
        avatar = null;
        if (avatarJson != null && !avatarJson.isEmpty()) {
            try {
                avatar = new Avatar2(new JSONObject(avatarJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An avatar without sex could not be read, so start from the default one
        if (avatar == null || avatar.getSex() == null) avatar = new Avatar2();

        // The view only shows the bitmap that refreshAvatar draws; it does not draw the avatar
        // itself.
        avatarView = (Avatar) findViewById(R.id.avAvatar);
        avatarView.hideNick();
        partNameText = (TextView) findViewById(R.id.tvPartName);
        partsLayout = (LinearLayout) findViewById(R.id.lyParts);
        colorList = (ListView) findViewById(R.id.lvColors);
        avatarScrollView = (HorizontalScrollView) findViewById(R.id.hsvSavedAvatars);

        colorAdapter = new ColorAdapter(this, colors);
        colorList.setAdapter(colorAdapter);
        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectColor(colors.get(position));
            }
        });

        findViewById(R.id.btnPrevPart).setOnClickListener(this);
        findViewById(R.id.btnNextPart).setOnClickListener(this);
        findViewById(R.id.btnSex).setOnClickListener(this);
        findViewById(R.id.btnRandom).setOnClickListener(this);
        findViewById(R.id.btnAddToList).setOnClickListener(this);
        findViewById(R.id.btnSaveAvatar).setOnClickListener(this);
        findViewById(R.id.btnHelp).setOnClickListener(this);
        findViewById(R.id.btnClose).setOnClickListener(this);

        // The size of a saved slot; refreshAvatar also uses twice this size while the main view
        // has not been measured yet.
        backgroundWidth = (int) getResources().getDimension(R.dimen.dp_90);
        backgroundHeight = backgroundWidth;
        // The slots must exist before loadSavedAvatars, because its response writes into
        // savedBackgrounds by index.
        createSavedSlots();

        // In onCreate the view has no size yet, so the first drawing is 2 × backgroundWidth
        // square.
        refreshAvatar();
        showPart();
        loadSavedAvatars();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnPrevPart) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            // Adding PARTS.length first keeps the result from going negative: from 0 it wraps to
            // 10, "accessory".
            partIndex = (partIndex + PARTS.length - 1) % PARTS.length;
            showPart();
        } else if (id == R.id.btnNextPart) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            partIndex = (partIndex + 1) % PARTS.length;
            showPart();
        } else if (id == R.id.btnSex) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            // A new Avatar2 of the other sex replaces the current one, so earlier shape and colour
            // choices are not kept.
            avatar = new Avatar2(false, avatar.isMan() ? "woman" : "man");
            refreshAvatar();
            showPart();
        } else if (id == R.id.btnRandom) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            // Built the same way as for a sex change, but keeping the current sex.
            avatar = new Avatar2(false, avatar.getSex());
            refreshAvatar();
            showPart();
        } else if (id == R.id.btnAddToList) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_2);
            saveAvatarToList();
        } else if (id == R.id.btnSaveAvatar) {
            SoundPlayer.playSound(this, R.raw.btn_generico);
            saveAvatarChanges();
        } else if (id == R.id.btnHelp) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            Intent help = new Intent(this, HelpPageActivity.class);
            help.putExtra("ACTIVITY", AvatarActivity.class.getName());
            help.putExtra("LANGUAGE", new AppDatabase(this).getLanguage());
            startActivity(help);
        } else if (id == R.id.btnClose) {
            SoundPlayer.playSound(this, R.raw.popup_out);
            // Closing goes through onBackPressed, so the result is RESULT_CANCELED.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Every back exit cancels; only saveAvatarChanges sets RESULT_OK, and it finishes
        // directly.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 30: confirmation of the deletion of a saved avatar
        if (requestCode == 30 && resultCode == 1 && deleteIndex >= 0) {
            deleteAvatarFromList(deleteIndex);
        }
    }

    /**
     * Color of the given palette entry of a part, as "#AARRGGBB". Used by ColorAdapter.
     */
    public String getPartValue(String category, String value) {
        ArrayList<String> palette = new AvatarPalette(this).getColorPalette(category);
        // The index must be numeric text, because parseInt throws otherwise. An index out of range
        // falls back to entry 0, so "7" on a 5-colour palette gives colour 0.
        int index = Integer.parseInt(value);
        if (index < 0 || index >= palette.size()) index = 0;
        return palette.get(index);
    }

    /**
     * Called by the selected tile of the part picker when it is built.
     */
    public void setCurrentSelectedView(View view) {
        currentSelectedView = view;
    }

    /**
     * Called by AvatarBackground once a saved avatar has been drawn for one of the slots.
     */
    public void setBackgroundAvatar(Bitmap bitmap, AvatarBackground slot) {
        if (slot != null) slot.setAvatar(bitmap);
    }

    /**
     * Blinks the background of a view (a saved avatar slot) to point the user at it.
     */
    public void showButtonPressed(View view) {
        // Posted instead of run directly, so the flash starts after the current click has been
        // handled.
        new Handler().post(new AvatarFlashRunnable(this, view));
    }

    // The picture is drawn apart and handed to the view as one bitmap
    private void refreshAvatar() {
        AvatarNoNick drawn = new AvatarNoNick(this);
        // Uses the measured size once layout has run; before that it uses the fallback size.
        drawn.setAvatarSized(avatar, avatarView.getWidth() > 0 ? avatarView.getWidth() : 2 * backgroundWidth,
                avatarView.getHeight() > 0 ? avatarView.getHeight() : 2 * backgroundHeight);
        // Kept so that saveAvatarChanges can cache exactly the picture the user saw.
        avatarBitmap = drawn.getBitmap();
        avatarView.setAvatar(avatarBitmap);
    }

    /**
     * Fills the shape picker and the color list of the current part.
     */
    private void showPart() {
        String part = PARTS[partIndex];
        // The avatar_parts array must list the part names in the same order as PARTS.
        partNameText.setText(getResources().getStringArray(R.array.avatar_parts)[partIndex]);

        partsLayout.removeAllViews();
        // Cleared because the old tiles are gone; the new selected tile registers itself through
        // setCurrentSelectedView.
        currentSelectedView = null;
        String selectedId = getPartId(part);
        ArrayList<String> shapeIds = new ArrayList<String>();
        // Beards and accessories can be left out
        if (part.equals("beard") || part.equals("jawbeard") || part.equals("accessory")) shapeIds.add("-1");
        // Skin has no shapes, only colours.
        if (!part.equals("skin")) {
            // Shapes are numbered from 0 and the list stops at the first number with no drawable:
            // if _0, _1 and _2 exist but _3 does not, three tiles are shown.
            for (int i = 0; getPartResource(part, Integer.toString(i)) != 0; i++) shapeIds.add(Integer.toString(i));
        }
        for (final String shapeId : shapeIds) {
            int resource = shapeId.equals("-1") ? R.drawable.ic_avatar_none : getPartResource(part, shapeId);
            // The tile is marked when its shape is the avatar's current one for this part.
            AvatarPartItem item = new AvatarPartItem(this, resource, part, false, shapeId.equals(selectedId), part + "_" + shapeId);
            final View tile = item.createView();
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectShape(shapeId, tile);
                }
            });
            partsLayout.addView(tile);
        }

        colors.clear();
        String selectedColor = getPartColor(part);
        // Nose, jaw and accessory have no colour of their own, so their colour list stays empty.
        if (selectedColor != null) {
            int size = new AvatarPalette(this).getColorPalette(part).size();
            for (int i = 0; i < size; i++) {
                String value = Integer.toString(i);
                colors.add(new ColorItem(part, value, value.equals(selectedColor)));
            }
        }
        colorAdapter.notifyDataSetChanged();
    }

    private void selectShape(String shapeId, View tile) {
        SoundPlayer.playSound(this, R.raw.btn_generico);
        // Only one tile shows the selection mark: the previous one is hidden before the new one is
        // shown.
        if (currentSelectedView != null) currentSelectedView.findViewById(R.id.imSelected).setVisibility(View.GONE);
        tile.findViewById(R.id.imSelected).setVisibility(View.VISIBLE);
        currentSelectedView = tile;
        setPartId(PARTS[partIndex], shapeId);
        refreshAvatar();
    }

    private void selectColor(ColorItem color) {
        SoundPlayer.playSound(this, R.raw.btn_generico);
        // Compared by identity, so exactly the tapped entry is selected.
        for (ColorItem item : colors) item.setSelected(item == color);
        colorAdapter.notifyDataSetChanged();
        // The colour is stored under the item's own category, which is the part shown.
        setPartColor(color.getCategory(), color.getValue());
        refreshAvatar();
    }

    /**
     * Drawable of one shape of a part, as the Avatar view names them (0 when there is none).
     */
    private int getPartResource(String part, String shapeId) {
        String sex = avatar.getSex();
        String name;
        // For example eyes, woman and shape 2 give "eyebase_woman_2_0". A man's mouth is
        // "mouth_man_3_0" but a woman's is "mouthbase_woman_3_0". Shirts end in _1, and beards
        // always use the man drawables.
        switch (part) {
            case "hair": name = "hairbase_" + sex + "_" + shapeId + "_0"; break;
            case "eyes": name = "eyebase_" + sex + "_" + shapeId + "_0"; break;
            case "mouth": name = (avatar.isMan() ? "mouth_" : "mouthbase_") + sex + "_" + shapeId + "_0"; break;
            case "beard": name = "beardbase_man_" + shapeId + "_0"; break;
            case "jawbeard": name = "beardjawbase_man_" + shapeId + "_0"; break;
            case "shirt": name = "shirt_" + sex + "_" + shapeId + "_1"; break;
            default: name = part + "_" + sex + "_" + shapeId + "_0"; break;
        }
        // Returns 0 when no drawable has that name; showPart uses this to end its shape list.
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    private String getPartId(String part) {
        switch (part) {
            case "hair": return avatar.getHairId();
            case "eyebrows": return avatar.getEyebrowsId();
            case "eyes": return avatar.getEyesId();
            case "nose": return avatar.getNoseId();
            case "mouth": return avatar.getMouthId();
            case "jaw": return avatar.getJawId();
            case "beard": return avatar.getBeardId();
            case "jawbeard": return avatar.getJawbeardId();
            case "shirt": return avatar.getShirtId();
            case "accessory": return avatar.getAccessoryId();
        }
        // Skin has no shape id, so no skin tile is marked.
        return null;
    }

    private void setPartId(String part, String id) {
        switch (part) {
            case "hair": avatar.setHairId(id); break;
            case "eyebrows": avatar.setEyebrowsId(id); break;
            case "eyes": avatar.setEyesId(id); break;
            case "nose": avatar.setNoseId(id); break;
            case "mouth": avatar.setMouthId(id); break;
            case "jaw": avatar.setJawId(id); break;
            case "beard": avatar.setBeardId(id); break;
            case "jawbeard": avatar.setJawbeardId(id); break;
            case "shirt": avatar.setShirtId(id); break;
            case "accessory": avatar.setAccessoryId(id); break;
        }
    }

    /**
     * Color index of a part, or null for the parts that take the skin color or have no color.
     */
    private String getPartColor(String part) {
        switch (part) {
            case "skin": return avatar.getForeheadColor();
            case "hair": return avatar.getHairColor();
            case "eyebrows": return avatar.getEyebrowsColor();
            case "eyes": return avatar.getEyesColor();
            case "mouth": return avatar.getMouthColor();
            case "beard": return avatar.getBeardColor();
            case "jawbeard": return avatar.getJawbeardColor();
            case "shirt": return avatar.getShirtColor();
        }
        return null;
    }

    private void setPartColor(String part, String color) {
        switch (part) {
            case "skin":
                // The skin color is shared by every part of the head and the neck
                avatar.setForeheadColor(color);
                avatar.setBackheadColor(color);
                avatar.setNeckColor(color);
                avatar.setJawColor(color);
                avatar.setNoseColor(color);
                break;
            case "hair": avatar.setHairColor(color); break;
            case "eyebrows": avatar.setEyebrowsColor(color); break;
            case "eyes": avatar.setEyesColor(color); break;
            case "mouth": avatar.setMouthColor(color); break;
            case "beard": avatar.setBeardColor(color); break;
            case "jawbeard": avatar.setJawbeardColor(color); break;
            case "shirt": avatar.setShirtColor(color); break;
        }
    }

    /**
     * The saved avatars list has a fixed row of slots; the empty ones stay blank.
     */
    private void createSavedSlots() {
        LinearLayout savedLayout = (LinearLayout) findViewById(R.id.lySavedAvatars);
        for (int i = 0; i < MAX_SAVED_AVATARS; i++) {
            // A final copy of the loop counter ties each slot's listeners to list position i.
            final int index = i;
            AvatarBackground slot = new AvatarBackground(this);
            slot.setLayoutParams(new LinearLayout.LayoutParams(backgroundWidth, backgroundHeight));
            slot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on an empty slot does nothing.
                    if (index < savedAvatars.size()) {
                        SoundPlayer.playSound(AvatarActivity.this, R.raw.btn_generico);
                        // The saved avatar is loaded into a new Avatar2, which then becomes the
                        // one being edited.
                        avatar = new Avatar2(savedAvatars.get(index));
                        refreshAvatar();
                        showPart();
                    }
                }
            });
            slot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unhandled on an empty slot or while a
                    // list request is running.
                    if (index >= savedAvatars.size() || longPressActive) return false;
                    deleteIndex = index;
                    Intent confirm = new Intent(AvatarActivity.this, ConfirmLightBluePopupActivity.class);
                    confirm.putExtra("text", getString(R.string.avatar_delete_confirm));
                    confirm.putExtra("ONLY_ACCEPT", false);
                    // Request code 30 is the one onActivityResult checks before it deletes.
                    startActivityForResult(confirm, 30);
                    return true;
                }
            });
            savedBackgrounds.add(slot);
            savedLayout.addView(slot);
        }
    }

    /**
     * Shows a whole saved avatars list as the server sends it.
     */
    private void showSavedAvatars(JSONArray avatarList) throws JSONException {
        // The list is rebuilt from scratch every time; entries beyond MAX_SAVED_AVATARS are
        // ignored and slots beyond the list are blanked.
        savedAvatars.clear();
        for (int i = 0; i < MAX_SAVED_AVATARS; i++) {
            AvatarBackground slot = savedBackgrounds.get(i);
            if (i < avatarList.length()) {
                // Each entry keeps its avatar under "avatar". A JSONException here reaches the
                // caller's catch, and the slots already filled stay as they are.
                Avatar2 saved = new Avatar2(avatarList.getJSONObject(i).getJSONObject("avatar"));
                savedAvatars.add(saved);
                // A separate AvatarBackground does the drawing and passes the bitmap to this slot
                // through setBackgroundAvatar.
                new AvatarBackground(getApplicationContext()).buildAvatar(saved, backgroundWidth, backgroundHeight, this, null, null, slot);
            } else {
                slot.setAvatar(slot.createEmptyBitmap());
            }
        }
    }

    private RequestQueue getQueue() {
        // Created on first use and released in onDestroy.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }

    private void send(Request<String> request) {
        request.setShouldCache(false);
        // A 120 s timeout with 0 retries, so a POST is never sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        getQueue().getCache().clear();
        getQueue().add(request);
    }

    private void logout() {
        Intent intent = new Intent(getApplicationContext(), InitActivity.class);
        // Clears the task, so InitActivity becomes the only screen, with LOGOUT set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("LOGOUT", true);
        startActivity(intent);
        finish();
    }

    private boolean isSessionError(String error) {
        // The codes "1", "2" and "3" end the session; any other code that is not "0" counts as a
        // plain failure.
        return error.equals("1") || error.equals("2") || error.equals("3");
    }

    private Response.ErrorListener errorListener(final int messageRes) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure also clears the busy flag, so list actions can be tried again.
                longPressActive = false;
                Toast.makeText(getApplicationContext(), messageRes, Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void loadSavedAvatars() {
        // The base URL followed by ids[0] and ids[1] as two path segments.
        String url = AppUrls.getSavedAvatarListUrl() + ids[0] + "/" + ids[1];
        send(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String error = json.getString("error");
                    if (error.equals("0")) {
                        showSavedAvatars(json.getJSONArray("avatarList"));
                    } else if (isSessionError(error)) {
                        logout();
                    }
                } catch (JSONException e) {
                    Log.e("Avatar", "Saved avatars not loaded", e);
                }
            }
        }, errorListener(R.string.error_load_avatars)));
    }

    private void saveAvatarToList() {
        if (longPressActive) return;
        longPressActive = true;
        // The JSON is taken at tap time, so edits made while the request runs are not sent.
        final String avatarJson = avatar.toJson().toString();
        String url = AppUrls.getSaveAvatarToListUrl() + ids[0] + "/" + ids[1];
        send(new StringRequest(Request.Method.POST, url, new AvatarListCallback(this, this, true),
                errorListener(R.string.error_save_avatar)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("avatar", avatarJson);
                return params;
            }
        });
    }

    private void deleteAvatarFromList(final int index) {
        if (longPressActive) return;
        longPressActive = true;
        String url = AppUrls.getDeleteAvatarFromListUrl() + ids[0] + "/" + ids[1];
        send(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cleared before the response is parsed, so even an unreadable reply unlocks the
                // list.
                longPressActive = false;
                try {
                    JSONObject json = new JSONObject(response);
                    String error = json.getString("error");
                    if (error.equals("0")) {
                        showSavedAvatars(json.getJSONArray("avatarList"));
                    } else if (isSessionError(error)) {
                        logout();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.error_delete_avatar, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), R.string.error_delete_avatar, Toast.LENGTH_SHORT).show();
                }
            }
        }, errorListener(R.string.error_delete_avatar)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The position in the list, which matches the server's order because the slots
                // mirror the avatarList it sent.
                params.put("index", Integer.toString(index));
                return params;
            }
        });
    }

    /**
     * Makes the edited avatar the profile avatar, then closes with it as the result.
     */
    private void saveAvatarChanges() {
        final String avatarJson = avatar.toJson().toString();
        String url = AppUrls.getSaveAvatarChangesUrl() + ids[0] + "/" + ids[1];
        send(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String error = new JSONObject(response).getString("error");
                    if (error.equals("0")) {
                        // The avatar is stored locally and cached only after the server has
                        // accepted it.
                        new AppDatabase(getApplicationContext()).saveAvatar(avatarJson);
                        MainActivity.cacheBitmap(ids[0], avatarBitmap);
                        Intent result = new Intent();
                        result.putExtra("AVATAR", avatarJson);
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    } else if (isSessionError(error)) {
                        logout();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.error_save_avatar, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), R.string.error_save_avatar, Toast.LENGTH_SHORT).show();
                }
            }
        }, errorListener(R.string.error_save_avatar)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("avatar", avatarJson);
                return params;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Every pending request is cancelled, so no response runs against the destroyed
            // activity; the queue is then stopped and dropped.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
            requestQueue = null;
        }
    }
}
