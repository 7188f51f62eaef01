/*
 * Lays out and draws a word-wrapped text widget whose string can carry inline formatting:
 * control-char markers, bracketed [tag] sequences, ::Smile_N:: tokens and inline images.
 * onContentSize walks the string once for a given size. It turns each line into a flat int array
 * of drawing ops, and it also records each line's height and width and a table of the images it
 * placed. paint replays those arrays, line by line, inside the padded and clipped content area.
 * The two methods share only the fields filled by the layout (lineRuns, lineHeights, lineWidths,
 * images, lineCount), and paint draws no text until a layout has produced lines. In masked mode
 * both methods use a string of '*' of the same length instead of the text.
 */
package unnamed;

import com.belvivik.app.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Alignment codes 2-4, underline codes 5-8 and 23, and strike codes 10-11 serve two roles: they
 * are the layout's style state and the op codes written into each line. A stored state value can
 * therefore be appended to a line's op array as it is.
 */
public final class WrappedText extends Widget
{

    /** default horizontal alignment: 2 - left, 3 - right, 4 - center */
    public int alignment = 2;

    /**
     * Set by the text constructors and setText, so that onContentSize rebuilds the lines even when
     * the offered size equals layoutWidth and layoutHeight. It is cleared as soon as a rebuild
     * starts.
     */
    private boolean needsLayout;

    /**
     * Width last passed to onContentSize, kept from before the ellipsis reserve is subtracted. A
     * value of -1 means unbounded and turns off both wrapping and the ellipsis. A positive value
     * also caps the reported contentWidth.
     */
    private int layoutWidth;

    /**
     * Height last passed to onContentSize. It is only compared to detect a size change; the layout
     * never limits the number of lines by height.
     */
    private int layoutHeight;

    /**
     * Number of laid-out lines. paint draws no text while it is 0, which is the case before the
     * first layout and after laying out a null text.
     */
    private int lineCount;

    /** per line list of drawing operations */
    private int[][] lineRuns;

    /**
     * Height of each line, indexed like lineRuns. It is the tallest font or image met on the line,
     * and at least the line height of the font active when the line closed.
     */
    private int[] lineHeights;

    /**
     * Right edge of the last run or image on each line, including a trailing ellipsis. paint
     * subtracts it from the content width to right-align or center the line.
     */
    private int[] lineWidths;

    /**
     * Images referenced by op 21 through their position in this array, in the order the layout
     * placed them across all lines.
     */
    private ImageRegion[] images;

    /** text to display */
    public String text;

    /** responsible for image retrieval */
    public BitmapLoader imageSource;

    /** image drawn for the image marker char 6 */
    public ImageRegion defaultImage;

    /** default font used */
    public AppFont font;

    /** text color */
    public StateColor textColor = new StateColor(0x000000);

    /** color for highlighting text, -1 for none */
    public StateColor highlightColor = new StateColor(-1);

    /** highlight x offset */
    public int shadowX = 0;

    /** highlight y offset */
    public int shadowY = -1;

    /** if set - hides chars like password */
    private boolean masked;

    /** all chars replace by '*' symbol */
    private String maskedText;

    /** if text won't fit into boundaries - place ellipses at the end(right) of the first line */
    public boolean ellipsize = true;

    /**
     * if not 0 - height is reserved for at least minLines lines
     */
    public int minLines = 0;

    /**
     * Unmasked text. No layout happens here; needsLayout makes the first onContentSize build the
     * lines.
     */
    public WrappedText(String text)
    {
        this(text, false);
    }

    /**
     * When masked is true, text must be non-null, because its length sizes the mask. The mask has
     * exactly one '*' per char, so run indexes line up with the text. Layout and paint both read
     * the mask, so markup inside masked text shows as stars and is never interpreted.
     */
    public WrappedText(String text, boolean masked)
    {

        this.text = text;
        needsLayout = true;
        this.masked = masked;
        if (masked)
        {
            char[] mask = new char[text.length()];
            for (int i = 0; i < mask.length; i++)
            {
                mask[i] = '*';
            }
            maskedText = new String(mask);
        }

    }

    /**
     * Leaves text null and needsLayout false. A later layout at a size different from the initial
     * 0 x 0 reports zero content size until setText supplies a string.
     */
    public WrappedText()
    {

    }

    /**
     * Follows the same masking rule as the two-argument constructor: a masked widget needs a
     * non-null text here. needsLayout forces the next onContentSize to rebuild even at an
     * unchanged size.
     */
    public final void setText(String text)
    {
        this.text = text;
        needsLayout = true;
        if (masked)
        {
            char[] mask = new char[text.length()];
            for (int i = 0; i < mask.length; i++)
            {
                mask[i] = '*';
            }
            maskedText = new String(mask);
        }

        relayout();
        invalidate();
    }

