import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageBank {

    protected Image[] images;
    protected Graphics graphics;
    private boolean keepImageData;
    private byte[] imageData;
    private int[] imageOffsets;

    protected ImageBank(short size) {
        this.images = new Image[size];
        loadOffsets();
    }

    private final void loadOffsets() {
        try {
            int offsetCount;
            DataInputStream stream = StoreUtil.openResource("/image.dat");
            
            if (stream != null) {
                offsetCount = stream.readInt() + 1;
                this.imageOffsets = new int[offsetCount];
                
                for (int i = 0; i < offsetCount; ++i) {
                    this.imageOffsets[i] = stream.readInt();
                }
                
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    public final void loadImage(int imageIndex) {
        
        if (this.imageOffsets != null && imageIndex < this.imageOffsets.length - 1 && this.imageOffsets[imageIndex + 1] - this.imageOffsets[imageIndex] > 0) {
            loadImageData();
            this.images[imageIndex] = Image.createImage(this.imageData, this.imageOffsets[imageIndex], this.imageOffsets[imageIndex + 1] - this.imageOffsets[imageIndex]);
            if (!this.keepImageData) {
                this.imageData = null;
            }
        } else {
            try {
                this.images[imageIndex] = Image.createImage("/" + imageIndex + ".png");
            } catch (Exception e) {
            }
        }
    }

    private final Image getImage(int imageIndex) {
        if (this.images[imageIndex] == null) {
            loadImage(imageIndex);
        }
        return this.images[imageIndex];
    }

    public final int getImageWidth(int imageIndex) {
        return getImage(imageIndex).getWidth();
    }

    public final int getImageHeight(int imageIndex) {
        return getImage(imageIndex).getHeight();
    }

    public final void unloadImage(int imageIndex) {
        this.images[imageIndex] = null;
    }

    public final void unloadAll() {
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }
    }

    public final void drawImage(int imageIndex, int x, int y) {
        this.graphics.drawImage(getImage(imageIndex), x, y, 0);
    }

    public final void drawImageOffset(int imageIndex, int x, int y, int width, int height, int offsetX, int offsetY) {
        setClip(x, y, width, height);
        drawImage(imageIndex, x + offsetX, y + offsetY);
    }

    public final void drawRectangle(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public final void fillRectangle(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public final void resetClip() {
        this.graphics.setClip(0, 0, 1000, 1000);
    }

    public final void setColorRgb(int r, int g, int b) {
        this.graphics.setColor(r, g, b);
    }
    
    public final void setColor(int color) {
        this.graphics.setColor(color);
    }
    
    public final void setArgbColor(int argb) {
        this.graphics.setColor(argb);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void translate(int x, int y) {
        this.graphics.translate(x, y);
    }

    // Mode 0 draws the image as is, 1 mirrors it horizontally, 2 flips it vertically
    public final void drawTransformedRegion(int imageIndex, int x, int y, int width, int height, int offsetX, int offsetY, int mode) {
        
        int imgWidth = getImageWidth(imageIndex);
        int imgHeight = getImageHeight(imageIndex);
        
        int destX = 0;
        int destY = 0;
        
        int srcX = -offsetX < 0 ? 0 : -offsetX;
        int srcY = -offsetY < 0 ? 0 : -offsetY;
        int drawWidth = srcX + width > imgWidth ? imgWidth - srcX : width;
        int drawHeight = srcY + height > imgHeight ? imgHeight - srcY : height;

        switch (mode) {
            case 0:
                destX = x + offsetX;
                destY = y + offsetY;
                break;
                
            case 1:
                if (offsetX > 0) {
                    destX = x - offsetX;
                } else if (width - offsetX > imgWidth) {
                    destX = x + width - (imgWidth + offsetX);
                    drawWidth = imgWidth + offsetX;
                } else {
                    destX = x;
                }

                if (offsetY > 0) {
                    destY = y + offsetY;
                } else if (height - offsetY > imgHeight) {
                    destY = y;
                    drawHeight = imgHeight + offsetY;
                } else {
                    destY = y;
                }
                break;
                
            case 2:
                if (offsetY > 0) {
                    destY = y - offsetY;
                } else if (height - offsetY > imgHeight) {
                    destY = y + height - (imgHeight + offsetY);
                    drawHeight = imgHeight + offsetY;
                } else {
                    destY = y;
                }

                if (offsetX > 0) {
                    destX = x + offsetX;
                } else if (width - offsetX > imgWidth) {
                    destX = x;
                    drawWidth = imgWidth + offsetX;
                } else {
                    destX = x;
                }
                break;
        }

        setClip(x, y, width, height);

        switch (mode) {
            case 0:
                drawImage(imageIndex, destX, destY);
                break;
                
            case 1:
                this.graphics.drawRegion(getImage(imageIndex), srcX, srcY, drawWidth, drawHeight, Sprite.TRANS_MIRROR, destX, destY, 0);
                break;
                
            case 2:
                this.graphics.drawRegion(getImage(imageIndex), srcX, srcY, drawWidth, drawHeight, Sprite.TRANS_MIRROR_ROT180, destX, destY, 0);
                break;
        }

        setClip(x, y, width, height);
    }

    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        this.graphics.drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
    }

    private final void loadImageData() {
        if (this.imageData == null) {
            try {
                DataInputStream stream;
                int offsetCount;
                
                stream = StoreUtil.openResource("/image.dat");
                
                offsetCount = stream.readInt() + 1;
                this.imageOffsets = new int[offsetCount];
                
                for (int i = 0; i < offsetCount; ++i) {
                    this.imageOffsets[i] = stream.readInt();
                }
                
                this.imageData = new byte[this.imageOffsets[this.imageOffsets.length - 1]];
                stream.readFully(this.imageData);
                stream.close();
            } catch (Exception e) {
            }
        }
    }
}
