/*
 * Provides a full-screen MIDP canvas base that subclasses extend by implementing render, along
 * with shared services for icons, bitmap-font text, MIDI music and random numbers. paint refreshes
 * the screen size before calling render, so the fallback sizes of the screen-sized icon slots
 * follow the latest paint. Every text method indexes the character table that loadFonts builds, so
 * loadFonts must run first. Wrapped text takes two calls: countLines fills the shared offsets
 * array, then drawWrappedLine draws one line from it. Music goes through a single Player field
 * that playTrack replaces and stopTrack releases.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

abstract class GameCanvas extends Canvas {
   
    /**
     * Refreshed from the canvas on every paint and on sizeChanged; icon slots 3 and 4 take their
     * fallback size from these.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Source of the font data. loadFonts reads from it in a fixed order: two images, then strings,
     * then ints, so the data must be laid out in that order.
     */
    GameState resources = new GameState();
    
    abstract void render(Graphics g);
    
    /**
     * Full-screen mode is requested at construction so the canvas has the whole display before the
     * first paint.
     */
    GameCanvas() {
        setFullScreenMode(true);
    }
    
    /**
     * Screen size is re-read before each render so layouts follow the current canvas. Any
     * exception thrown by render is swallowed here, so a failing frame ends silently and does not
     * leave paint.
     */
    public final void paint(Graphics g) {
        try {
            screenWidth = getWidth();
            screenHeight = getHeight();
            render(g);
        }
        catch (Exception e) {
        }
    }
    
    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }
    
    int jokerCol = -1;
    int jokerRow = -1;
    /**
     * Thirteen icon slots indexed by the icon numbers used below; a slot left null makes drawIcon
     * and the size getters fall back to built-in boxes.
     */
    public Image[] icons = new Image[13];
    
    /**
     * Null data leaves the slot unchanged, so an earlier image or the fallback drawing stays in
     * effect.
     */
    public final void loadImage(int index, byte[] data) {
        if (data==null)
            return;
        icons[index] = Image.createImage(data, 0, data.length);
    }
    
    // Fill a rectangle with the color and draw a outline rectangle with another
    private void drawBox(Graphics g, int x, int y, int icon, int color, int borderColor)
    {
        // Size comes from the same getters other code uses, so the box matches what getIconWidth
        // and getIconHeight report.
        int w = getIconWidth(icon);
        int h = getIconHeight(icon);
        
        // Fill box
        g.setColor(color);
        g.fillRect(x, y, w, h);
        // Border
        g.setColor(borderColor);
        // drawRect covers width+1 by height+1 pixels, so the border uses w-1 and h-1 to stay
        // inside the filled w by h area.
        g.drawRect(x, y, w-1, h-1);
    }
    
    /**
     * Draws the loaded image at its top-left corner. A slot without an image gets a colored box
     * for icons 3 to 8 and 10; any other empty slot draws nothing.
     */
    public final void drawIcon(Graphics g, int icon, int x, int y, int anchor) {
        // If no image loaded, use an standard icons
        if (icons[icon] != null) {
            g.drawImage(icons[icon], x, y, 0);
        } else {
            switch( icon )
            {
                case 3:
                    drawBox( g, x, y, icon, 0x434242, 0xDDCB05 );
                    break;
                case 4:
                    drawBox( g, x, y, icon, 0xCEE7D6, 0xDDCB05 );
                    break;
                
                case 5:
                case 6:
                    drawBox( g, x, y, icon, 0xF0C600, 0xF89100 );
                    g.setColor( 0 );
                    break;
                    
                case 7:
                case 8:
                    drawBox( g, x, y, icon, 0xF0C600, 0xF89100 );
                    // Draw the up or down arrow
                    g.setColor( 0 );
                    if( icon==7 )
                    {
                        // On the 9 by 9 box these two lines run from (2,7) and (6,7) to meet at
                        // (4,2), forming an upward point; icon 8 mirrors them to meet at (4,7).
                        g.drawLine( x+2, y+7, x+4, y+2 );
                        g.drawLine( x+6, y+7, x+4, y+2 );
                    }
                    if( icon==8 )
                    {
                        g.drawLine( x+2, y+2, x+4, y+7 );
                        g.drawLine( x+6, y+2, x+4, y+7 );
                    }
                    break;
                    
                case 10:
                    drawBox( g, x, y, icon, 0x4D4A4A, 0x9A9797 );
                    break;
            }
        }
    }
    
    /**
     * Empty slots fall back to fixed widths: the full screen for 3 and 4, 120 or 49 for 5 and 6, 9
     * for the arrows and 13 for the cursor box. Other empty slots report 0.
     */
    public final int getIconWidth(int icon) {
        // If no image loaded, use an standard size
        if (icons[icon] != null) {
            return icons[icon].getWidth();
        } else {
            switch( icon )
            {
                case 3:
                case 4: return screenWidth;
                    
                case 5: return 120;
                case 6: return  49;
                    
                case 7:
                case 8: return 9;
                    
                case 10:
                    return 13;
            }
        }
        return 0; // no width
    }
    
    /**
     * Fallback heights are the screen height for 3 and 4, 10 for 5 and 6, 9 for the arrows and 11
     * for the cursor box, and 0 otherwise.
     */
    public final int getIconHeight(int icon) {
        // If no image loaded, use an standard size
        if (icons[icon] != null) {
            return icons[icon].getHeight();
        } else {
            switch( icon )
            {
                case 3:
                case 4: return screenHeight;
                    
                case 5:
                case 6: return 10;
                    
                case 7:
                case 8: return 9;
                    
                case 10:
                    return 11;
            }
        }
        return 0; // no height
    }
    
    //MUSIC
    /**
     * Store the bytes of each MIDI file
     */
    public byte[][] midiData = new byte[9][];
    
    /**
     * Current track playing
     */
    public int currentTrack = -1;
    /**
     * Requested track to be played
     */
    public int requestedTrack = -1;
    public long timestamp = 0L;
    
    /**
     * Either or not to loop the song
     */
    public boolean loopRequested = false;
    /**
     * Whether a track request is pending
     */
    public boolean playRequested = false;
    
    /**
     * the midi player
     */
    private Player player = null;
    
    /**
     * Only records the request and raises playRequested; nothing in this class reads these fields
     * or clears the flag. Indices of 9 or more are dropped because midiData has nine slots.
     */
    public final void requestTrack( int nTrack, boolean bLoop ) {
        if(nTrack >= 9)
            return;
        
        requestedTrack  = nTrack;
        loopRequested   = bLoop;
        playRequested   = true;
    }
    
    /**
     * Switching to a different track tears down the current player and builds a new one from that
     * track's bytes. Asking for the track already current keeps the existing player and only sets
     * looping and starts it again. Returns true only when start was reached.
     */
    public final boolean playTrack( int nTrack, boolean bLoop ) {
        if(nTrack >= 9)
            return false;
        
        try {
            // A negative nTrack that differs from the current track stops playback and returns
            // false, so it serves as a stop request.
            if( currentTrack != nTrack )
            {
                // Cleared before the teardown so that if a later step fails or returns early, no
                // track is recorded as current and the next call rebuilds.
                currentTrack = -1;
                
                // Stop the player if there's one
                if( player!=null ) {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                }
                
                // No player is created while GameState.sound is zero or negative, or when that
                // track has no data.
                if( nTrack<=-1 || GameState.sound<=0 || midiData[nTrack] == null )
                    return false;
                
                // Create a new player
                player = Manager.createPlayer( new ByteArrayInputStream( midiData[nTrack] ), "audio/midi" );
                // realize and prefetch acquire the decoder and its resources before start is
                // called.
                player.realize();
                player.prefetch();
            }
            
            // Exit if there is no player
            if( player==null )
                return false;
            
            // Setting the volume may fail; ignore it
            try {
                VolumeControl vc;
                if( ( vc = (VolumeControl)((Controllable)player).getControl("VolumeControl") )!=null ) {
                    // Level 33 on the 0 to 100 scale of VolumeControl.
                    vc.setLevel( 33 );
                }
            }
            catch( Throwable t ) {
            }
            
            // A loop count of -1 repeats indefinitely; 1 plays once.
            if( bLoop )
                player.setLoopCount( -1 );
            else
                player.setLoopCount( 1 );
            
            player.start();
            currentTrack = nTrack;
            return true;
        } catch ( MediaException me ) {
            System.out.println("MediaException: " + me);
        } catch (Exception e) {
            System.out.println("ERROR PlaySound: " + e);
        }
        return false;
    }
   
    public final void stopTrack() {
        if( player == null )
            return;
        
        try {
            // Cleared as in playTrack, so that the same track can be played again.
            currentTrack = -1;
            player.stop();
            player.deallocate();
            player.close();
            player = null;
        } catch (Exception e) {
            System.out.println("ERROR PlaySound: " + e);
        }
    }    
    
    //FONT
    // Indices into each entry of the character table
    static final int  CHAR_X            = 0;
    static final int  CHAR_Y            = 1;
    static final int  CHAR_WIDTH        = 2;
    
    // Indices into the font data
    static final int  FONT_LINES        = 1;
    static final int  FONT_START_Y      = 2;
    static final int  FONT_HEIGHT       = 3; // glyph height minus one
    /**
     * Right-edge x positions of the glyphs start at this index, in the order the characters appear
     * across the rows of fontData.
     */
    static final int  FONT_EDGES        = 4;
    
    /**
     * Icon slot used as the fixed-width cursor cell behind characters; without an image it is a 13
     * by 11 box.
     */
    static final int  ICON_FONT_CURSOR  = 10;
    
    // Text drawing flags
    static final int  VISUAL_RIGHT      = 0x02;
    /**
     * Bit flags, combined with | in the nFlags argument of drawFormatted and drawWrappedLine.
     */
    static final int  VISUAL_CENTER_X   = 0x04;
    static final int  VISUAL_UP         = 0x10;
    static final int  VISUAL_SELECTABLE = 0x20;
    static final int  VISUAL_ONE_CHAR   = 0x40;
    
    private Image fontImage;
    private Image fontImageHighlight;
    private String[] fontData;
    private int[] fontOffsets;
    
    private int[][] characterTable;
    public int lineHeight;
    
    /**
     * Reads the normal and highlighted font sheets, the characters of each sheet row as strings,
     * and the int layout table, then builds characterTable from them.
     */
    public final void loadFonts() {
        // Load image
        byte[] data = resources.readBytes();
        fontImage = Image.createImage(data, 0, data.length);        
        data = resources.readBytes();
        fontImageHighlight = Image.createImage(data, 0, data.length);
        
        // Character table
        fontData = resources.readStrings();        
        fontOffsets = resources.readInts();
        
        // Init some vars
        int charCode = 0;
        int nPosX;
        String[] szChars = fontData;        
        // Sheet rows start at this y, and each row steps down by the glyph height, FONT_HEIGHT+1.
        int yoffset = fontOffsets[ FONT_START_Y ];
        
        // Build the table of character
        characterTable = new int[256][3];
        // Process lines
        for( int i=0,j=FONT_EDGES; i< fontOffsets[ FONT_LINES ]; i++ )
        {
            // Process chars on line i
            nPosX = -1;
            for( int j2=0; j2<szChars[i].length(); j2++,j++ )
            {
                charCode = szChars[i].charAt( j2 );
                if( charCode < 0 )
                    charCode += 256;

                characterTable[ charCode ][ CHAR_X ] = nPosX+1;
                characterTable[ charCode ][ CHAR_Y ] = yoffset;
                // Each glyph spans from one past the previous right edge to its own edge. With
                // edges 4 and 9, the first glyph gets x 0 and width 5, and the second gets x 5 and
                // width 5.
                characterTable[ charCode ][ CHAR_WIDTH ] = fontOffsets[j]-nPosX;
                nPosX = fontOffsets[j];
            }

            yoffset = yoffset+fontOffsets[ FONT_HEIGHT ]+1;
        }
        
        // Vertical step between sheet rows and between lines of drawn text.
        lineHeight = fontOffsets[FONT_HEIGHT]+1;
    }
    
    
    // Check if this character has an accent
    private static char stripAccent( char c )
    {
        // Maps accented Latin-1 letters to their plain base letter so they reuse its glyph and
        // width; characters not listed come back unchanged.
        switch(c)
        {
            case 'à':
            case 'á':
            case 'â':
            case 'ã':
            case 'ä':
            case 'å':
                return 'a';
            case 'À':
            case 'Á':
            case 'Â':
            case 'Ã':
            case 'Ä':
            case 'Å':
                return 'A';
                
            case 'è':
            case 'é':
            case 'ê':
            case 'ë':
                return 'e';
            case 'È':
            case 'É':
            case 'Ê':
            case 'Ë':
                return 'E';
                
            case 'ì':
            case 'í':
            case 'î':
            case 'ï':
                return 'i';
            case 'Ì':
            case 'Í':
            case 'Î':
            case 'Ï':
                return 'I';
            
            case 'ò':
            case 'ó':
            case 'ô':
            case 'õ':
            case 'ö':
            case 'ø':
                return 'o';
            case 'Ò':
            case 'Ó':
            case 'Ô':
            case 'Õ':
            case 'Ö':
                return 'O';
            case 'Ø':
                return 'O';
                
            case 'ù':
            case 'ú':
            case 'û':
            case 'ü':
                return 'u';
            case 'Ù':
            case 'Ú':
            case 'Û':
            case 'Ü':
                return 'U';
                
            case 'ý':
            case 'ÿ':
                return 'y';
            case 'Ý':
                return 'Y';
                
            case 'ñ':
                return 'n';
            case 'Ñ':
                return 'N';
                
            case 'ç':
                return 'c';
            case 'Ç':
                return 'C';

            case 'æ':
                return 'Æ';
            case 'Ð':
                return 'D';
            case 'þ':
            case 'Þ':
                return 'b';
            case '’':
                return '\'';
           
        }
        return c;
    }
    
    /**
     * Returns the character whose glyph is drawn over the base letter as its mark: '^' for
     * circumflex, '~' for tilde, '&' for diaeresis, '%' for ring, '\'' for acute and grave, ','
     * for cedilla, and '/' or '-' for stroked letters. A return of 0 means no mark.
     */
    private static char accentMark( char c )
    {
        switch(c)
        {
            case 'Ð':
                return '-';
            case 'Ø':
                return '/';
            case 'ø':
                return '/';
            case 'ç':
                return ',';
            case 'Ç':
                return ',';
            case 'Ñ':
            case 'ñ':
            case 'Õ':
            case 'õ':
            case 'Ã':
            case 'ã':
                return '~';
            case 'Â':
            case 'â':
            case 'Ê':
            case 'ê':
            case 'Î':
            case 'î':
            case 'Ô':
            case 'ô':
            case 'Û':
            case 'û':
                return '^';
            case 'Ä':
            case 'ä':
            case 'Ë':
            case 'ë':
            case 'Ï':
            case 'ï':
            case 'Ö':
            case 'ö':
            case 'Ü':
            case 'ü':
            case 'ÿ':
                return '&';
            case 'Å':
            case 'å':
                return '%';
            
            case 'À':
            case 'à':
            case 'Á':
            case 'á':
            case 'È':
            case 'è':
            case 'É':
            case 'é':
            case 'Ì':
            case 'ì':
            case 'Í':
            case 'í':
            case 'Ò':
            case 'ò':
            case 'Ó':
            case 'ó':
            case 'Ù':
            case 'ù':
            case 'Ú':
            case 'ú':
            case 'Ý':
            case 'ý':
                return '\'';
        }
        return 0;
    }
    
    /**
     * Draw a character of the font
     * @param character character to draw
     * @param bHighlight   true to draw with highlight, false to draw normal
     * @param bSpaceBeforeAfter true to draw the cursor box behind the character
     * @param x      X coord for character
     * @param y      Y coord for character
     * @param g
     * @return offset in X so a character will be drawn next to the actual one
     */
    
    public final int drawGlyph( int character, boolean bHighlight, boolean bSpaceBeforeAfter, int x, int y, Graphics g ) {
        int it;
        // Negative values, such as sign-extended bytes, are folded into 0 to 255.
        if( (it = character) < 0 )
            it += 256;
        
        char ch = stripAccent( (char)it );

        // The width comes from the base letter, so an accented character advances by the same
        // amount as its plain form.
        int wCharWidth = characterTable[ch][CHAR_WIDTH];

        // The clip is saved because each glyph is drawn by clipping to its cell and then drawing
        // the whole font sheet; it is restored before returning.
        int nOriginalClipX = g.getClipX();
        int nOriginalClipY = g.getClipY();
        int nOriginalClipW = g.getClipWidth();
        int nOriginalClipH = g.getClipHeight();
        
        if(bSpaceBeforeAfter)
        {
            g.setClip(x, y, getIconWidth(ICON_FONT_CURSOR), getIconHeight(ICON_FONT_CURSOR));
            drawIcon(g, ICON_FONT_CURSOR, x, y, 0);
        }

        // Center the character in the cursor box
        x += (getIconWidth(ICON_FONT_CURSOR)-wCharWidth)>>1;
        // With the 13 by 11 fallback cursor, a glyph 5 wide and a lineHeight of 9 shift right by
        // (13-5)>>1 = 4 and down by (11-9)>>1 = 1. This offset applies even when no box is drawn.
        y += (getIconHeight(ICON_FONT_CURSOR)-lineHeight)>>1;

        if( ch != ' ' )
        {
            // The letter is clipped from y+1, which leaves the top row for its mark, clipped from
            // y. Offsetting the sheet by the glyph's table position puts just that glyph inside
            // the clip.
            g.setClip( x, y+1, characterTable[ch][CHAR_WIDTH], lineHeight );
            g.drawImage( bHighlight?fontImageHighlight:fontImage, x-characterTable[ch][CHAR_X], y+1-characterTable[ch][CHAR_Y], 0 );

            // Accent
            char accent = accentMark((char)it);
            if( accent>0 )
            {
                // Centers the mark over the letter, rounding up: a 6-wide letter with a 3-wide
                // mark gives (6-3+1)>>1 = 2.
                int nSpace=((characterTable[ch][CHAR_WIDTH]-characterTable[accent][CHAR_WIDTH]+1)>>1);

                g.setClip( x+nSpace, y, characterTable[accent][CHAR_WIDTH], lineHeight );
                g.drawImage( bHighlight?fontImageHighlight:fontImage, x+nSpace-characterTable[accent][CHAR_X], y-characterTable[accent][CHAR_Y], 0 );
            }
        }

        g.setClip(nOriginalClipX, nOriginalClipY, nOriginalClipW, nOriginalClipH);

        // Returns the glyph's own width, not the cursor cell width, even when the cursor box was
        // drawn.
        return wCharWidth;
    }
    
    
    // Measure a text to know how many pixels
    public final  int measureText( String str, int nStart, int nEnd  ) {
        // Sums the widths of the base letters over [nStart, nEnd). A negative start becomes 0, and
        // a negative or too-large end becomes the length, so measureText(s, -1, -1) measures all
        // of s.
        if( str==null )
            return 0;
        int widthOfAllChars=0;
        
        if( nStart<0 )
            nStart = 0;
        if( nEnd<0 || nEnd>str.length())
            nEnd = str.length();
        for( int i=nStart; i<nEnd; i++ )
            widthOfAllChars += characterTable[stripAccent(str.charAt(i))][CHAR_WIDTH];
        
        return widthOfAllChars;
    }
    
    
    /**
     * Draws characters nStart to nEnd of str in one row and returns the row width. In one-char
     * mode each character gets a full cursor cell and is centered in it; otherwise characters are
     * packed at their own widths.
     */
    private  int drawText(String str, int nStart, int nEnd, boolean bHighlight, boolean bCentered, boolean bOneChar, int px, int py, Graphics g) {
        int i=0;
        
        if (str==null)
            return 0;
        
        if (nStart<0)
            nStart = 0;
        if (nEnd<0 || nEnd>str.length())
            nEnd = str.length();
        
        int nSpace = 0;
        
        int font_w = 0;
        int fontCursor_w = getIconWidth(ICON_FONT_CURSOR);
        int fontCursor_h = getIconHeight(ICON_FONT_CURSOR);
        // A one-char row is the cell width times the character count, so 3 characters in 13-wide
        // cells give 39; proportional rows use measureText.
        int wTextWidth = bOneChar? fontCursor_w*(nEnd-nStart) : measureText(str,nStart,nEnd);
        // Centering shifts the start left by half the width, so px marks the middle of the row.
        if( bCentered )
            px -= (wTextWidth>>1);
        
        int nOriginalClipX = g.getClipX();
        int nOriginalClipY = g.getClipY();
        int nOriginalClipW = g.getClipWidth();
        int nOriginalClipH = g.getClipHeight();
        
        // Horizontal position of the current character
        int nOffsetX = 0;
        // Cursor boxes are drawn first so the glyphs land on top. They are raised by half the
        // height difference so the text line sits in the middle of each box.
        if( bOneChar )
        {            
            for(int j=nStart;j<nEnd;j++)
            {
                drawIcon(g, ICON_FONT_CURSOR, px+(j-nStart)*fontCursor_w,py-((fontCursor_h-lineHeight)>>1), 0);
            }
        }
        for( int j=nStart; j<nEnd; j++ )
        {
            i = stripAccent(str.charAt(j));

            font_w = characterTable[i][CHAR_WIDTH];

            if(bOneChar)
                nSpace = (fontCursor_w - font_w)>>1;

            if( i != ' ' )
            {
                // nSpace is 0 in proportional mode and centers the glyph in its cell in one-char
                // mode. As in drawGlyph, the letter is clipped from py+1 and its mark from py.
                g.setClip( px+nSpace+nOffsetX, py+1, characterTable[i][CHAR_WIDTH], lineHeight );
                g.drawImage( bHighlight?fontImageHighlight:fontImage, px+nSpace+nOffsetX-characterTable[i][CHAR_X], py+1-characterTable[i][CHAR_Y], 0 );

                // Accent
                char accent = accentMark(str.charAt(j));
                // The mark is looked up from the original character, because i already holds the
                // stripped base letter.
                if( accent>0 )
                {
                    int nAccentSpace=((characterTable[i][CHAR_WIDTH]-characterTable[accent][CHAR_WIDTH]+1)>>1);

                    g.setClip( px+nAccentSpace+nSpace+nOffsetX, py, characterTable[accent][CHAR_WIDTH], lineHeight);
                    g.drawImage( bHighlight?fontImageHighlight:fontImage, px+nAccentSpace+nSpace+nOffsetX-characterTable[accent][CHAR_X], py-characterTable[accent][CHAR_Y], 0 );
                }
            }
            
            // The pen advances by the cell width in one-char mode and by the glyph width
            // otherwise, so spaces, which draw nothing, still advance.
            if(bOneChar)
            {
                nOffsetX = nOffsetX + fontCursor_w;
            }
            else
            {
                nOffsetX = nOffsetX + font_w;
            }
        }

        g.setClip( nOriginalClipX, nOriginalClipY, nOriginalClipW, nOriginalClipH );        

        return wTextWidth;
    }
    
    
    
    /**
     * Draws a formated text to screen with alignement
     * @param szText
     * @param nFlags
     * @param px
     * @param py
     * @param g
     * @return width of the text in pixels
     */
    public final int drawFormatted( String szText, int nFlags, int px, int py, int v1, int v2, Graphics g )
    {
        if (szText==null)
            return 0;
        
        // The width is measured here only for right alignment; drawText measures again for
        // centering.
        int nSize = (nFlags&VISUAL_ONE_CHAR)!=0? getIconWidth(ICON_FONT_CURSOR)*szText.length() : measureText( szText, -1, -1 );

        // Align text
        if( (nFlags&VISUAL_UP)!=0 ) py-=lineHeight;
        // With VISUAL_RIGHT, px is taken as the right edge of the text. VISUAL_UP, on the line
        // above, moves the text up by one line height.
        if( (nFlags&VISUAL_RIGHT)!=0 ) px-=nSize;

        // VISUAL_SELECTABLE picks the highlighted font sheet, and the -1 bounds draw the whole
        // string.
        return drawText( szText, -1, -1, (nFlags&VISUAL_SELECTABLE)!=0, (nFlags&VISUAL_CENTER_X)!=0, (nFlags&VISUAL_ONE_CHAR)!=0, px, py, g );
    }    
    
    // Text words wrapping
    /**
     * Start/end offsets for each wrapped line
     */
    private short[] offsets = new short[200];
    /**
     * number of line for the wrapped text
     */
    private int lineCount = 0;
    
    
    /**
     * Each line takes two slots of offsets, so 100 lines fill exactly its 200 entries.
     */
    static final int MAX_LINES  = (100);
    
    
    /**
     * Splits szText into lines no wider than nWidth pixels, stores each line's start and exclusive
     * end at offsets[2n] and offsets[2n+1], and returns the line count. szText must not be null.
     * Empty text gives one empty line, [0,0).
     */
    public final int countLines(String szText, int nWidth) {
        int i=0;
        int nLen;
        char c;
        boolean bBreak;
        
        // Every slot is reset to -1 so entries past the last line never keep offsets from earlier
        // text.
        for( i=0; i<offsets.length; i++ )
            offsets[i] = -1;

        i = nLen = 0;
        lineCount = 0;
        offsets[ lineCount<<1 ] = 0;
        // Process all text
        bBreak = false;
        for( ; i<szText.length(); i++ )
        {
            c = szText.charAt( i );

            bBreak = false;
            
            // Break manually
            switch(c)
            {
                // '|' and '\n' force a break; the break character is left out of the line, and the
                // next line starts after it.
                case '|':
                case '\n':
                    bBreak = true;
                    break;

                default:
                    // Line gets wider than allowed
                    if( (nLen+=characterTable[stripAccent(szText.charAt(i))][CHAR_WIDTH])>nWidth )
                    {
                        // Scans back from the overflowing character to the nearest delimiter at or
                        // after the line start. A space, tab or newline found there is dropped
                        // from the line, while ',', '.', ';' and ':' stay on it.
                        int nOverflow = i;
                        // Find an space to break, within this line
                        while( i>=offsets[ lineCount<<1 ] )
                        {
                            switch( c = szText.charAt(i) )
                            {
                                case ',':                                
                                case '.':                                
                                case ';':
                                case ':':
                                case ' ':
                                case '\t':
                                case '\n': break;
                                default: i--; continue;
                            }

                            break;
                        }
                        // A word wider than the line is cut before the character that overflowed,
                        // or after it when that character starts the line.
                        if( i<offsets[ lineCount<<1 ] )
                            c = szText.charAt( i = Math.max( nOverflow-1, offsets[ lineCount<<1 ] ) );
                        
                        bBreak = true;
                    }
                    break;
            }
            
            if( bBreak )
            {
                // Set end of line
                offsets[ (lineCount<<1)+1 ] = (c==' ' || c=='\n' || c=='|' || c=='\t')? (short)i : (short)(i+1);
                lineCount++;
                // Returning before the next start is written keeps every index within the 200
                // slots; text past the 100th line is dropped.
                if( lineCount>=MAX_LINES )
                    return lineCount;

                // Start of next line
                offsets[ lineCount<<1 ] = (short) (i+1);

                // Reset
                nLen=0;
                bBreak=false;
            }
        }
        // Closes the last line at the end of the text, so text ending in a break still yields a
        // trailing empty line.
        offsets[ (lineCount<<1)+1 ] = (short)i;
        lineCount++;
        
        return lineCount;
    }
    
    /**
     * Uses the offsets from the most recent countLines call, so it must be given the same text and
     * nLine below the count that call returned.
     */
    public final int drawWrappedLine(String szText, int nLine, int nFlags, int px, int py, Graphics g) {
        if (szText==null)
            return 0;
        // Only the selectable, centering and one-char flags apply here; VISUAL_RIGHT and VISUAL_UP
        // are not read.
        return drawText( szText, offsets[nLine<<1], offsets[(nLine<<1)+1], (nFlags&VISUAL_SELECTABLE)!=0, (nFlags&VISUAL_CENTER_X)!=0, (nFlags&VISUAL_ONE_CHAR)!=0, px, py, g );
    }
    
    
    //RANDOM GENERATOR
    
    private static long seed;
    
    // Returns a value from 0 to 47
    public final int nextInt( int max )
    {
        int bits;
        int next;
        while(true)
        {
            // A 48-bit linear congruential step. The seed is static, so every instance shares one
            // sequence.
            seed = (seed * 0x5deece66dL + 11L) & ((1L << 48) - 1);
            // Keeps the top 31 of the 48 bits, so bits is never negative.
            bits = (int) (seed >>> 17);
            next = bits % 48;

            // bits-next is the start of the block of 48 that holds bits. Adding 47 overflows to a
            // negative int only for the last, incomplete block below 2^31, and that draw is
            // repeated so each value from 0 to 47 stays equally likely.
            if( bits-next+47>=0 )
            {
                return next;
            }
        }
    }
    
    public static void seedRandom( long newSeed )
    {
        // XOR with the multiplier and masking to 48 bits scrambles the seed; the same newSeed
        // reproduces the same sequence.
        seed = (newSeed ^ 0x5deece66dL) & ((1L << 48) - 1);
    }
}
