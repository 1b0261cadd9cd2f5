import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animated box cut from a sheet: frames lie side by side, and paint draws the current frame
 * inside the clip. BubbleGame keeps all its state in the public fields.
 */
public final class Sprite {
    public short x;
    public short y;
    public short prevX;
    public short prevY;
    public short width;
    public short height;
    public short clipX;
    public short clipY;
    public short clipW;
    public short clipH;
    public short frame;
    public short index;
    public short speed;
    public byte dirty;
    public byte colour;
    public short state;
    /** Most grid rows and columns the box can cover, for BubbleGame.findNeighbours. */
    public byte rows;
    public byte cols;
    private Image image;
    private int srcX;
    private int srcY;
    // Frames step by the width given to setImage: callers change width for erasing (explosions
    // keep 18 px for one frame), which must not move the frame.
    private short frameWidth;
    private byte frames;

    public Sprite(final byte frames) {
        this.frames = frames;
    }

    public void setImage(final Image image, final int srcX, final int srcY, final short w, final short h, final byte frames) {
        this.image = image;
        this.srcX = srcX;
        this.srcY = srcY;
        frameWidth = w;
        width = w;
        height = h;
        this.frames = frames;
        frame = 0;
        reset();
    }

    // Grid cells are 18 px wide and rows 16 px apart; a box can touch one more than it spans.
    public void reset() {
        cols = (byte)(width / 18 + 1);
        if (width % 18 != 0) {
            ++cols;
        }
        rows = (byte)(height / 16 + 1);
        if (height % 16 != 0) {
            ++rows;
        }
        clipWhole();
    }

    // the current frame paints whole where the box stands
    public void clipWhole() {
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
    }

    public void setPos(final short x, final short y) {
        this.x = x;
        this.y = y;
        clipWhole();
    }

    public void move(final short dx, final short dy) {
        prevX = x;
        prevY = y;
        setPos((short)(x + dx), (short)(y + dy));
    }

    public void nextFrame() {
        if (++frame >= frames) {
            frame = 0;
        }
    }

    public void prevFrame() {
        if (--frame < 0) {
            frame = (short)(frames - 1);
        }
    }

    /**
     * The next paint covers only the part of the box inside the area. With 0x1 already set the
     * clip grows to cover both, as BubbleGame.addDirty does for the aim box.
     */
    public void clipTo(final short areaX, final short areaY, final short areaW, final short areaH) {
        int left = Math.max(areaX, x);
        int top = Math.max(areaY, y);
        int right = Math.min(areaX + areaW, x + width);
        int bottom = Math.min(areaY + areaH, y + height);
        final boolean grow = (dirty & 0x1) != 0x0 && clipW > 0 && clipH > 0;
        if (right <= left || bottom <= top) {
            if (!grow) {
                clipW = 0;
            }
            return;
        }
        if (grow) {
            left = Math.min(left, clipX);
            top = Math.min(top, clipY);
            right = Math.max(right, clipX + clipW);
            bottom = Math.max(bottom, clipY + clipH);
        }
        clipX = (short)left;
        clipY = (short)top;
        clipW = (short)(right - left);
        clipH = (short)(bottom - top);
    }

    // touching edges count, as in BubbleGame's inline tests
    public boolean overlaps(final Sprite s) {
        return s.y + s.height >= y && s.y < y + height && s.x + s.width >= x && s.x < x + width;
    }

    public void paint(final Graphics graphics) {
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.drawImage(image, x - srcX - frame * frameWidth, y - srcY, 20);
    }
}
