/*
 * Draws a scroll bar track with a thumb inside it, either vertically or horizontally. The thumb's
 * start and length are stored as fractions scaled to 10000, set from percentages or by
 * updateScroll from list counts. paintItem scales them to pixels along the chosen axis. The track
 * and the thumb each use one of three styles: a flat fill, a raised box with light and dark edges,
 * or a gradient. All shading comes from shadeColor, which moves an RGB color lighter or darker by
 * a percentage.
 */
package wrapper;

import javax.microedition.lcdui.Graphics;

/**
 * A Scroll Indicator Widget with three type of backgrounds.
 */
public class ScrollIndicator extends Component
{

	/** The type of background: 0 solid, 1 raised, 2 gradient */
	protected int backgroundStyle = 1;

	/** The type of foreground: 0 solid, 1 raised, 2 gradient */
	protected int foregroundStyle = 2;

	/** The shading amount used by the raised and gradient styles */
	protected int shadeAmount = 18;

	/** The scroll offset, scaled to 10000 */
	protected int scrollStart = 0;

	/** The visible length, scaled to 10000 */
	protected int scrollLength = 0;

	protected int backgroundColor;

	protected int foregroundColor;

	protected boolean horizontal = false;

	/**
	 * When set, a list that fits entirely hides the indicator.
	 */
	protected boolean showAll = false;

	/**
	 * When set, the thumb shrinks by one pixel on each side along any dimension at least three
	 * pixels thick.
	 */
	protected boolean inset = false;

	public ScrollIndicator( ScreenCanvas screen )
	{
		super( screen );
	}

	public void setBackgroundColor( int color )
	{
		this.backgroundColor = color;
	}

	public void setForegroundColor( int color )
	{
		this.foregroundColor = color;
	}

	public void setBackgroundStyle( int style )
	{
		this.backgroundStyle = style;
	}

	public void setForegroundStyle( int style )
	{
		this.foregroundStyle = style;
	}

	public void setShowAll( boolean flag )
	{
		this.showAll = flag;
	}

	public void setHorizontal( boolean flag )
	{
		this.horizontal = flag;
	}

	public void setInset( boolean flag )
	{
		this.inset = flag;
	}

	public void setScrollStart( int start )
	{
		// Takes a percentage, e.g. 25 becomes 2500.
		this.scrollStart = ( start * 10000 ) / 100;
	}

	public void setScrollLength( int length )
	{
		this.scrollLength = ( length * 10000 ) / 100;
	}

	public void updateScroll( int listSize, int visibleCount, int firstIndex, short mode )
	{
		// The do/while(false) lets the break skip the computation.
		do
		{
			if ( showAll && visibleCount >= listSize )
			{
				scrollStart = 0;
				scrollLength = 10000;
				break;
			}

			int listLength = 0;

			if ( mode == 0 )
			{
				// Mode 0 lets the first index run up to the last item, so the track spans listSize
				// + visibleCount - 1; e.g. 20 items, 5 visible and first index 10 give start
				// 100000/24 = 4166 and length 2083. Mode 1 uses listSize, so the same case gives
				// start 5000.
				listLength = listSize + visibleCount - 1;
			}
			else if ( mode == 1 )
			{
				listLength = listSize;
			}
			else
			{
				throw new IllegalArgumentException( "illegal scroll mode: " + mode );
			}
			// A zero length would divide by zero.
			if ( listLength == 0 )
			{
				throw new IllegalArgumentException( "illegal list parameters" );
			}
			scrollStart = ( ( firstIndex * 10000 ) / listLength );
			scrollLength = ( ( visibleCount * 10000 ) / listLength );

		} while ( false );
	}

	public void measureSize( SizeHolder size )
	{
		// Reports only 1x1, so the real size comes from the bounds assigned by layout.
		size.width = 1;
		size.height = 1;
	}

	public void paintItem( Graphics g )
	{
		// A full-length indicator is skipped only when showAll is set.
		if ( showAll && scrollLength >= 10000 )
		{
			return;
		}

		// Scales from 10000 to pixels, e.g. a 200-pixel-tall bar with start 2500 puts the thumb 50
		// pixels down.
		int scrollStartN = ( ( horizontal ? width : height ) * scrollStart ) / 10000;

		int scrollLengthN = ( ( horizontal ? width : height ) * scrollLength ) / 10000;

		// Paint The Background
		if ( backgroundStyle == 0 )
		{
			g.setColor( backgroundColor );

			g.fillRect( x, y, width, height );
		}
		else if ( backgroundStyle == 1 )
		{
			// The track uses the negated shade amount, so its shading is the reverse of the
			// thumb's.
			drawRaisedBox( g, backgroundColor, -shadeAmount, x, y, width, height );
		}
		else if ( backgroundStyle == 2 )
		{
			drawGradientBox( g, backgroundColor, -shadeAmount, x, y, width, height, horizontal );
		}

		int fgX = horizontal ? x + scrollStartN : x;

		int fgY = horizontal ? y : y + scrollStartN;

		int fgWidth = horizontal ? scrollLengthN : width;

		int fgHeight = horizontal ? height : scrollLengthN;

		if ( inset )
		{
			if ( fgWidth >= 3 )
			{
				fgX += 1;
				fgWidth -= 2;
			}

			if ( fgHeight >= 3 )
			{
				fgY += 1;
				fgHeight -= 2;
			}
		}

		// Paint The Foreground
		if ( foregroundStyle == 0 )
		{
			g.setColor( foregroundColor );

			g.fillRect( fgX, fgY, fgWidth, fgHeight );
		}
		else if ( foregroundStyle == 1 )
		{
			drawRaisedBox( g, foregroundColor, shadeAmount, fgX, fgY, fgWidth, fgHeight );
		}
		else if ( foregroundStyle == 2 )
		{
			drawGradientBox( g, foregroundColor, shadeAmount, fgX, fgY, fgWidth, fgHeight, horizontal );
		}
	}

