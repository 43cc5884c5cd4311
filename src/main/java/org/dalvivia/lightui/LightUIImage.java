package org.dalvivia.lightui;

/**
 * An image. Its location, resolved by the UI context, is the string value.
 */
public class LightUIImage extends LightUIElement {

    private static final long serialVersionUID = 1L;

    /**
     * The url is kept as the string value, so getUrl returns whatever the string value is now.
     */
    public LightUIImage(String url) {
        super();
        this.setType(TYPE_IMAGE);
        this.setStringValue(url);
    }

    public String getUrl() {
        return this.getStringValue();
    }
}
