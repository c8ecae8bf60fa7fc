package wrapper;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A gallery-like carousel which lets you pick images.
 */
public class PictureList extends BaseMenuScreen {

    // view hierarchy
    /** Current image. */
    private Component imageView;
    /** Message label (if any). */
    private Label messageLabel;
    /** Left arrow to display. */
    private ImageBox leftArrow;
    /** Right arrow to display. */
    private ImageBox rightArrow;

    // configuration
    /** List of image paths to display. */
    private String[] imagePaths;
    /** Background colors for each image. */
    private int bgColors[];
    /** List of captions to apply to images. */
    private String[] captions;
    /** List of messages (if any) to apply to images.
     * If an index has a null value, no message is displayed beneath it.*/
    private String[] subCaptions;
    /** Text colors for each caption. */
    private int textColors[];

    /**
     * This array has only one element which denotes the index of selected
     * array.
     */
    private int[] selectedIndex;

    public PictureList(ScreenController controller) {
        super(controller);
    }

    /**
     * Sets the configuration of this screen.
     * @param imagePaths List of image paths, for {@link ImageUtil#loadImage}
     * @param bgColors {@code imagePaths.length} background colors
     * @param captions {@code imagePaths.length} captions or null if a
     * particular image should have no caption
     * @param textColors {@code imagePaths.length} text and arrow colors
     * @param selectedIndex one-element array holding the selected index
     * @param subCaptions {@code imagePaths.length} sub-captions (messages)
     * to display above each image (or null)
     */
    public void
        setConfiguration(String[] imagePaths, int[] bgColors,
            String[] captions, int[] textColors, int[] selectedIndex,
            String[] subCaptions) {

        if (imagePaths == null || bgColors == null || textColors == null ||
                selectedIndex == null ||
                imagePaths.length != bgColors.length ||
                imagePaths.length != textColors.length) {

            throw new IllegalArgumentException(
                "wrong display configuration!");
        }

        if (imagePaths.length == 0 || selectedIndex.length == 0) {
            throw new IllegalArgumentException(
                "wrong display configuration!");
        }

        this.imagePaths = imagePaths;
        this.bgColors = bgColors;
        this.captions = captions;
        this.textColors = textColors;
        this.selectedIndex = selectedIndex;
        this.subCaptions = subCaptions;
        buildViews();
    }

