/*
 * Lays out a full screen above the menu bar inherited from BaseMenuScreen. The screen holds a
 * header with an optional icon and a title, a white subtitle on a band image, and a detail line.
 * The constructor builds the components. onResize places them from top to bottom, records the
 * height they use and the space left above the menu for subclasses, and resizes any open popup.
 * getChild and getItemCount put these components ahead of the inherited children, shifting the
 * inherited indices by three, or by four when the icon loaded.
 */
package wrapper;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Full Screen.
 */
public abstract class TitledScreen extends BaseMenuScreen
{

	private TitleLabel titleLabel;

	private Label subtitleLabel;

	private Label detailLabel;

	private ImageBox icon;

	private ImageBox subtitleBand;

	/**
	 * Spacing of one percent of the width plus one pixel, used both across and down.
	 */
	protected int margin;

	protected int paddingY;

	protected int contentOffset;

	/**
	 * Bottom of the detail label, where the space for further content begins.
	 */
	protected int usedHeight;

	protected int contentWidth;

	/**
	 * Space between usedHeight and the top of the menu bar.
	 */
	protected int availableHeight;

	/**
	 * onResize skips layout until the constructor has built every component.
	 */
	private boolean initialized = false;

	public TitledScreen( final ScreenController controller, String title, String detail, final String[] resources )
	{
		super( controller );

		// resources[1] is the icon image path and resources[2] the title source text, so the array
		// needs at least three entries.
		try
		{
			Image image = ImageUtil.loadImage( resources[ 1 ] );

			icon = new ImageBox( this );

			icon.setImage( image );
		}
		catch ( IOException e )
		{
			// A missing icon leaves icon null, which changes child indexing and the header layout.
			icon = null;
		}

		titleLabel = new TitleLabel( this );
		titleLabel.setSourceText( resources[ 2 ] );
		titleLabel.setTextColor( 0x050505 );
		titleLabel.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM ) );

		detailLabel = new Label( this );
		detailLabel.setText( detail );
		detailLabel.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ) );

		subtitleLabel = new Label( this );
		// The leading space moves the subtitle text in from the left edge of its band.
		subtitleLabel.setText( " " + title );
		subtitleLabel.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM ) );
		subtitleLabel.setTextColor( 0xffffff );

		subtitleBand = new ImageBox( this );

		// The band starts at full screen size and is rebuilt in onResize when the width changes.
		subtitleBand.setImage( ImageUtil.createSubtitleBand( getWidth(), getHeight() ) );

		initialized = true;
	}

	public void drawContent( Graphics g )
	{
		Component.fillBackground( g, 0xffffff, getWidth(), getHeight(), 0, 0 );

		if ( !"".equals( "" ) )
		{
			int inset = getWidth() / 100 + 2;
			int w = getWidth() - ( 2 * inset );
			int h = getAvailableHeight() - ( 2 * inset );
			int x = inset;
			int y = inset + getUsedHeight();

			try
			{
				Component.drawImage( g, ImageUtil.createBuffer( w, h ), x, y, w, h, Graphics.VCENTER | Graphics.HCENTER );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	protected Component getChild( int index )
	{
		// Without an icon, the title is index 0 and inherited children start at index 3; with an
		// icon, they start at 4.
		if ( icon == null )
		{
			switch ( index )
			{
				case 0:
					return titleLabel;
				case 1:
					return subtitleLabel;
				case 2:
					return detailLabel;
			}

			return super.getChild( index - 3 );
		}

		switch ( index )
		{
			case 0:
				return icon;
			case 1:
				return titleLabel;
			case 2:
				return subtitleLabel;
			case 3:
				return detailLabel;
		}

		return super.getChild( index - 4 );
	}

	protected int getItemCount()
	{
		int count = ( icon == null ) ? 3 : 4;

		return super.getItemCount() + count;
	}

	protected void onResize( int width, int height )
	{
		super.onResize( width, height );

		if ( !initialized )
		{
			return;
		}

		SizeHolder siIcon = new SizeHolder();
		SizeHolder siTitle = new SizeHolder();
		SizeHolder siDetail = new SizeHolder();
		SizeHolder siSubtitleBand = new SizeHolder();

		// e.g. a width of 240 gives a 3-pixel margin.
		margin = width / 100 + 1;
		paddingY = margin;

		// The menu bar takes one text line at the bottom of the screen.
		menu.setBounds( 0, height - GraphicsUtil.getLineHeight(), width, GraphicsUtil.getLineHeight() );

		int labelMarginX = margin;

		if ( icon != null )
		{
			icon.measure( siIcon );

			// The title starts after the icon plus a margin on each side, e.g. a 32-pixel icon
			// with margin 3 gives x 38.
			labelMarginX = siIcon.width + ( 2 * margin );
		}

		// Shorten the Font if Necessary.

		if ( width - labelMarginX < titleLabel.getFont().stringWidth( titleLabel.getText() ) )
		{
			titleLabel.setFont( Font.getFont( titleLabel.getFont().getFace(), titleLabel.getFont().getStyle(), Font.SIZE_SMALL ) );
		}

		titleLabel.setWidth( width );

		titleLabel.measure( siTitle );

		// Only the larger height between the icon and the title is required by the header.

		int headerHeight = Math.max( siIcon.height, siTitle.height ) + ( 2 * paddingY );

		if ( icon != null )
		{
			icon.setBounds( margin, ( headerHeight - siIcon.height ) / 2, siIcon.width, siIcon.height );
		}

		// The title is centred vertically in the header, then moved two pixels lower.
		titleLabel.setBounds( labelMarginX, ( headerHeight - siTitle.height ) / 2 + 2, width - labelMarginX, siTitle.height );

		int subtitleY = headerHeight;

		// Make an image sized the drawable area
		if ( subtitleBand.getImage().getWidth() != width )
		{
			subtitleBand.setImage( ImageUtil.createSubtitleBand( width, height ) );
		}

		subtitleBand.measure( siSubtitleBand );

		subtitleLabel.setContentItem( subtitleBand );
		subtitleLabel.setAlignment( Graphics.LEFT | Graphics.VCENTER );
		subtitleLabel.setBounds( 0, subtitleY, siSubtitleBand.width, siSubtitleBand.height );

		// Now that it is sized the subtitle knows its height
		usedHeight = subtitleLabel.getY() + subtitleLabel.getHeight();

		detailLabel.measure( siDetail );
		detailLabel.setTextColor( 0x5f5f5f );
		detailLabel.setBackColor( 0xffffff );
		detailLabel.setAlignment( Graphics.LEFT | Graphics.VCENTER );
		detailLabel.setBounds( 0, usedHeight, siSubtitleBand.width, siDetail.height );

		// the content of this part is then the usedHeight
		usedHeight = subtitleLabel.getY() + subtitleLabel.getHeight() + detailLabel.getHeight();

		contentWidth = width;
		// Content for subclasses fits between usedHeight and the top of the menu.
		availableHeight = menu.getY() - usedHeight;

		if ( popup != null )
		{
			// An open popup is moved above the resized menu bar.
			popup.setSize( width, height );
		}
	}

	public int getUsedHeight()
	{
		return usedHeight;
	}

	public int getAvailableHeight()
	{
		return availableHeight;
	}
}
