import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * An image cut into equal frames laid out in a grid; each row of the grid can be an animation.
 */
public final class SpriteSheet {

    public final Image image;
    public final int frameWidth;
    public final int frameHeight;
    /**
     * Frames in one row of the grid, which is also the length of an animation row.
     */
    public final int columns;

    public SpriteSheet(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        columns = image.getWidth() / frameWidth;
    }

    /**
     * Draws frame n, counted row by row, centred on x, y.
     */
    public void drawFrame(Graphics g, int n, int x, int y) {
        drawAnimFrame(g, n / columns, n % columns, x, y);
    }

    public void drawAnimFrame(Graphics g, int row, int frame, int x, int y) {
        draw(g, row, frame, x, y, 0, true);
    }

    /**
     * Draws one cell with a MIDP transform, centred on x, y or with its top left corner there.
     */
    public void draw(Graphics g, int row, int frame, int x, int y, int transform, boolean centred) {
        g.drawRegion(image, frame * frameWidth, row * frameHeight, frameWidth, frameHeight, transform,
                x, y, centred ? Graphics.HCENTER | Graphics.VCENTER : Graphics.TOP | Graphics.LEFT);
    }
}
