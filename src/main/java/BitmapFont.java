/*
 * Loads a bitmap font from a resource stream into two glyph tables and draws text into an
 * ImageBank one lit run at a time. One table is searched for chars up to 255 and gives each glyph
 * its own width; the other is searched for higher chars, and all its glyphs share one width. Each
 * draw walks the chars through drawChar, which finds the glyph by binary search and passes each
 * bitmap row to drawRowBits, which turns runs of set bits into drawLine calls. The advances from
 * charWidth and textWidth drive pen movement, alignment and wrapText's row breaks, so the spacing
 * setters change all of them. The direction field decides how glyph rows map to screen lines and
 * in which order chars are laid out.
 */
import java.io.DataInputStream;

public final class BitmapFont {

    /**
     * Kept in the order read from the resource, which must be ascending for binarySearch; this
     * array and narrowWidths and narrowGlyphs share one index.
     */
    private char[] narrowChars;
    private byte[] narrowWidths;
    /**
     * Each glyph holds width*narrowHeight bits, packed most significant bit first, row after row
     * with no byte padding between rows.
     */
    private byte[][] narrowGlyphs;
    private byte narrowHeight;

    private char[] wideChars;
    private byte[][] wideGlyphs;
    private int wideCount;
    /**
     * Also the advance of every char not found in the narrow table; when the resource has no wide
     * glyphs it equals height.
     */
    private byte wideWidth;

    public byte height;

    /**
     * 0 lays chars left to right, 1 top to bottom, 2 from the last char rightward, and 3 from the
     * last char downward.
     */
    private byte direction;
    /**
     * A negative value leaves the buffer's current color in place when drawing.
     */
    private int color = -1;

    private byte narrowSpacing;
    private byte defaultSpacing = 1;

    /**
     * Only 0 makes draw pull its pen back by the text extent for the direction; the default 1
     * draws from the given point.
     */
    private byte alignMode = 1;

    private boolean prepared = false;

    private BitmapFont() {
    }

    public BitmapFont(String path) {
        this.loadFont(path);
    }

    public BitmapFont(String path, int color) {
        this(path);
        this.color = color;
    }

    private final void loadFont(String name) {
        try {
            // Layout: an int wide count; if that is nonzero, a width byte, a height byte, and per
            // glyph a UTF string whose first char is the key followed by its bitmap; then an int
            // narrow count and that many chars; if that count is nonzero, a height byte and per
            // glyph a width byte and its bitmap.
            DataInputStream stream = StoreUtil.openResource(name);
            this.wideCount = stream.readInt();
            if (this.wideCount != 0) {
                this.wideWidth = stream.readByte();
                this.height = stream.readByte();
                // Bytes per wide glyph are the ceiling of wideWidth*height/8 bits; for example
                // 12*12=144 bits gives 18 bytes and 10*10=100 bits gives 13.
                int glyphByteCount = (this.wideWidth * this.height / 8 + (this.wideWidth * this.height % 8 == 0 ? 0 : 1));
                this.wideChars = new char[this.wideCount];
                this.wideGlyphs = new byte[this.wideCount][glyphByteCount];

                for(int i = 0; i < this.wideCount; ++i) {
                    this.wideChars[i] = stream.readUTF().charAt(0);
                    stream.readFully(this.wideGlyphs[i]);
                }
            }

            int count = stream.readInt();
            this.narrowChars = new char[count];

            for(int i = 0; i < count; ++i) {
                this.narrowChars[i] = stream.readChar();
            }

            if (count != 0) {
                this.narrowHeight = stream.readByte();
                this.narrowGlyphs = new byte[count][];
                this.narrowWidths = new byte[count];

                for(int i = 0; i < count; ++i) {
                    this.narrowWidths[i] = stream.readByte();
                    // Uses the same bit ceiling as the wide glyphs but with each glyph's own
                    // width; for example, width 5 and height 8 gives 40 bits, or 5 bytes.
                    this.narrowGlyphs[i] = new byte[(this.narrowWidths[i] * this.narrowHeight / 8 + (this.narrowWidths[i] * this.narrowHeight % 8 == 0 ? 0 : 1))];
                    stream.readFully(this.narrowGlyphs[i]);
                }

                // With no wide glyphs, both the line height and the fallback advance come from the
                // narrow set.
                if (this.wideCount == 0) {
                    this.height = this.narrowHeight;
                    this.wideWidth = this.height;
                }
            }

            stream.close();
        } catch (Exception e) {
        }

    }

    /**
     * Searches pool[lo..hi] recursively by halving and returns the index of ch, or -1 once the
     * range is empty; an empty pool (hi = -1) returns -1 at once.
     */
    private final int binarySearch(char ch, char[] pool, int lo, int hi) {
        if (lo <= hi) {
            int m = (lo + hi) / 2;
            if (ch == pool[m]) {
                return m;
            } else {
                return ch < pool[m] ? this.binarySearch(ch, pool, lo, m - 1) : this.binarySearch(ch, pool, m + 1, hi);
            }
        } else {
            return -1;
        }
    }

