/*
 * Shows menu items as a vertical popup whose bottom edge sits on the owning screen's menu bar,
 * against the left or right edge of the screen. Item labels are padded, then held in a wrap-around
 * ScrollableList, which is the popup's single child and receives its key presses. A chosen item's
 * id goes to the listener through dispatchCommand. setSize takes the height from the list's
 * measurement and the width from the widest label, and draw paints the background, then the list,
 * then a white border.
 */
package wrapper;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A Vertical Popup Menu
 */
public class PopupMenu extends Overlay implements ListObserver
{

	private ScrollableList itemList;

	private Listener callback;

	private int alignment = Graphics.LEFT;

	private int menuX, menuY, menuWidth, menuHeight;

	public PopupMenu( ScreenCanvas screen, MenuItem[] items, Listener callback )
	{
		super( screen );

		this.callback = callback;

		// padItemLabels rewrites the passed items in place before the list is built.
		itemList = new ScrollableList( owner, padItemLabels( items ), this );

		itemList.setWrapAround( true );
		itemList.setBackgroundColor( 0xcbe2ef );
		itemList.setTextColor( 0x50505 );
		itemList.setBorderColor( 0xc9c9c9 );
		itemList.setFocusColor( 0x0050505 );
		itemList.setSelectionColor( 0x0050505 );
	}

	protected void layoutContent()
	{

	}

	protected int getSectionCount()
	{
		return 1;
	}

	protected Component getChild( int index )
	{
		switch ( index )
		{
			case 0:
				return itemList;
			default:
				return null;
		}
	}

	/** Sizes the menu to its widest label and places it directly above the menu bar. */
	public void setSize( int w, int h )
	{
		SizeHolder size = new SizeHolder();

		itemList.measureContent( size );

		int newW = 0;

		// Each label is measured with a medium italic proportional font.
		for ( int i = 0; i < itemList.getItemCount(); i++ )
		{
			String label = itemList.getVisibleItem( i ).getLabels()[ 0 ];
			Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM );
			int labelWidth = font.stringWidth( label ) ;

			if ( labelWidth > newW )
			{
				newW = labelWidth;
			}
		}

		// Ten pixels are added beyond the widest label, e.g. labels 40 and 62 wide give a 72-pixel
		// menu.
		newW += 10;

		int newX = 0;

		// Right alignment places the menu against the right edge; any other value leaves it at x =
		// 0.
		if ( alignment == Graphics.RIGHT )
		{
			newX = owner.getWidth() - newW;
		}

		// The owner must be a BaseMenuScreen, because the vertical position comes from its menu
		// bar; the w and h arguments are not used.
		BaseMenuScreen owner = ( BaseMenuScreen ) this.owner;

		this.menuX = newX;
		// The bottom of the menu meets the top of the bar, e.g. a bar at y 300 and a list height
		// of 80 give menuY 220.
		this.menuY = owner.menu.getY() - size.height;
		this.menuWidth = newW;
		this.menuHeight = size.height;
		itemList.setBounds( menuX, menuY, menuWidth, menuHeight );
	}

	public boolean handleKey( int keyCode, int gameAction )
	{
		return itemList.handleKey( keyCode, gameAction );
	}

	public void setAlignment( int alignment )
	{
		this.alignment = alignment;

		// Lays out again at once so that the new side takes effect.
		setSize( 0, 0 );
	}

	/** Forwards the chosen item to the listener. */
	public void onItemSelected( int id )
	{
		callback.dispatchCommand( id );
	}

	public Component getAttachedComponent()
	{
		return null;
	}

	public void draw( Graphics g )
	{

		// The background is filled first so that the list and the border paint over it.
		Component.fillBackground( g, 0xcbe2ef, menuWidth, menuHeight, menuX, menuY );

		super.draw( g );

		paintBorder( g );
	}

	private void paintBorder( Graphics g )
	{
		g.setColor( 0xffffff );

		// A left-aligned menu gets lines along its top and right edges; otherwise the lines run
		// along its top and left edges, measured from the screen's right side.
		if ( alignment == Graphics.LEFT )
		{
			g.drawLine( 0, menuY, menuWidth - 1, menuY );
			g.drawLine( menuWidth - 1, menuY, menuWidth - 1, menuY + menuHeight - 1 );
		}
		else
		{
			g.drawLine( owner.getWidth() - menuWidth, menuY, owner.getWidth(), menuY );
			g.drawLine( owner.getWidth() - menuWidth, menuY, owner.getWidth() - menuWidth, menuY + menuHeight - 1 );
		}
	}

	/** Pads every item's first label with a space on both sides. */
	private MenuItem[] padItemLabels( MenuItem items[] )
	{
		for ( int i = 0; i < items.length; i++ )
		{
			// Spaces are added after trimming, so padding twice does not add extra spaces; any
			// labels after the first are dropped.
			items[ i ].setLabels( new String[] {" " + items[ i ].getLabels()[ 0 ].trim() + " "} );
		}
		return items;
	}
}