    /**
     * Keeps a pending text run from startOfTheLine, the x where the next run starts (iX) and a
     * per-char width estimate (lineW). Markers, tags and smile tokens flush the pending run and
     * then append their ops. An overflow or a newline moves i back and sets do_increase_line, so
     * the next iteration closes the line. Results go into fields that paint reads.
     */
    public final void onContentSize(int aWidth, int aHeight)
    {
        // skip formatting if available size remains same
        if (needsLayout || (layoutWidth != aWidth || layoutHeight != aHeight))
        {
            // Cleared first, so that a repeated call with the same size skips the work unless
            // setText sets the flag again.
            needsLayout = false;


            layoutWidth = aWidth;
            layoutHeight = aHeight;

            // Old results are dropped before the null check, so a null text leaves lineCount at 0
            // and paint then draws only the background.
            lineRuns = null;
            lineHeights = null;
            lineWidths = null;
            lineCount = 0;
            if (text == null)
            {
                contentWidth = 0;
                contentHeight = 0;
                return;
            }


            // These buffers grow in step: closing a line adds one op array, one height and one
            // width. The size check after the loop relies on that.
            Vector linesBuffer = new Vector();
            IntList lineHeightsBuffer = new IntList();
            IntList lineWidthsBuffer = new IntList();
            // Collects placed images. The index written into op 21 is the position of the image in
            // this list.
            Vector imgs = new Vector();

            /* current line buffer */
            IntList lineRuns = new IntList();
            // Holds the ops of the current marker or tag. They are gathered before the preceding
            // text run is flushed, then appended after it.
            IntList tagOpBuffer = new IntList();

            // lineW is a width estimate summed char by char, and it drives the overflow test. iX
            // is where the next run or image starts, and it advances by measured run widths.
            int lineW = 0;
            int lineH = 0;
            AppFont baseFont;
            // curFont follows bold and italic changes. baseFont stays fixed: it decides which
            // fonts must be re-emitted at line starts, and it sizes the ellipsis and the minLines
            // padding.
            AppFont curFont = baseFont = this.font == null ? Theme.instance.defaultFont:this.font;
            int defaultAlign = alignment;
            // A width of -1 stands for unbounded, with no wrapping and no ellipsis. With the
            // ellipsis on, the loop stops after the first line closes, however long the text is.
            boolean ellipsizeLine = ellipsize && aWidth != -1;
            if (ellipsizeLine)
            {
                // reserve room for the ellipsis
                aWidth -= baseFont.charWidth('.') * 3;
            }

            // Widest line so far. After the loop it is capped to layoutWidth when the width is
            // bounded, and then stored as contentWidth.
            int totalWidth = 0;
            int totalHeight = 0;
            // Nesting count for bold markers and [b] tags. Bold turns off only when the count
            // returns to 0, so two openings need two closings.
            int boldDepth = 0;
            // Index of the first char of the pending text run. The run spans from here up to, but
            // not including, the current break point.
            int startOfTheLine = 0;
            int iX = 0;
            // Index of the last break opportunity on the line: a space, the last char of a
            // consumed command, or the char after a flushed tab. -1 means the line can only be cut
            // between chars.
            int wordEnd = -1;
            // Set by a word break, so that one space at the start of the next line is dropped.
            boolean skipLeadingSpace = false;
            // s is the string that gets measured and drawn. paint makes the same choice between
            // mask and text, so the stored indexes match what it draws.
            String s = masked ? maskedText:text;
            int length = s.length();
            // do_increase_line asks the next iteration to close the current line. lineFeed marks a
            // break caused by '\n', so that the newline itself is left out of the run.
            boolean do_increase_line = false;
            boolean lineFeed = false;
            // Style state that outlives a line. Each new line starts by re-emitting the font,
            // align, underline, color, background color and strike, so that its op array draws
            // correctly on its own. -1 means no override.
            int color = -1;
            int bgColor = -1;
            int align = defaultAlign;
            int underline = -1;
            int underlineColor = 0;
            int strike = -1;
            // Set or cleared by marker 1. While it is set, '[' is measured and drawn as plain
            // text.
            boolean tagsDisabled = false;

            /* pending image to be placed on line if has enough space in the line */
            ImageRegion pendingImage = null;
            // Set when a pending image did not fit. It stops the line-closing step from ending the
            // loop and makes the loop revisit the same index, so the image is placed on the new
            // line.
            boolean retryImage = false;

            // The extra pass at i == length closes the last line. Code that asks for a break sets
            // i to two less than the first char of the next line; the loop's ++ and the ++i in the
            // closing step then bring i to that char.
            for (int i = 0; i <= length; i++)
            {

                // An image found by a marker at an earlier index is handled here, before anything
                // else at this index. It therefore lands after the text run flushed when its
                // marker was read.
                if (pendingImage != null)
                {
                    // The image moves to a new line only when the line already holds ops. On an
                    // empty line it is placed even if it is wider than the limit.
                    if (aWidth != -1 && pendingImage.width + lineW > aWidth && lineRuns.size != 0)
                    {
                        // image doesn't fit - move it to the next line
                        do_increase_line = true;
                        retryImage = true;
                        // Together with the ++i in the closing step this leaves i unchanged, so
                        // the same index is visited again once the new line has started.
                        --i;
                    } else
                    {
                        // Op 21 stores the image index and its x. The line grows to the image
                        // height if the image is taller.
                        lineRuns.add(21);
                        lineRuns.add(imgs.size());
                        lineRuns.add(iX);
                        imgs.addElement(pendingImage);
                        iX += pendingImage.width;
                        lineW += pendingImage.width;
                        if (lineH <= pendingImage.height)
                        {
                            lineH = pendingImage.height;
                        }
                        pendingImage = null;
                    }

                }

                // Turns the current line into its op array, height and width, then resets the
                // per-line state.
                if (do_increase_line || i == length)
                {
                    boolean atEnd = i == length;

                    // At the end i already equals length. Otherwise ++i undoes the offset left by
                    // the code that asked for the break, making i the first char of the next line.
                    if (atEnd)
                    {
                        i = length;
                    } else
                    {
                        ++i;
                    }

                    // A line is never shorter than the font active when it closes, even if it
                    // holds only an image or nothing at all.
                    if (lineH < curFont.lineHeight)
                    {
                        lineH = curFont.lineHeight;
                    }

                    // Flushes the pending text as op 0. After a line feed, i points one past the
                    // '\n', so one less is used to keep the newline out of the run.
                    if (startOfTheLine < i)
                    {
                        lineRuns.add(0);
                        lineRuns.add(iX);
                        int runWidth = curFont.substringWidth(s, startOfTheLine, (lineFeed ? i - 1:i) - startOfTheLine);
                        lineRuns.add(runWidth);
                        lineRuns.add(startOfTheLine);
                        lineRuns.add((lineFeed ? i - 1:i) - startOfTheLine);
                        int lineEndX = iX + runWidth;

                        // if ellipse mode is on, and text could not be fitted into line, place ellipse after it
                        if (!atEnd && ellipsizeLine)
                        {
                            // Any line that closes before the end gets op 15 with the ellipsis x.
                            // The ellipsis width is added to the line width, because room for it
                            // was reserved from aWidth.
                            lineRuns.add(15);
                            lineRuns.add(lineEndX);
                            lineEndX += baseFont.charWidth('.') * 3;
                        }

                        if (lineEndX > totalWidth)
                        {
                            totalWidth = lineEndX;
                        }

                        // The recorded width includes the ellipsis, so right and center alignment
                        // in paint account for it.
                        lineWidthsBuffer.add(lineEndX);
                    }

                    else
                    {

                        // With no pending text, the ellipsis goes at the current x, after the last
                        // run or image on the line.
                        if (!atEnd && ellipsizeLine)
                        {
                            lineRuns.add(15);
                            lineRuns.add(iX);
                            iX += baseFont.charWidth('.') * 3;
                        }

                        if (iX > totalWidth)
                        {
                            totalWidth = iX;
                        }
                        lineWidthsBuffer.add(iX);
                    }

                    totalHeight += lineH;
                    lineHeightsBuffer.add(lineH);
                    linesBuffer.addElement(lineRuns.toArray());

                    // Drops one space right after a word break, so the next line does not begin
                    // with the gap. Only a single space is skipped.
                    if (skipLeadingSpace)
                    {
                        skipLeadingSpace = false;
                        if (i < length && s.charAt(i) == ' ')
                        {
                            ++i;
                        }
                    }

                    iX = 0;
                    // The next line's pending run starts at i, which the closing step has already
                    // moved to the first char after the break.
                    startOfTheLine = i;
                    wordEnd = -1;
                    lineW = 0;
                    lineH = 0;
                    lineRuns.clear();
                    do_increase_line = false;
                    lineFeed = false;

                    // exit loop if all text is processed, or only one line is allowed
                    if (atEnd || ellipsizeLine || i >= length && !retryImage)
                    {
                        break;
                    }

                    // operations at the beginning of every line

                    if (curFont.index != baseFont.index)
                    {
                        // Op 1 with the font index, emitted only when the active font differs from
                        // the base font that paint uses at the start of every line.
                        lineRuns.add(1);
                        lineRuns.add(curFont.index);
                    }

                    // The stored align value is itself op code 2, 3 or 4.
                    if (align != defaultAlign)
                    {
                        lineRuns.add(align);
                    }

                    // underline is stored as its op code. The colored kinds 6, 8 and 23 also carry
                    // their color in the next slot.
                    if (underline != -1)
                    {
                        lineRuns.add(underline);
                        if (underline == 6 || underline == 8 || underline == 23)
                        {
                            lineRuns.add(underlineColor);
                        }
                    }

                    // Op 13 re-applies a custom text color on the new line.
                    if (color != -1)
                    {
                        lineRuns.add(13);
                        lineRuns.add(color);
                    }
                    // Op 16 re-applies the background color on the new line.
                    if (bgColor != -1)
                    {
                        lineRuns.add(16);
                        lineRuns.add(bgColor);
                    }
                    // strike is stored as op 10 or 11 and appended directly.
                    if (strike != -1)
                    {
                        lineRuns.add(strike);
                    }

                    // Stepping back one index and continuing makes the loop revisit the index
                    // whose pending image did not fit, now with the new line empty.
                    if (retryImage)
                    {
                        retryImage = false;
                        --i;
                        continue;
                    }
                }

                // Reached only for i < length: at i == length the closing step either breaks or,
                // with retryImage, continues.
                char ch = s.charAt(i);
                // break if tag recognized
                if (ch == ' ' || ch == ':' || (ch > 0 && ch <= 6))
                {
                    // shift marks a command consumed even when it adds no ops, such as an image or
                    // a bold opening while already bold. commandEnd is the command's last char.
                    tagOpBuffer.truncate();
                    boolean shift = false;
                    int commandEnd = i;
                    AppFont newFont = curFont;

                    switch (ch)
                    {
                        // Marker 1 consumes the following char as its argument: char 0 disables
                        // [tag] parsing, and any other char enables it again.
                        case 1:
                            // A marker that is the last char has no argument. It falls through and
                            // is measured and drawn as an ordinary char.
                            if (i + 1 < length)
                            {
                                // a zero char after the marker disables [tag] parsing
                                tagsDisabled = s.charAt(i + 1) == 0;
                                commandEnd = i + 1;
                                shift = true;
                            }
                            break;

                        // Marker 2 takes a selector char: 1/2 bold on/off, 3/4 italic on/off, 5/6
                        // underline on/off, 7/8 strike on/off. Any other selector consumes
                        // nothing, so the marker is then treated as text.
                        case 2:
                            if (i + 1 < length)
                            {
                                switch (s.charAt(i + 1))
                                {
                                    // bold enable / disable
                                    case 1:
                                        boldDepth++;
                                        // Only a real change of style emits op 1 with the new
                                        // font's index, and the line grows if the new font is
                                        // taller.
                                        if (!newFont.bold)
                                        {
                                            newFont = AppFont.of(newFont.size, true, newFont.italic);
                                            tagOpBuffer.add(1);
                                            tagOpBuffer.add(newFont.index);

                                            if (lineH < newFont.lineHeight)
                                            {
                                                lineH = newFont.lineHeight;
                                            }
                                        }
                                        commandEnd = i + 1;
                                        shift = true;
                                        break;
                                    case 2:
                                        // Closing bold only counts down. The font switches back to
                                        // regular when the count reaches 0.
                                        if (boldDepth != 0)
                                        {
                                            boldDepth--;
                                        }
                                        if (boldDepth == 0 && newFont.bold)
                                        {
                                            newFont = AppFont.of(newFont.size, false, newFont.italic);
                                            tagOpBuffer.add(1);
                                            tagOpBuffer.add(newFont.index);

                                            if (lineH < newFont.lineHeight)
                                            {
                                                lineH = newFont.lineHeight;
                                            }
                                        }

                                        commandEnd = i + 1;
                                        shift = true;
                                        break;
                                    // italic enable / disable
                                    case 3:
                                        if (!newFont.italic)
                                        {
                                            newFont = AppFont.of(newFont.size, newFont.bold, true);
                                            tagOpBuffer.add(1);
                                            tagOpBuffer.add(newFont.index);

                                            if (lineH < newFont.lineHeight)
                                            {
                                                lineH = newFont.lineHeight;
                                            }
                                        }
                                        commandEnd = i + 1;
                                        shift = true;
                                        break;
                                    case 4:
                                        if (newFont.italic)
                                        {
                                            newFont = AppFont.of(newFont.size, newFont.bold, false);
                                            tagOpBuffer.add(1);
                                            tagOpBuffer.add(newFont.index);

                                            if (lineH < newFont.lineHeight)
                                            {
                                                lineH = newFont.lineHeight;
                                            }
                                        }
                                        commandEnd = i + 1;
                                        shift = true;
                                        break;

                                    // underline enable / disable
                                    case 5:
                                        // Keeping the underline state makes each following line
                                        // start with op 5 until underline is turned off.
                                        tagOpBuffer.add(5);
                                        underline = 5;
                                        commandEnd = i + 1;
                                        shift = true;
                                        break;

                                    case 6:
                                        // Op 9 ends underline of any kind, plain, dashed, double
                                        // or colored.
                                        tagOpBuffer.add(9);
                                        underline = -1;
                                        commandEnd = i + 1;
                                        shift = true;
                                        break;


                                    // strikeout enable / disable
                                    case 7:
                                        // Op 10 starts a single strike line, carried over to later
                                        // lines through strike.
                                        tagOpBuffer.add(10);
                                        strike = 10;
                                        commandEnd = i + 1;
                                        shift = true;
                                        break;
                                    case 8:
                                        // Op 12 ends both the single and the double strike.
                                        tagOpBuffer.add(12);
                                        strike = -1;

                                        commandEnd = i + 1;
                                        shift = true;
                                        break;
                                }
                            }


                            break;

                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // Markers 3..6 select an image by the following char; it becomes the
                            // pendingImage and is placed at the top of the next iteration.
                            if (i + 1 < length)
                            {
                                // The id char is used by markers 3 to 5; marker 6 always takes
                                // defaultImage. If the lookup gives null, no image is placed, but
                                // both chars are still consumed.
                                char icon_id = s.charAt(i + 1);
                                if (ch == 3)
                                {
                                    pendingImage = SkinFactory.getIconSprite(icon_id);
                                } else if (ch == 4)
                                {
                                    pendingImage = SkinFactory.getSmileSprite(icon_id);
                                } else if (ch == 5)
                                {
                                    if (imageSource != null)
                                    {
                                        pendingImage = imageSource.getImage(icon_id);
                                    }
                                } else if (ch == 6)
                                {
                                    if (defaultImage != null)
                                    {
                                        pendingImage = defaultImage;
                                    }
                                }
                                commandEnd = i + 1;
                                shift = true;
                            }
                            break;

                        // A space is recorded as a break point but is not a command, so it is
                        // measured as text further down.
                        case ' ':
                            wordEnd = i;
                            break;

                        case ':':
                            // check for ::Smile_???::
                            if (i + 7 < length)
                            {
                                // The token is '::', then 'Smile_', then at most three digits and
                                // a closing '::'. The outer check requires at least eight chars
                                // starting at i.
                                if (s.charAt(i + 1) == ':')
                                {
                                    int imageIndexStart = i + 2;
                                    int imageIndexEnd = imageIndexStart;

                                    // Compares the six chars of Smile_ one by one. A mismatch
                                    // leaves imageIndexEnd short of six, and the ':' is then
                                    // measured as plain text.
                                    while (imageIndexEnd < length && imageIndexEnd < imageIndexStart + 6 && s.charAt(imageIndexEnd) == "Smile_".charAt(imageIndexEnd - imageIndexStart))
                                    {
                                        ++imageIndexEnd;
                                    }

                                    if (imageIndexEnd == imageIndexStart + 6)
                                    {
                                        int digitsStart = imageIndexEnd;

                                        // read smile id, we support 3 digits at max for smiley images
                                        char iNext;

                                        while (imageIndexEnd < length && imageIndexEnd < digitsStart + 3 && ((iNext = s.charAt(imageIndexEnd)) >= '0' && iNext <= '9'))
                                        {
                                            ++imageIndexEnd;
                                        }

                                        // additional check for ending
                                        if (imageIndexEnd + 1 < length && s.charAt(imageIndexEnd) == ':' && s.charAt(imageIndexEnd + 1) == ':')
                                        {
                                            imageIndexEnd += 2;
                                        }

                                        // Example: '::Smile_12::' at i = 0 gives digitsStart 8.
                                        // The digits end at 10, and the closing colons move
                                        // imageIndexEnd to 12. The id text is then chars 8 to 9,
                                        // "12", and commandEnd becomes 11, the last colon.
                                        if (imageIndexEnd - 2 > digitsStart)
                                        {
                                            String substring = s.substring(digitsStart, imageIndexEnd - 2).trim();

                                            try
                                            {
                                                int smileId = Integer.parseInt(substring);
                                                // The whole token up to its last colon is consumed,
                                                // and the smile becomes the pending image for the
                                                // next index.
                                                commandEnd = imageIndexEnd - 1;
                                                shift = true;
                                                pendingImage = SkinFactory.getSmileSprite(smileId);
                                            } catch (NumberFormatException nfe)
                                            {
                                                // not a smile id - keep as plain text
                                            }
                                        }
                                    }

                                }
                            }
                            break;
                    }

                    // check if operation found, perform it
                    if (tagOpBuffer.size != 0 || shift)
                    {
                        if (ch == ' ')
                        {
                            ++i;
                        }
                        // check for word chunk
                        if (startOfTheLine != i)
                        {
                            // Flushes the text before the command as op 0, which stores x,
                            // measured width, start index and length. iX advances by the measured
                            // width, not by the lineW estimate.
                            lineRuns.add(0);
                            lineRuns.add(iX);
                            int runWidth = curFont.substringWidth(s, startOfTheLine, i - startOfTheLine);
                            lineRuns.add(runWidth);
                            lineRuns.add(startOfTheLine);
                            lineRuns.add(i - startOfTheLine);
                            iX += runWidth;
                        }

                        // The loop's ++ moves past the command, and the pending run restarts after
                        // it. wordEnd = commandEnd lets a later overflow break the line right
                        // after the command.
                        i = commandEnd;
                        startOfTheLine = commandEnd + 1;
                        wordEnd = commandEnd;
                        // Command ops follow the run they interrupt, so paint applies them only to
                        // text drawn after the command.
                        for (int j = 0; j < tagOpBuffer.size; j++)
                        {
                            lineRuns.add(tagOpBuffer.data[j]);
                        }
                        tagOpBuffer.truncate();

                        if (newFont != curFont)
                        {
                            curFont = newFont;
                        }

                        // lineW is resynced to the measured x, so the per-char estimates do not
                        // drift across commands.
                        lineW = iX;
                        continue;
                    }
                }

                switch (ch)
                {
                    // Tab and carriage return end the pending run and are skipped. They add no
                    // width, are never drawn, and count as a break point only when a run was
                    // flushed.
                    case '\t':
                    case '\r':
                        if (startOfTheLine != i)
                        {
                            lineRuns.add(0);
                            lineRuns.add(iX);
                            int runWidth = curFont.substringWidth(s, startOfTheLine, i - startOfTheLine);
                            lineRuns.add(runWidth);
                            lineRuns.add(startOfTheLine);
                            lineRuns.add(i - startOfTheLine);
                            iX += runWidth;
                            wordEnd = i + 1;
                        }

                        startOfTheLine = i + 1;
                        continue;

                    // For a newline, --i plus the closing step's ++i places the break just after
                    // the '\n', and lineFeed keeps the newline itself out of the run.
                    case '\n':
                        --i;
                        do_increase_line = true;
                        lineFeed = true;
                        continue;

                    // A space marks a word break point and still counts toward the line width.
                    case ' ':

                        wordEnd = i;
                        break;

                    // handle [tag] formatting sequences
                    case '[':

                        // Tags are parsed only while marker 1 has not disabled them; otherwise '['
                        // is ordinary text.
                        if (!tagsDisabled)
                        {
                            tagOpBuffer.truncate();
                            AppFont lNewFont = curFont;
                            boolean recognized = false;
                            int tagEnd = -1;
                            String tagName = null;
                            boolean invalid = false;
                            // The closing ']' must come within 19 chars after '[', and the name
                            // may use only letters, digits and = ! # /. Anything else leaves the
                            // '[' as plain text.
                            int lMaxTagNameLength = 20;
                            int scanEnd;

                            if ((scanEnd = i + lMaxTagNameLength) > length)
                            {
                                scanEnd = length;
                            }


                            for (int j = i + 1; j < scanEnd; ++j)
                            {
                                char op = s.charAt(j);

                                if (op == '=' || op == '!' || op == ']' || op == '#' || op == '/' || (op >= 'a' && op <= 'z') || (op >= 'A' && op <= 'Z') || (op >= '0' && op <= '9'))
                                {
                                    if (op == ']')
                                    {
                                        tagName = s.substring(i + 1, j);
                                        tagEnd = j;
                                        break;
                                    }
                                } else
                                {
                                    invalid = true;
                                    break;
                                }
                            }


                            // An unclosed or invalid tag falls through to the plain-char path. A
                            // closed tag is looked up by the hash of its name.
                            if (!invalid)
                            {
                                if (tagName != null)
                                {
                                    recognized = true;
                                    // Only the hash is compared, so any name with the same
                                    // String.hashCode takes the same branch.
                                    switch (tagName.hashCode())
                                    {
                                        // These hashes end underline: op 9, and no underline is
                                        // carried to later lines.
                                        case 1990916150:
                                        case -2087513859:
                                        case -1986751901:
                                        case 1574: /* /u */
                                            tagOpBuffer.add(9);
                                            underline = -1;
                                            break;

                                        // Centers the text that follows on this line, and, through
                                        // align, on the lines after it.
                                        case -1364013995:
                                            tagOpBuffer.add(4);
                                            align = 4;
                                            break;

                                        case 98: /* b */
                                            boldDepth++; // can be increased unconditionally
                                            if (!lNewFont.bold)
                                            {
                                                lNewFont = AppFont.of(lNewFont.size, true, lNewFont.italic);
                                                tagOpBuffer.add(1);
                                                tagOpBuffer.add(lNewFont.index);

                                                if (lineH < lNewFont.lineHeight)
                                                {
                                                    lineH = lNewFont.lineHeight;
                                                }
                                            }

                                            break;

                                        case 105: /* i */
                                            if (!lNewFont.italic)
                                            {
                                                lNewFont = AppFont.of(lNewFont.size, lNewFont.bold, true);
                                                tagOpBuffer.add(1);
                                                tagOpBuffer.add(lNewFont.index);

                                                if (lineH < lNewFont.lineHeight)
                                                {
                                                    lineH = lNewFont.lineHeight;
                                                }
                                            }

                                            break;

                                        // strike
                                        case 115: // s
                                            tagOpBuffer.add(10);
                                            strike = 10;
                                            break;

                                        case 117: // u
                                            tagOpBuffer.add(5);
                                            underline = 5;
                                            break;

                                        // Like the bold-off marker, this counts down and restores
                                        // the regular font only when the count reaches 0.
                                        case 1555: // /b
                                            if (boldDepth != 0)
                                            {
                                                boldDepth--;
                                            }
                                            if (boldDepth == 0 && lNewFont.bold)
                                            {
                                                lNewFont = AppFont.of(lNewFont.size, false, lNewFont.italic);
                                                tagOpBuffer.add(1);
                                                tagOpBuffer.add(lNewFont.index);

                                                if (lineH < lNewFont.lineHeight)
                                                {
                                                    lineH = lNewFont.lineHeight;
                                                }
                                            }

                                            break;

                                        case 1562: // /i
                                            if (lNewFont.italic)
                                            {
                                                lNewFont = AppFont.of(lNewFont.size, lNewFont.bold, false);
                                                tagOpBuffer.add(1);
                                                tagOpBuffer.add(lNewFont.index);

                                                if (lineH < lNewFont.lineHeight)
                                                {
                                                    lineH = lNewFont.lineHeight;
                                                }
                                            }
                                            break;

                                        // Both names end single and double strike with op 12.
                                        case 1572:  // /s
                                        case 48382: // /ds
                                            tagOpBuffer.add(12);
                                            strike = -1;
                                            break;

                                        // The line break emits no ops; recognized alone keeps the
                                        // tag from being drawn.
                                        case 3152: /* br */
                                        case 97759: /* br/ */
                                            // unconditional line break, with next word to be written on new line
                                            do_increase_line = true;
                                            recognized = true;
                                            break;

                                        // Op 11 starts a double strike, carried to later lines.
                                        case 3215: // ds
                                            tagOpBuffer.add(11);
                                            strike = 11;
                                            break;

                                        // Op 7 starts a dashed underline in the text color.
                                        case 3746: // uw
                                            tagOpBuffer.add(7);
                                            underline = 7;
                                            break;

                                        // These hashes all select left alignment with op 2.
                                        case 3317767:
                                        case 46723254:
                                        case 1454081869:
                                        case 1693953348:
                                            tagOpBuffer.add(2);
                                            align = 2;
                                            recognized = true;
                                            break;

                                        // Op 3 right-aligns the text that follows and later lines.
                                        case 108511772:
                                            tagOpBuffer.add(3);
                                            align = 3;
                                            break;

                                        // Op 17 drops the background color, and later lines start
                                        // without it.
                                        case 132399919:
                                            tagOpBuffer.add(17);
                                            bgColor = -1;
                                            break;

                                        // Op 14 returns to the default text color for the widget
                                        // state.
                                        case 1440412820:
                                            tagOpBuffer.add(14);
                                            color = -1;
                                            break;

                                        default:
                                            // underline color check
                                            if (tagName.startsWith("ucolor=#") || tagName.startsWith("wucolor=#") || tagName.startsWith("ducolor=#"))
                                            {
                                                // The first letter picks the kind: w gives dashed
                                                // (op 8), d gives double (op 23), and anything else
                                                // gives plain colored (op 6). The hex digits start
                                                // after the prefix, which is 8 chars for ucolor=#
                                                // and 9 for the others.
                                                char lFirstCh = tagName.charAt(0);
                                                boolean is_ducolor, is_wucolor, is_ucolor;

                                                is_wucolor = lFirstCh == 'w';
                                                is_ducolor = lFirstCh == 'd';
                                                is_ucolor = !is_wucolor && !is_ducolor;


                                                try
                                                {
                                                    // Example: 'ucolor=#ff0000' parses "ff0000" in base
                                                    // 16 as 0xFF0000, then emits op 6 followed by that
                                                    // color.
                                                    int lColor = Integer.parseInt(tagName.substring(is_ucolor ? 8:9), 16);
                                                    tagOpBuffer.add(is_wucolor ? 8:(is_ducolor ? 23:6));
                                                    tagOpBuffer.add(lColor);
                                                    underline = is_wucolor ? 8:(is_ducolor ? 23:6);
                                                    underlineColor = lColor;
                                                } catch (NumberFormatException e)
                                                {
                                                }
                                            } // process usual color check
                                            else if (tagName.startsWith("color=#"))
                                            {
                                                try
                                                {
                                                    // The hex digits follow the 7 chars of color=#, and
                                                    // the result goes out as op 13.
                                                    int lColor = Integer.parseInt(tagName.substring(7), 16);
                                                    tagOpBuffer.add(13);
                                                    tagOpBuffer.add(lColor);
                                                    color = lColor;
                                                } catch (NumberFormatException e)
                                                {
                                                }
                                            } // bg color process
                                            else if (tagName.startsWith("bgcolor=#"))
                                            {
                                                try
                                                {
                                                    // The hex digits follow the 9 chars of bgcolor=#,
                                                    // and the result goes out as op 16.
                                                    int lColor = Integer.parseInt(tagName.substring(9), 16);
                                                    tagOpBuffer.add(16);
                                                    tagOpBuffer.add(lColor);

                                                    bgColor = lColor;
                                                } catch (NumberFormatException e)
                                                {
                                                }

                                            } else
                                            {
                                                // Names that match no hash and no prefix are left in
                                                // the text as written.
                                                recognized = false;
                                            }

                                            break;
                                    }
                                }

                                // A closed and recognized tag is removed from the text even when
                                // it added no ops. A color tag with bad hex digits therefore
                                // vanishes with no effect, while an unknown name breaks out and is
                                // drawn as text.
                                if (tagOpBuffer.size == 0 && !recognized)
                                {
                                    break;
                                }

                                // replace tag with its operations
                                if (startOfTheLine != i)
                                {
                                    // Same flush as for markers: the text before '[' becomes an op
                                    // 0 run.
                                    lineRuns.add(0);
                                    lineRuns.add(iX);
                                    int runWidth = curFont.substringWidth(s, startOfTheLine, i - startOfTheLine);
                                    lineRuns.add(runWidth);
                                    lineRuns.add(startOfTheLine);
                                    lineRuns.add(i - startOfTheLine);
                                    iX += runWidth;
                                }
                                // For a line break, tagEnd - 1 plus the loop's ++ and the closing
                                // step's ++i makes tagEnd + 1, the char after ']', the first char
                                // of the next line. Other tags simply resume after ']'.
                                i = do_increase_line ? tagEnd - 1:tagEnd;
                                startOfTheLine = tagEnd + 1;
                                wordEnd = tagEnd;

                                // Tag ops go after the flushed run, so they affect only text drawn
                                // after the tag.
                                for (int j = 0; j < tagOpBuffer.size; j++)
                                {
                                    lineRuns.add(tagOpBuffer.data[j]);
                                }
                                tagOpBuffer.truncate();

                                if (lNewFont != curFont)
                                {
                                    curFont = lNewFont;
                                }

                                // Resyncs the estimate to the measured x, the same as after a
                                // marker.
                                lineW = iX;
                                continue;
                            }
                        }

                        // An unrecognized '[' reaches here and is measured as a normal char.
                        break;
                }

                // line length estimation & line end check
                int charWidth = curFont.charWidth(ch);
                // A char that would pass the limit starts a new line, unless the line is still
                // empty. The lineW != 0 test lets a single over-wide char sit on a line alone
                // instead of looping.
                if (aWidth != -1 && lineW + charWidth > aWidth && lineW != 0)
                {

                    // With the ellipsis on, the line is cut right before the overflowing char, and
                    // the loop stops after this first line.
                    if (ellipsizeLine)
                    {
                        // i -= 2 makes the overflowing char the first char of the next line once
                        // the two increments are applied. The floor of -1 keeps i from going below
                        // 0 after them.
                        i -= 2;
                        if (i < -1)
                        {
                            i = -1;
                        }
                    } else if (wordEnd != -1)
                    {
                        // break by word
                        if (wordEnd == i)
                        {
                            // The overflowing char is the space itself. The line keeps the space
                            // and ends right after it.
                            --i;
                        } else
                        {
                            // Example: width 30, 10 px per char, 'ab cd'. 'c' at 3 overflows with
                            // wordEnd 2, so i becomes 1; the loop makes it 2 and closing makes it
                            // 3. The line holds 'ab ', and 'c' starts the next line.
                            i = wordEnd - 1;
                        }

                        // The check runs after the line is closed, dropping one space if the new
                        // line would start with it.
                        skipLeadingSpace = true;
                    } else
                    {
                        // With no break point on the line, it is cut between chars, and the
                        // overflowing char moves to the next line.
                        i -= 2;
                        if (i < -1)
                        {
                            i = -1;
                        }
                    }

                    do_increase_line = true; // force word/char break change

                } else
                {
                    // Only a char that fits adds to the estimate. An overflowing char is measured
                    // again on the next line.
                    lineW += charWidth;
                }
            }

            // Example: minLines 3 with one laid-out line and a base line height of 12 adds 24 to
            // the height. No extra op arrays are created, so lineCount stays 1.
            if (minLines > 0 && linesBuffer.size() < minLines)
            {
                totalHeight += (minLines - linesBuffer.size()) * baseFont.lineHeight;
            }


            if (!linesBuffer.isEmpty())
            {
                // Each closed line adds one entry to all three buffers, so unequal sizes mean the
                // lines and their metrics are out of step.
                if (linesBuffer.size() != lineHeightsBuffer.size || lineWidthsBuffer.size != lineHeightsBuffer.size)
                {
                    throw new IllegalStateException("300129124");
                }

                lineCount = linesBuffer.size();
                this.lineRuns = new int[linesBuffer.size()][];
                linesBuffer.copyInto(this.lineRuns);
                this.lineHeights = lineHeightsBuffer.toArray();
                this.lineWidths = lineWidthsBuffer.toArray();

                // aWidth here is the width after the ellipsis reserve. With a bounded width, the
                // content never reports more than layoutWidth, even when an over-wide char or
                // image is wider.
                if (aWidth > 0)
                {
                    if (totalWidth > layoutWidth)
                    {
                        totalWidth = layoutWidth;
                    }
                }

                this.contentHeight = totalHeight;
                this.contentWidth = totalWidth;

                if (!imgs.isEmpty())
                {
                    images = new ImageRegion[imgs.size()];
                    imgs.copyInto(images);
                    imgs.removeAllElements();
                }



            }

        }
    }

