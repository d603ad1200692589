/*
 * Holds one picker entry; enabled is the only state that changes after construction, and
 * OwnershipAdapter shows the item's mark exactly when it is true.
 */
package app.model;

/**
 * One ownership item of the picker: its title, image and whether it is picked.
 */
public class AppRecordItem {

    public String title;
    private int image;
    private boolean enabled;

    public AppRecordItem(String title, int image, boolean enabled) {
        this.title = title;
        this.image = image;
        this.enabled = enabled;
    }

    public int getImage() {
        return image;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