    /** Populates the view hierarchy according to the current configuration. */
    private void buildViews() {
        // load the image first; fails if the path is wrong
        Image image;
        try {
            image = ImageUtil.loadImage(imagePaths[selectedIndex[0]]);
        } catch (IOException ex) {
            throw new IllegalStateException(ex.getMessage());
        }

        // create the image view
        if (captions != null && captions.length > selectedIndex[0] &&
            captions[selectedIndex[0]] != null) {
            ImageCaption view = new ImageCaption(this, image,
                captions[selectedIndex[0]]);
            view.setFont(Font.getFont(
                Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            view.setColor(textColors[selectedIndex[0]]);
            imageView = view;
        } else {
            imageView = new ImageCaption(this, image, null);
        }

        // create message label (if any)
        messageLabel = null;
        if (subCaptions != null && subCaptions.length > selectedIndex[0] &&
            subCaptions[selectedIndex[0]] != null) {
            messageLabel = new Label(this);
            messageLabel.setText(subCaptions[selectedIndex[0]]);
            messageLabel.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            messageLabel.setAlignment(Graphics.HCENTER | Graphics.VCENTER);
            // make sure the message text is the same as the title
            messageLabel.setTextColor(textColors[selectedIndex[0]]);
        }

        // create arrows
        leftArrow = null;
        rightArrow = null;
        if (imagePaths.length > 1) {
            leftArrow = new ImageBox(this);
            leftArrow.setImage(ImageUtil.createArrow(7,
                bgColors[selectedIndex[0]], textColors[selectedIndex[0]]));

            rightArrow = new ImageBox(this);
            rightArrow.setImage(ImageUtil.createArrowFlipped(7,
                bgColors[selectedIndex[0]], textColors[selectedIndex[0]]));
        }

        // trigger a resize
        sizeChanged(getWidth(), getHeight());
    }

    @Override
	public void drawContent(Graphics g) {
        Component.fillBackground(g, bgColors[selectedIndex[0]], getWidth(),
            getHeight(), 0, 0);
    }

    @Override
	protected void onResize(int width, int height) {
        super.onResize(width, height);

        // space left for the content
        SizeHolder contentSize = new SizeHolder(width, height);

        // scratch size for measuring the children
        SizeHolder childSize = new SizeHolder();
        menu.setBounds(0, height - GraphicsUtil.getFontHeight(), width,
            GraphicsUtil.getFontHeight());

        if (popup != null) {
            popup.setSize(width,height);
        }

        // take the menu into account
        contentSize.height -= GraphicsUtil.getFontHeight();

        // layout the other components

        // figure arrow sizes
        int arrowHeight = 0;
        int arrowWidth = 0;

        // measure and layout left arrow, if any
        if (leftArrow != null) {
            // get arrow size and layout
            leftArrow.measure(childSize);
            leftArrow.setBounds(0, 0, childSize.width, childSize.height);

            arrowWidth = childSize.width;
            arrowHeight = Math.max(arrowHeight, childSize.height);
        }

        // measure and layout right arrow, if any
        if (rightArrow != null) {
            // get arrow size and layout
            rightArrow.measure(childSize);
            rightArrow.setBounds(contentSize.width - childSize.width, 0 ,
                childSize.width, childSize.height);

            arrowWidth = childSize.width;
            arrowHeight = Math.max(arrowHeight, childSize.height);
        }

        // layout the message, if any
        if (messageLabel != null) {
            // get the label size
            messageLabel.measure(childSize);

            int labelWidth = (contentSize.width) - (2 * arrowWidth);

            // layout
            messageLabel.setBounds(arrowWidth, 0, labelWidth,
                childSize.height);
            arrowHeight = Math.max(arrowHeight, childSize.height);
        }
        
        // resize image with reduced size
        contentSize.height -= arrowHeight;

        // layout the image view
        if (imageView != null) {
            // vertical padding
            int vpad = height / 20;

            imageView.setBounds(0, arrowHeight + vpad, contentSize.width,
                contentSize.height - 2 * vpad);
        }
    }

    @Override
	protected Component getChild(int index) {
        switch (index) {
            case 0:
                return imageView;

            case 1:
                return leftArrow;

            case 2:
                return rightArrow;
            case 3:
                return messageLabel;
            default:
                return super.getChild(index - 4);
        }
    }

    @Override
	protected int getItemCount() {
        return super.getItemCount() + 4;
    }

    @Override
	public boolean handleKey(int keyCode, int gameAction) {
        boolean handled = super.handleKey(keyCode, gameAction);

        if (!handled && imagePaths.length > 1) {
            if (gameAction == Canvas.RIGHT) {
                if (selectedIndex[0] == imagePaths.length - 1) {
                    selectedIndex[0] = 0;
                } else {
                    ++selectedIndex[0];
                }

                // update view
                buildViews();
                repaint();
            } else if (gameAction == Canvas.LEFT) {
                if (selectedIndex[0] == 0) {
                    selectedIndex[0] = imagePaths.length - 1;
                } else {
                    --selectedIndex[0];
                }

                // update view
                buildViews();
                repaint();
            }
        }

        if (!handled && imageView != null) {
            handled = imageView.handleKey(keyCode, gameAction);
        }

        return handled;
    }

    @Override
	protected void handlePointer(PointerEvent event) {
        // handle the two arrows, each covering half of the screen width
        if (leftArrow != null) {
            Bounds bounds = leftArrow.getBounds();
            bounds.width = getWidth() / 2;
            bounds.height *= 2;
            if (bounds.contains(event.x, event.y)) {
                if (event.type == 2) {
                    handleKey(0, Canvas.LEFT);
                }

                return;
            }
        }

        if (rightArrow != null) {
            Bounds bounds = rightArrow.getBounds();
            bounds.width = getWidth() / 2;
            bounds.height *= 2;
            bounds.x = getWidth() / 2;
            if (bounds.contains(event.x, event.y)) {
                if (event.type == 2) {
                    handleKey(0, Canvas.RIGHT);
                }

                return;
            }
        }

        // default handling
        super.handlePointer(event);
    }
}
