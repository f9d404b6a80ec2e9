/*
 * Holds one media entry's text fields, link and file path, plus a photo and a thumbnail bitmap
 * that setters attach later. note starts as an empty string rather than null, while photo and
 * thumbnail start null.
 */
package app.model;

import android.graphics.Bitmap;

public class MediaItem {
    private Bitmap photo;
    private String title, subtitle, code, url, note, path;
    private Bitmap thumbnail;
    private boolean enabled = true, visible;

    /**
     * enabled comes from the argument, overriding the field's initial value of true.
     */
    public MediaItem(String title, String subtitle, String code, String url, String path, boolean enabled, boolean visible) {
        this.title  = title;
        this.subtitle  = subtitle;
        this.code   = code;
        this.note = "";
        this.thumbnail = null;
        this.url = url;
        this.path = path;
        this.enabled = enabled;
        this.visible = visible;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getNote() {
        return note;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getCode() {
        return code;
    }

    public void setPhoto(Bitmap b) {
        photo = b;
    }

    public void setPath(String newPath) { path = newPath; }

    public void setNote(String ntNote) { note = ntNote; }

    public void setThumbnail(Bitmap thumb) { thumbnail = thumb; }
}