	public boolean handleKey( int keyCode, int gameAction )
	{
		return false;
	}

	private static void drawRaisedBox( Graphics g, int color, int shadeAmount, int x, int y, int width, int height )
	{
		// Sizes below 2 are raised to 2 so that the opposite edge lines have room.
		width = width < 2 ? 2 : width;

		height = height < 2 ? 2 : height;

		// Edges are shaded by the amount and the corner pixels by one and a half times it; e.g. 18
		// lightens the top and left by 18% and the top-left pixel by 27%, while a negative amount
		// swaps light and dark.
		int colorFG = shadeColor( color, shadeAmount, false );

		int colorHi = shadeColor( color, ( shadeAmount * 3 ) / 2, false );

		int colorBG = shadeColor( color, -shadeAmount, false );

		int colorLo = shadeColor( color, -( shadeAmount * 3 ) / 2, false );

		// Fill The Box With The Background Color
		g.setColor( color );

		g.fillRect( x, y, width, height );

		// Draw The Dark Decending Region
		g.setColor( colorBG );

		g.drawLine( x + width - 1, y + 1, x + width - 1, y + height - 1 );

		g.drawLine( x + 1, y + height - 1, x + width - 1, y + height - 1 );

		// Draw The Light Ascending Region
		g.setColor( colorFG );

		g.drawLine( x, y, x + width - 2, y );

		g.drawLine( x, y, x, y + height - 2 );

		// Set The Shadow Color
		g.setColor( colorLo );

		g.drawLine( x + width - 1, y + height - 1, x + width - 1, y + height - 1 );

		// Set The Highlight Color
		g.setColor( colorHi );

		g.drawLine( x, y, x, y );
	}

	private static void drawGradientBox( Graphics g, int color, int shadeAmount, int x, int y, int width, int height, boolean horizontal )
	{
		width = width < 2 ? 2 : width;

		height = height < 2 ? 2 : height;

		// Lines are drawn across the bar's axis: a horizontal bar gets horizontal lines stepping
		// through y, and a vertical bar gets vertical lines stepping through x, starting one pixel
		// in from the outline.
		int gradStart = 1 + ( horizontal ? y : x );

		int gradLength = ( horizontal ? height : width ) - 1;

		// Fill The Box With A Shaded Gradient
		for ( int i = gradStart; i < gradStart + gradLength; i++ )
		{
			// The shade runs from +shadeAmount at the first line through zero in the middle to
			// about -shadeAmount at the last; e.g. gradLength 10 and amount 18 give 18 at offset
			// 0, 0 at offset 5 and -14 at offset 9. Math.max keeps the divisor at least 1 when
			// gradLength is 1.
			int colorSHD = -( i - gradStart - ( gradLength / 2 ) ) * shadeAmount / Math.max( 1, gradLength / 2 );

			int colorFG = shadeColor( color, colorSHD, false );

			g.setColor( colorFG );

			if ( horizontal )
			{
				g.drawLine( x + 1, i, x + width - 1, i );
			}
			else
			{
				g.drawLine( i, y + 1, i, y + height - 1 );
			}
		}

		g.setColor( color );

		// The outline uses the base color, and drawRect covers width + 1 by height + 1 pixels.
		g.drawRect( x, y, width, height );
	}

	public static int shadeColor( int color, int brightness, boolean blendBlack )
	{
		// Brightness is a percentage clamped to -100..100; any alpha bits in the input are
		// dropped.
		if ( brightness < -100 )
		{
			brightness = -100;
		}
		else if ( brightness > 100 )
		{
			brightness = 100;
		}

		int colorRed = ( color & 0x00FF0000 ) >> 16;

		int colorGreen = ( color & 0x0000FF00 ) >> 8;

		int colorBlue = color & 0x000000FF;

		// Adjust the colors by the specified percent
		int percentGamma = brightness * 255 / 100;

		if ( blendBlack )
		{
			// Blend mode scales each channel by 100 - brightness percent and then adds the offset,
			// e.g. channel 200 at 50 gives 100 + 127 = 227.
			int percentAlpha = 100 - brightness;

			colorRed = ( ( colorRed * percentAlpha ) / 100 ) + percentGamma;

			colorGreen = ( ( colorGreen * percentAlpha ) / 100 ) + percentGamma;

			colorBlue = ( ( colorBlue * percentAlpha ) / 100 ) + percentGamma;
		}
		else
		{
			// If the percent is negative, the multiplied by 100 value will be negative,
			// else the value will
			// bit flip when synthesizing the color and the output color will be white.
			colorRed = Math.max( 0, Math.min( 255, colorRed + percentGamma ) );

			// For example, green 240 plus 45 is clamped to 255.
			colorGreen = Math.max( 0, Math.min( 255, colorGreen + percentGamma ) );

			colorBlue = Math.max( 0, Math.min( 255, colorBlue + percentGamma ) );
		}

		// Synthesize and return the adjusted color
		return ( colorRed << 16 ) | ( colorGreen << 8 ) | colorBlue;
	}
}
