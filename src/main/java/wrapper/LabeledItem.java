/*
 * Builds a label list entry whose icon is loaded from a resource path into an image box.
 */
package wrapper;

import java.io.IOException;

/**
 * A LabelItem with an icon loaded from a resource path.
 */
public class LabeledItem extends LabelItem {

    public LabeledItem(String text, String iconPath, int id, int flags,
            int columns, ItemOwner owner) {
        super(text, id, flags, columns, owner);
        // The icon needs a ScreenCanvas owner; if loading fails, the entry has no icon.
        if (iconPath != null && owner instanceof ScreenCanvas) {
            try {
                ImageBox box = new ImageBox((ScreenCanvas) owner);
                box.setImage(ImageUtil.loadImage(iconPath));
                icon = box;
            } catch (IOException e) {
                icon = null;
            }
        }
    }
}
