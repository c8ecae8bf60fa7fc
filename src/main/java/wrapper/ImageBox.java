/*
 * Draws an image through a swappable renderer. setImage and non-SVG paths get a raster renderer,
 * while paths ending in .SVG use the vector renderer, which must already be set. Width and height
 * hints rescale the current image, keeping its aspect ratio, with the height hint taking priority.
 * Alignment and layout are stored and passed on to whichever renderer is active.
 */
package wrapper;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBox extends Component {

  private boolean alignmentSet = false;
  public String source;
  private int alignment;
  private SizeHolder sizeCache = new SizeHolder();
  private ImageRenderer renderer;
  private ImageRenderer vectorRenderer;

  public ImageBox(AppCanvas context) {
    super(context);
    // The flag is still false here, so the default centred alignment is always applied. Clearing
    // it afterwards means isAlignmentSet reports only explicit later calls, which Label checks
    // before pushing its own alignment.
    if (!alignmentSet) {
      setAlignment(Graphics.HCENTER | Graphics.VCENTER);
    }
    alignmentSet = false;
  }

  public boolean isAlignmentSet() {
    return alignmentSet;
  }

  public void setImage(Image image) {
    // Every call installs a fresh raster renderer at the current bounds, replacing any vector
    // renderer chosen earlier.
    renderer = new RasterImage(screen);
    renderer.setImage(image);
    renderer.layout(itemX, itemY, itemWidth, itemHeight);

    updateScale();
  }

  public void setSource(String source) {
    if (source != null) {
      int len = source.length();
      // The extension check ignores case and needs more than four characters, so a bare ".svg"
      // counts as a raster path.
      if ((len > 4) && (source.substring(len - 4, len)
          .toUpperCase()
          .equals(".SVG"))) {
        if (vectorRenderer == null) {
          throw new IllegalStateException("\nUse only .SVG images if "
              + "VectorImageImpl is set. \nExample: \nimageFront=new SicImage2("
              + "this); \nimageFront.setVectorImageImpl(new SicImageVector(this"
              + "));\nimageFront.setImage(\"/vectorImg.svg\");   ");
        }

        renderer = vectorRenderer;
        renderer.setSource(source);
        if (isAlignmentSet()) {
          renderer.applyAlignment(alignment);
        }
      } else {
        renderer = new RasterImage(screen, source);
      }

      this.source = source;
    }

    // A null source leaves the renderer unchanged but still rescales.
    updateScale();
  }

  public void setWidthHint(int hint) {
    super.setWidthHint(hint);
    updateScale();
  }

  public void setHeightHint(int hint) {
    super.setHeightHint(hint);
    updateScale();
  }

  private void updateScale() {
    // Scaling uses the current image, so repeated hints scale an image that was already scaled.
    if ((heightHint > 0 || widthHint > 0) && renderer.getImage() != null) {
      long baseWidth = renderer.getImage().getWidth();
      long baseHeight = renderer.getImage().getHeight();
      long scaleX = -1;
      long scaleY = -1;

      // scale factors are in thousandths
      if (heightHint > 0 && heightHint != baseHeight) {
        // Only one factor is computed, and both axes use it. An image 200x100 with heightHint 50
        // gives 50*1000/100 = 500, so the result is 100x50.
        scaleX = heightHint * 1000 / baseHeight;
        scaleY = scaleX;
      } else if (widthHint > 0 && widthHint != baseWidth) {
        scaleX = widthHint * 1000 / baseWidth;
        scaleY = scaleX;
      }

      if (scaleX > 0 || scaleY > 0) {
        int width = (int) (baseWidth * scaleX / 1000L);
        int height = (int) (baseHeight * scaleY / 1000L);
        // ImageScaler.scale takes the height before the width.
        renderer.setImage(ImageScaler.scale(renderer.getImage(), height, width));
      }
    }
  }

  public void measureSize(SizeHolder size) {
    if (renderer != null) {
      renderer.measureSize(size);
    }
  }

  public void paintItem(Graphics g) {
    if (renderer != null) {
      renderer.paintItem(g);
    }
  }

  public boolean handleKey(int keyCode, int gameAction) {
    return false;
  }

  public void setAlignment(int align) {
    alignment = align;
    alignmentSet = true;
    if (renderer != null) {
      renderer.applyAlignment(align);
    }
  }

  public int getAlignment() {
    return alignment;
  }

  public Image getImage() {
    return renderer == null ? null : renderer.getImage();
  }
  
  public void layout(int x, int y, int width, int height) {
    super.layout(x, y, width, height);
    if (renderer != null) {
      renderer.layout(x, y, width, height);
    }
  }
}