    /**
     * A repeated state is ignored. Otherwise both color holders switch to the new state before the
     * base class and invalidate() are called.
     */
    public final void setState(int aState)
    {
        if(aState == state) return;
        this.textColor.setState(aState);
        this.highlightColor.setState(aState);
        super.setState(aState);
        invalidate();
    }

    /**
     * The origin is translated to the content's top-left corner, plus any vertical centering, so
     * op x values are relative to the content box and y runs down from the first line. Clip and
     * translation are restored at the end, also after a failure has been logged.
     */
    public final void paint(Graphics g)
    {
        // Relayout is requested before any field written by the layout is read.
        if (layoutDirty)
        {
            relayout();
        }

        int aHeight = height;

        // The background and both colors are brought in line with the widget state only when a
        // background exists.
        if (background != null)
        {
            // check tile type
            int d_state = state;

            if (background.state != d_state)
            {
                background.setState(d_state);
            }

            if (textColor.state != d_state)
            {
                textColor.setState(d_state);
            }
            if (highlightColor.state != d_state)
            {
                highlightColor.setState(d_state);
            }

            // The background covers the whole widget, padding included, before any text is drawn.
            background.paint(g, posX, posY, width, aHeight);
        }

        String s = masked ? maskedText:text;
        int totalLinesToDraw = this.lineCount;
        // Without text or lines nothing more is drawn, and the background is already painted.
        if (s == null || totalLinesToDraw == 0)
        {
            return;
        }

        int pl = this.paddingLeft;
        int pr = this.paddingRight;
        int pt = this.paddingTop;
        int pb = this.paddingBottom;

        int aWidth = this.width;

        int iClipX = g.getClipX();
        int iClipY = g.getClipY();
        int iClipW = g.getClipWidth();
        int iClipH = g.getClipHeight();

        // Text is clipped to the padded content area. The caller's clip was saved just above and
        // is restored at the end.
        g.clipRect(posX + pl, posY + pt, aWidth - pr - pl, aHeight - pt - pb);

        // minY and maxY express the caller's clip in content coordinates, so lines fully outside
        // it can be skipped.
        int minY = iClipY - posY - pt;
        final int wConstraint = aWidth - pl - pr;

        // allow to align text in center vertically
        int topOffset = 0;
        // Bit 32 of gravity centers the text block vertically. Example: height 100 and content 60
        // with no padding gives an offset of 20.
        if ((gravity & 32) != 0)
        {
        	topOffset = (aHeight - pt - pb - contentHeight) / 2;
        	minY -= topOffset;
        }

        // After this, x 0 is the left padding edge and y 0 is the top of the first line.
        g.translate(posX + pl, posY + pt + topOffset);

        try
        {

        	int[][] runs = this.lineRuns;
        	int[] heights = this.lineHeights;
            int[] layoutWidths = lineWidths;

            // Default text color for the current state. Every line starts with it, and op 14
            // returns to it.
            int defaultDrawStateColor = textColor.getValue();

            // always has font
            AppFont ft = font == null ? Theme.instance.defaultFont:font;
            // Op 1 stores an index into this shared font table, filled when fonts are created.
            AppFont[] fonts = AppFont.fonts;

            // y offset of line
            int y = 0;
            int shadowlColor = highlightColor.getValue();
            int shadowlX = shadowX;
            int shadowlY = shadowY;
            int underlineColor = 0;
            // Uses the height of the caller's clip, so the visible range is from minY up to minY
            // plus that height.
            int maxY = minY + iClipH;

            int align = alignment;

            for (int i = 0; i < totalLinesToDraw; i++)
            {
                int h = heights[i];
                // A line is skipped when it starts at or below the clip bottom or ends above its
                // top; y still advances past it.
                if (y >= maxY || y + h < minY)
                {
                    y += h;
                    continue;
                }

                int[] ops = runs[i];
                // Each line starts in the base font and the default color, with no underline,
                // strike or background. The carried-over ops at the line's start restore any style
                // still open.
                AppFont lineFont = ft;

                // cache lineheight of font
                int fontHeight = ft.lineHeight;
                int beginX = 0;

                // Example: with a content width of 100 and a line width of 60, the line starts at
                // x 40 when right-aligned and at 20 when centered. Left alignment keeps 0.
                switch (align)
                {
                    case 3:
                        beginX = wConstraint - layoutWidths[i];
                        break;
                    case 4:
                        beginX = (wConstraint - layoutWidths[i]) / 2;
                        break;
                }

                int underline = -1;
                int strike = -1;
                int tint = defaultDrawStateColor;
                int bgColor = -1;
                final int opCount = ops.length;

                for (int j = 0; j < opCount; j++)
                {
                    switch (ops[j])
                    {
                        // Op 0 is followed by x, measured width, start index and length of the run
                        // within s.
                        case 0:
                            {
                                j++;
                                int x = ops[j];
                                j++;
                                int runWidth = ops[j];
                                j++;
                                int runStart = ops[j];
                                j++;
                                int runLength = ops[j];

                                int textY = y + (h - fontHeight) / 2;

                                // The background fill covers the run's measured width and the font
                                // height, not the full line height.
                                if (bgColor != -1)
                                {
                                    g.setColor(bgColor);
                                    g.fillRect(x + beginX, textY, runWidth, fontHeight);
                                }

                                // The highlight copy is drawn first, offset by shadowX and
                                // shadowY, so the text in the tint color covers it.
                                if (shadowlColor != -1)
                                {
                                    g.setColor(shadowlColor);
                                    lineFont.drawSubstring(g, s, runStart, runLength, x + shadowlX + beginX, textY + shadowlY);
                                }

                                g.setColor(tint);
                                lineFont.drawSubstring(g, s, runStart, runLength, x + beginX, textY);

                                // Strike lines and plain underlines use the tint, which is still
                                // the current color after drawing the run.
                                if (strike != -1)
                                {
                                    // Op 10 draws one line at half the font height. Op 11 draws
                                    // two lines, one pixel above and one pixel below that middle.
                                    if (strike == 10)
                                    {
                                        g.drawLine(x + beginX, textY + fontHeight / 2, x + beginX + runWidth, textY + fontHeight / 2);
                                    } else
                                    {
                                        int strike_offset = textY + fontHeight / 2 - 1;
                                        g.drawLine(x + beginX, strike_offset, x + beginX + runWidth, strike_offset);
                                        g.drawLine(x + beginX, strike_offset + 2, x + beginX + runWidth, strike_offset + 2);
                                    }
                                }

                                // draw underline, if required
                                if (underline != -1)
                                {
                                    int y3;
                                    int max_x2;
                                    switch (underline)
                                    {
                                        // Colored kinds set underlineColor and then draw like the
                                        // plain ones. The color lasts only for this run, because
                                        // the next run sets the tint again first.
                                        case 6:
                                            g.setColor(underlineColor);
                                            // fall through
                                        case 5:
                                            // Plain underline on the bottom pixel row of the font.
                                            g.drawLine(x + beginX, textY + fontHeight - 1, x + beginX + runWidth, textY + fontHeight - 1);
                                            break;

                                        case 8:
                                            g.setColor(underlineColor);
                                            // fall through
                                        case 7: // dashed pattern

                                            // Dashed: every 4 pixels, one 2-pixel segment on the
                                            // row above the bottom row and one on the bottom row,
                                            // forming a zigzag. Example: x 0 and width 10 give
                                            // steps at 0 and 4, since the loop stops before 10 - 2
                                            // = 8.
                                            y3 = (textY + fontHeight - 1) - 1;

                                            int y4 = y3 + 1;
                                            max_x2 = x + beginX + runWidth - 2;

                                            for (int dashX = x + beginX; dashX < max_x2; dashX += 4)
                                            {
                                                g.drawLine(dashX, y3, dashX + 2, y3);
                                                g.drawLine(dashX + 2, y4, dashX + 4, y4);
                                            }
                                            break;

                                        // Double underline: two lines two pixels apart, ending two
                                        // pixels short of the run's right edge.
                                        case 23: // double underline
                                            g.setColor(underlineColor);
                                            y3 = (textY + fontHeight - 1) - 1;

                                            max_x2 = x + beginX + runWidth - 2;

                                            g.drawLine(x + beginX, y3, max_x2, y3);
                                            g.drawLine(x + beginX, y3 + 2, max_x2, y3 + 2);
                                            break;
                                    }
                                }

                            }
                            break;

                        // Switches the font for the runs that follow, and updates fontHeight so
                        // their vertical centering uses the new font.
                        case 1:
                            j++;
                            lineFont = fonts[ops[j]];
                            fontHeight = lineFont.lineHeight;
                            break;

                        // Alignment ops change beginX only for the runs and images that follow
                        // them on this line.
                        case 2:
                            // left
                            beginX = 0;
                            break;

                        case 3:
                            // right
                            beginX = wConstraint - layoutWidths[i];

                            break;

                        case 4:
                            beginX = (wConstraint - layoutWidths[i]) / 2;
                            break;

                        case 5: // underline start
                        case 7: // dashed underline start
                            underline = ops[j];
                            break;

                        // Like ops 5 and 7, but with the color in the next slot: 6 is plain, 8 is
                        // dashed and 23 is double.
                        case 6: // colored underline start
                        case 8:
                        case 23:
                            underline = ops[j];
                            j++;
                            underlineColor = ops[j];
                            break;

                        case 9: // underline end
                            underline = -1;
                            break;

                        case 10: // strike start
                        case 11: // double strike start
                            strike = ops[j];
                            break;

                        case 12: // strike end
                            strike = -1;
                            break;

                        case 13: // new color set
                            j++;
                            tint = ops[j];
                            break;

                        case 14: // set default color
                            tint = defaultDrawStateColor;
                            break;

                        // The ellipsis is drawn with the base font at the line top, not vertically
                        // centered like runs. It uses the current tint and the same highlight
                        // copy.
                        case 15: // paint ellipses
                            {
                                j++;

                                int ellipsisX = ops[j];

                                if (shadowlColor != -1)
                                {
                                    g.setColor(shadowlColor);
                                    ft.drawString(g, "...", ellipsisX + shadowlX + beginX, y + shadowlY);

                                }
                                g.setColor(tint);
                                ft.drawString(g, "...", ellipsisX + beginX, y);
                            }
                            break;

                        case 16: // set bg color
                            j++;
                            bgColor = ops[j];
                            break;

                        case 17: // remove bg color
                            bgColor = -1;
                            break;

                        // Op 18 fills the line's full height in the color from the next slot,
                        // starting at x 0.
                        case 18:
                            j++;

                            g.setColor(ops[j]);
                            g.fillRect(0, y, wConstraint - pl - pr, h);

                            break;

                        // Op 19 draws a dotted line in a fixed color across the middle of the
                        // line, one dot every 3 pixels.
                        case 19:
                            {
                                g.setColor(0x888888);

                                // dotted line
                                int iYCenter = y + h / 2;
                                int iMaxX = wConstraint - pl - pr;

                                for (int x = 0; x <= iMaxX; x += 3)
                                {
                                    g.drawLine(x, iYCenter, x, iYCenter);
                                }
                            }
                            break;

                        // Op 20 takes a pattern kind: 1 draws alternating rows; 2 to 4 draw a band
                        // that steps through four fixed colors toward the right, each kind with
                        // its own palette; 5 draws slanted shapes at the right edge; any other
                        // kind draws a three-step band.
                        case 20:
                            {
                                j++;
                                int kind = ops[j];

                                switch (kind)
                                {
                                    // Rows alternate between two fixed colors, one pixel row each,
                                    // from y to the line's last row.
                                    case 1:
                                        {
                                            // stripped pattern
                                            boolean flip = false;
                                            int max_x = wConstraint - pr;
                                            int y3 = y + h - 1;

                                            for (int y2 = y; y2 <= y3; y2++)
                                            {
                                                g.setColor(flip ? 0xd1d1e0:0xe1e1ea);
                                                g.drawLine(pl, y2, max_x, y2);
                                                flip = !flip;
                                            }
                                        }
                                        break;

                                    case 2:
                                    case 3:
                                    case 4:
                                        {
                                            int color1 = 0xe1e1ea;
                                            int color2 = 0xd1d1e0;
                                            int color3 = 0xbebed3;
                                            int color4 = 0xadadc9;

                                            if (kind == 3)
                                            {
                                                color1 = 0xe9dfd6;
                                                color2 = 0xdad3cd;
                                                color3 = 0xb5aba8;
                                                color4 = 0x8b7c78;
                                            } else if (kind == 4)
                                            {
                                                color1 = 0xd3fe65;
                                                color2 = 0xe1ff3d;
                                                color3 = 0xc7ea00;
                                                color4 = 0xa8c600;
                                            }

                                            g.setColor(color1);

                                            // part is a tenth of the width. Example: a width of
                                            // 200 gives a part of 20, so the first color fills 140
                                            // and each of the next three colors fills 20.
                                            int x = wConstraint - pl - pr;
                                            int part = x * 10 / 100;
                                            g.fillRect(pl, y, x - part * 3, h);

                                            g.setColor(color2);
                                            g.fillRect(pl + x - part * 3, y, part, h);

                                            g.setColor(color3);
                                            g.fillRect(pl + x - part * 2, y, part, h);

                                            g.setColor(color4);
                                            g.fillRect(pl + x - part, y, part, h);
                                        }
                                        break;

                                    // Kind 5 draws two slanted stripes, each made of two
                                    // triangles, and a final triangle, each 10 pixels left of the
                                    // previous one, starting at the right edge. A rectangle from
                                    // pl then fills up to the last triangle.
                                    case 5:
                                        {
                                            g.setColor(0xf0eae1);

                                            int x2 = wConstraint - pr;

                                            g.fillTriangle(x2 - h, y, x2, y + h, x2 - 5, y + h);
                                            g.fillTriangle(x2 - h - 5, y, x2 - h, y, x2 - 5, y + h);
                                            x2 -= 10;
                                            g.fillTriangle(x2 - h, y, x2, y + h, x2 - 5, y + h);
                                            g.fillTriangle(x2 - h - 5, y, x2 - h, y, x2 - 5, y + h);
                                            x2 -= 10;
                                            g.fillTriangle(x2 - h, y, x2, y + h, x2 - h, y + h);

                                            g.fillRect(pl, y, x2 - h - pl, h);
                                        }
                                        break;

                                    // Default kind: a band like kinds 2 to 4 but with two darker
                                    // steps. Example: a width of 200 gives 160, 20 and 20.
                                    default:
                                        {
                                            g.setColor(0xe1e1ea);

                                            int x = wConstraint - pl - pr;
                                            int part = x * 10 / 100;
                                            g.fillRect(pl, y, x - part * 2, h);

                                            g.setColor(0xd1d1e0);
                                            g.fillRect(pl + x - part * 2, y, part, h);

                                            g.setColor(0xbebed3);
                                            g.fillRect(pl + x - part, y, part, h);
                                        }
                                        break;
                                }
                            }
                            break;

                        // Op 21 draws the image at its laid-out x plus the line's alignment
                        // offset, aligned to the line top. A null entry draws nothing.
                        case 21:
                            {
                                j++;
                                int imageIndex = ops[j];
                                j++;
                                int imageX = ops[j];
                                ImageRegion ir;
                                if ((ir = images[imageIndex]) != null)
                                {
                                    ir.draw(g, imageX + beginX, y);
                                }
                            }
                            break;

                        // Op 22 fills the line band with the first color, then draws lines at its
                        // top and bottom edges with the second color.
                        case 22:
                            // extended mode with background color
                            j++;
                            g.setColor(ops[j]);
                            g.fillRect(0, y, wConstraint - pl - pr, h);

                            j++;
                            g.setColor(ops[j]);
                            g.drawLine(0, y, wConstraint - pl - pr, y);
                            g.drawLine(0, y + h, wConstraint - pl - pr, y + h);
                            break;

                        // An unknown op code aborts the drawing of this frame. The exception is
                        // caught below.
                        default:
                            throw new IllegalStateException("696555304");
                    }
                }

                // Every line, drawn or skipped, advances y by its stored height.
                y += h;
            }

        } catch (Throwable e)
        {
            // Any failure while drawing is logged with a numeric id and swallowed, so the
            // translate and clip below are still undone.
            Application.logException(e, 718810667);

        }

        // restore graphics translate
        g.translate(0 - posX - pl, 0 - posY - pt - topOffset);
        // Restores the caller's clip, saved before clipping to the content area.
        g.setClip(iClipX, iClipY, iClipW, iClipH);
    }
}