    public final void draw(ImageBank buffer, int x, int y, String text) {
        this.draw(buffer, x, y, text.toCharArray(), 0, text.length());
    }

    public final void draw(ImageBank buffer, int x, int y, char[] values, int start, int count) {
        int penX = x;
        int penY = y;
        if(this.color >= 0){
          buffer.setColor(this.color);
        }
        if(!this.prepared){
          buffer.resetClip();
        }
        // Case 3 is listed after default but still matches by value; only other directions such as
        // 0 reach default.
        if(this.alignMode == 0) {
            switch(this.direction) {
                case 1:
                    penX = penX - this.height;
                    break;
                case 2:
                    penX = penX - this.textWidth(values, start, count);
                    penY = penY - this.height;
                    break;
                default:
                    break;

                case 3:
                    penY = penY - this.textWidth(values, start, count);
            }
        }

        if(this.direction != 2 && this.direction != 3) {
            for(int i = start; i < start + count; ++i) {
                this.drawChar(buffer, penX, penY, values[i]);
                if (this.direction == 1) {
                    penY += this.charWidth(values[i]);
                } else {
                    penX += this.charWidth(values[i]);
                }
            }

        } else {
            // Direction 2 with "AB" draws B at x and then A at x plus B's advance.
            for(int i = start + count - 1; i >= start; --i) {
                this.drawChar(buffer, penX, penY, values[i]);
                if(this.direction == 3) {
                    penY += this.charWidth(values[i]);
                } else {
                    penX += this.charWidth(values[i]);
                }
            }

        }
    }

    public final void drawAligned(ImageBank buffer, int x, int y, String text, byte align) {
        this.drawAligned(buffer, x, y, text.toCharArray(), 0, text.length(), align);
    }

    /**
     * Align 1 centers the text and align 2 ends it at the point. The shift is taken along y for
     * directions 1 and 3 and along x otherwise; for example, a width of 40 with align 1 moves x
     * back by 20.
     */
    public final void drawAligned(ImageBank buffer, int x, int y, char[] values, int start, int count, byte align) {
        switch(align) {
            case 0:
            default:
                break;
            case 1:
                if(this.direction == 1 || this.direction == 3) {
                    y -= this.textWidth(values, start, count) / 2;
                    break;
                }
                x -= this.textWidth(values, start, count) / 2;
                break;
            case 2:
                if(this.direction == 1 || this.direction == 3) {
                    y -= this.textWidth(values, start, count);
                    break;
                }
                x -= this.textWidth(values, start, count);
                break;
        }
        this.draw(buffer, x, y, values, start, count);
    }

    /**
     * A char up to 255 that is found in the narrow table advances by its own width plus
     * narrowSpacing; the index check keeps the lookup inside narrowWidths.
     */
    public final int charWidth(char ch) {
        int index;
        // Characters outside the narrow table advance by wideWidth plus defaultSpacing.
        return ch <= 255 && (index = this.binarySearch(ch, this.narrowChars, 0, this.narrowChars.length - 1)) >= 0 && index < this.narrowWidths.length ? this.narrowWidths[index] + this.narrowSpacing : this.wideWidth + defaultSpacing;
    }

    public final int textWidth(char[] text) {
        return this.textWidth(text, 0, text.length);
    }

    public final int textWidth(char[] text, int start, int length) {
        // For example, "ab" with widths 5 and 6 and narrowSpacing 1 gives 6 + 7 - 1 = 12, while a
        // single char keeps its spacing.
        int value = 0;

        for(int i = start; i < length + start; ++i) {
            value += this.charWidth(text[i]);
            // Trailing spacing is removed after the last character.
            if(length > 1 && i == start + length - 1) {
                value -= text[i] <= 255 ? this.narrowSpacing : this.defaultSpacing;
            }
        }

        return value;
    }

    public final int textWidth(String text) {
        return this.textWidth(text.toCharArray());
    }

