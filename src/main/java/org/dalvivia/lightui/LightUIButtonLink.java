package org.dalvivia.lightui;

import org.dordanex.json.JSONObject;

/**
 * A button opening an URL (see {@link UIContext#browse(String, LightUIElement)}).
 */
public class LightUIButtonLink extends LightUIButton {

    private static final long serialVersionUID = 1L;

    private String url;
    private boolean openNewFrame;

    /**
     * @param url the URL to open.
     * @param openNewFrame <code>true</code> to open it in a new window.
     */
    public LightUIButtonLink(String url, boolean openNewFrame) {
        super();
        // super() leaves the label and the id null.
        this.url = url;
        this.openNewFrame = openNewFrame;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        // Without a URL, the key is left out.
        putIfNotNull(o, "url", this.url);
        o.put("open-new-frame", this.openNewFrame);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        this.url = optString(o, "url");
        // A missing flag reads as false, so the URL opens in the same window.
        this.openNewFrame = o.optBoolean("open-new-frame", false);
    }
}