    /**
     * The text array is changed in place, because each newline becomes a space. A row breaks after
     * the last space past the row start, or before the overflowing char when the row has no such
     * space; a single char wider than the limit stands on a row of its own.
     */
    public final String[] wrapText(char[] text, int maxWidth) {
        // Holds exclusive row ends in rising order. Each break moves i forward by at least one
        // char, so text.length slots always suffice, and empty text gives zero rows.
        int[] splitIndices = new int[text.length];
        int splitCount = 0;

        int i = 0;
        while(i < text.length) {
            int width = 0;
            // A value of 0 also means no space yet, so a space at the row's start index never
            // becomes a break.
            int lastSpace = 0;

            int k;
            for(k = i; k < text.length; ++k) {
                if(text[k] == '\n') {
                    text[k] = ' ';
                    splitIndices[splitCount++] = k + 1;
                    i = k + 1;
                    break;
                }

                width += this.charWidth(text[k]);
                if(width > maxWidth) {
                    if(lastSpace > i) {
                        // The space stays at the end of its row. For example, with 6 per char and
                        // maxWidth 20, "ab cd" reaches 24 at c, giving the rows "ab " and "cd".
                        splitIndices[splitCount++] = lastSpace + 1;
                        i = lastSpace + 1;
                    } else {
                        // When k equals i, the first char overflows by itself, so it is taken
                        // alone to keep i moving.
                        i = k > i ? k : k + 1;
                        splitIndices[splitCount++] = i;
                    }
                    break;
                }

                if(text[k] == ' ') {
                    lastSpace = k;
                }
            }

            // Reaching the end with no overflow means the rest fits on the last row.
            if(k == text.length) {
                break;
            }
        }

        // The closing row is skipped when the last break already ended at text.length, for example
        // after a trailing newline.
        if(i != text.length) {
            splitIndices[splitCount++] = text.length;
        }

        String[] rows = new String[splitCount];

        int start = 0;
        for(i = 0; i < splitCount; ++i) {
            int end = splitIndices[i];
            rows[i] = new String(text, start, end - start);
            start = end;
        }

        return rows;
    }

    public final void adjustSpacing(int spacing) {
        // For example, adjustSpacing(1) sets both spacings to -1, so every advance is one pixel
        // shorter than the glyph width.
        this.setDefaultSpacing(-spacing);
        this.setNarrowSpacing(-spacing);
    }

    public final void setDefaultSpacing(int spacing) {
        // Values outside -128..127 wrap on the byte cast.
        this.defaultSpacing = (byte)spacing;
    }

    public final void setNarrowSpacing(int spacing) {
        this.narrowSpacing = (byte)spacing;
    }

    /**
     * Reads length bits starting at bit offset, most significant bit first, and draws each run of
     * set bits as one line. For example, bits 0110 at x give one line from x+1 to x+2.
     */
    private final void drawRowBits(ImageBank buffer, int x, int y, byte[] bits, int offset, int length) {
        int runLength = 0;

        for(int i = 0; i < length; ++i) {
            if((bits[(offset + i) / 8] & 1 << 7 - (offset + i) % 8) != 0) {
                ++runLength;
                // When the last bit is set, i is bumped to length so that the run's end, i-1, is
                // the last bit and the run is drawn before the loop ends.
                if(i >= length - 1) {
                    ++i;
                } else {
                    continue;
                }
            }

            if(runLength > 0) {
                switch(this.direction) {
                    case 0:
                        buffer.drawLine(x + i - runLength, y, x + i - 1, y);
                        break;

                    case 1:
                        buffer.drawLine(x, y + i - runLength, x, y + i - 1);
                        break;

                    case 2:
                        buffer.drawLine(x + i - runLength, y, x + i - 1, y);
                        break;

                    case 3:
                        // Direction 3 draws upward, so the run spans from y-i+runLength to y-i+1.
                        buffer.drawLine(x, y - i + runLength, x, y - i + 1);
                }

                runLength = 0;
            }
        }

    }

    private final void drawChar(ImageBank buffer, int x, int y, char ch) {
        byte glyphWidth;
        byte[] glyph;
        int glyphHeight;
        // An unknown char draws nothing, yet charWidth still advances the pen by wideWidth plus
        // defaultSpacing.
        if(ch <= 255) {
            int index = this.binarySearch(ch, this.narrowChars, 0, this.narrowChars.length - 1);
            if(index < 0 || index > this.narrowGlyphs.length - 1) {
                return;
            }

            glyphWidth = this.narrowWidths[index];
            glyph = this.narrowGlyphs[index];
            glyphHeight = this.narrowHeight;
        } else {
            int index;
            if(this.wideCount <= 0 || (index = this.binarySearch(ch, this.wideChars, 0, this.wideChars.length - 1)) < 0 || index > this.wideCount - 1) {
                return;
            }

            glyphWidth = this.wideWidth;
            glyph = this.wideGlyphs[index];
            glyphHeight = this.height;
        }

        // Row i is drawn at y+i for direction 0. For 1 it becomes column x+height-1-i with bits
        // running down. For 2 it lands on line y+height-1-i, still read left to right. For 3 it
        // becomes column x+i with bits running up from y+glyphWidth-1.
        for(int i = 0; i < glyphHeight; ++i) {
            switch(this.direction) {
                case 0:
                    this.drawRowBits(buffer, x, y + i, glyph, i * glyphWidth, glyphWidth);
                    break;

                case 1:
                    this.drawRowBits(buffer, x - i + this.height - 1, y, glyph, i * glyphWidth, glyphWidth);
                    break;

                case 2:
                    this.drawRowBits(buffer, x, y - i + this.height - 1, glyph, i * glyphWidth, glyphWidth);
                    break;

                case 3:
                    this.drawRowBits(buffer, x + i, y + glyphWidth - 1, glyph, i * glyphWidth, glyphWidth);
            }
        }

    }
}
