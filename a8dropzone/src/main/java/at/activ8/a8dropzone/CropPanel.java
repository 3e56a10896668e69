/*
 * Shows an image at a zoom between 0.25 and 2 and lets the user choose a crop rectangle on it with
 * the mouse. cropRect is kept in original image pixels. paintComponent centres the zoomed copy,
 * dims everything outside the crop, and stores the offsets and handle squares that the mouse
 * handlers read back later, so pointer conversion depends on a prior paint. Left drags create,
 * move or resize the crop, right drags pan the enclosing scroll pane, and the wheel zooms. Every
 * crop change passes through updateCropBounds, which clamps the rectangle and reports its size to
 * the owning tab.
 */
package at.activ8.a8dropzone;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public final class CropPanel extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener
{
    /**
     * Tab that holds this panel; updateCropBounds writes the crop size into its sizeLabel.
     */
    private ImageTabPanel owner;
    protected BufferedImage image;
    /**
     * Display scale; the wheel doubles or halves it and clamps it to 0.25..2, so starting from 1
     * it is always a power of two in that range.
     */
    private float zoom;
    /**
     * Copy of image at the current zoom, rebuilt only when the zoom changes so painting never
     * rescales.
     */
    private BufferedImage scaledImage;
    /**
     * Panel position of the scaled image's top-left corner, recomputed on every paint to keep the
     * image centred; mouse handlers subtract it before dividing by zoom.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Crop area in original image pixels, starting as the whole image; SaveImageAction reads it to
     * cut the final picture.
     */
    protected Rectangle cropRect;
    /**
     * True while the crop covers the whole image; then a left press inside it starts a new
     * selection instead of moving it, and no move cursor is shown.
     */
    private boolean cropAtFullSize = true;
    private boolean dragging;
    /**
     * Side length of each handle square in panel pixels.
     */
    private int handleSize = 6;
    /**
     * Handle squares in panel coordinates, indexed clockwise from top-left (0) to left (7), the
     * same order as handleCursorTypes and the drag switch; null until the first paint.
     */
    private Rectangle[] handles = new Rectangle[8];
    private Cursor crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
    private Cursor moveCursor = new Cursor(Cursor.MOVE_CURSOR);
    private Cursor seResizeCursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
    private Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
    private int[] handleCursorTypes = new int[]
    {
        Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR,
        Cursor.E_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR,
        Cursor.SW_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR
    };
    private Point dragStartImage = new Point();
    /**
     * Drag start in screen coordinates; right-drag panning measures travel from here because
     * screen coordinates do not shift while the panel scrolls under the pointer.
     */
    private Point dragStartScreen = new Point();
    /**
     * Set when a left drag began inside a movable crop; later drag events then translate cropRect.
     */
    private boolean movingCrop;
    /**
     * Handle under the pointer as found by mouseMoved, or -1; a drag that starts while it is set
     * resizes from that handle.
     */
    private int activeHandle;
    /**
     * Previous drag position in image pixels; each drag event applies only the difference from it.
     */
    private Point lastImagePoint = new Point();
    /**
     * Scroll bar values when a right drag began.
     */
    private Point scrollOrigin = new Point();

    public CropPanel(ImageTabPanel p, BufferedImage image)
    {
        super();
        this.owner = p;
        this.image = image;
        this.zoom = 1f;
        this.updateScaledImage();
        // The crop starts as the full image; updateCropBounds is not called here, so the size
        // label stays untouched until the first mouse event.
        this.cropRect = new Rectangle(0, 0, this.image.getWidth(), this.image.getHeight());
        this.addMouseListener(this);
        this.addMouseWheelListener(this);
        this.addMouseMotionListener(this);
        // Lets a drag past the viewport edge keep producing drag events so the enclosing pane can
        // scroll.
        this.setAutoscrolls(true);
    }

    @Override
    public final void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        int panelWidth = this.getSize().width;
        int panelHeight = this.getSize().height;
        // Centres the image; e.g. a 1000-pixel-wide panel with an 800-pixel scaled image gives
        // offsetX 100.
        this.offsetX = panelWidth / 2 - this.scaledImage.getWidth() / 2;
        this.offsetY = panelHeight / 2 - this.scaledImage.getHeight() / 2;
        Graphics2D g2d = (Graphics2D) g;
        g2d.drawImage(this.scaledImage, this.offsetX, this.offsetY, null);
        // Crop edges in panel pixels relative to the image corner; at zoom 0.5 a crop x of 300
        // becomes 150.
        int cropX = (int) (this.cropRect.x * this.zoom);
        int cropY = (int) (this.cropRect.y * this.zoom);
        int cropRight = (int) ((this.cropRect.x + this.cropRect.width) * this.zoom);
        int cropBottom = (int) ((this.cropRect.y + this.cropRect.height) * this.zoom);
        g2d.setColor(new Color(0, 0, 0, 170));
        // One outline runs along the top to the crop's right side, around the crop, and back up
        // the same line before finishing the image border; under the even-odd fill rule the crop
        // area falls outside the shape, so only its surroundings are darkened.
        Polygon maskPol = new Polygon();
        maskPol.addPoint(this.offsetX, this.offsetY);
        maskPol.addPoint(this.offsetX + cropRight, this.offsetY);
        maskPol.addPoint(this.offsetX + cropRight, this.offsetY + cropY);
        maskPol.addPoint(this.offsetX + cropX, this.offsetY + cropY);
        maskPol.addPoint(this.offsetX + cropX, this.offsetY + cropBottom);
        maskPol.addPoint(this.offsetX + cropRight, this.offsetY + cropBottom);
        maskPol.addPoint(this.offsetX + cropRight, this.offsetY);
        maskPol.addPoint(this.offsetX + this.scaledImage.getWidth(), this.offsetY);
        maskPol.addPoint(this.offsetX + this.scaledImage.getWidth(), this.offsetY + this.scaledImage.getHeight());
        maskPol.addPoint(this.offsetX, this.offsetY + this.scaledImage.getHeight());
        g2d.fillPolygon(maskPol);
        int cropWidth = (int) (this.cropRect.width * this.zoom);
        int cropHeight = (int) (this.cropRect.height * this.zoom);
        g2d.setColor(new Color(255, 0, 0, 200));
        g2d.setStroke(new BasicStroke(2f));
        // The rectangle is shifted by one pixel and widened by two so the border sits just outside
        // the crop area.
        g2d.drawRect(this.offsetX + cropX - 1, this.offsetY + cropY - 1, cropWidth + 2, cropHeight + 2);
        // Handles sit outside the crop corners and at the edge midpoints; rebuilding them on each
        // paint keeps mouseMoved's hit tests in step with the current zoom and offset.
        this.handles[0] = new Rectangle(this.offsetX + cropX - this.handleSize, this.offsetY + cropY - this.handleSize,
                this.handleSize, this.handleSize);
        this.handles[1] = new Rectangle(this.offsetX + cropX + cropWidth / 2 - this.handleSize / 2,
                this.offsetY + cropY - this.handleSize,
                this.handleSize, this.handleSize);
        this.handles[2] = new Rectangle(this.offsetX + cropRight, this.offsetY + cropY - this.handleSize, this.handleSize,
                this.handleSize);
        this.handles[3] = new Rectangle(this.offsetX + cropRight,
                this.offsetY + cropY + cropHeight / 2 - this.handleSize / 2,
                this.handleSize, this.handleSize);
        this.handles[4] = new Rectangle(this.offsetX + cropRight, this.offsetY + cropBottom, this.handleSize,
                this.handleSize);
        this.handles[5] = new Rectangle(this.offsetX + cropX + cropWidth / 2 - this.handleSize / 2,
                this.offsetY + cropBottom,
                this.handleSize, this.handleSize);
        this.handles[6] = new Rectangle(this.offsetX + cropX - this.handleSize, this.offsetY + cropBottom,
                this.handleSize, this.handleSize);
        this.handles[7] = new Rectangle(this.offsetX + cropX - this.handleSize,
                this.offsetY + cropY + cropHeight / 2 - this.handleSize / 2,
                this.handleSize, this.handleSize);
        for (int i = 0; i < this.handles.length; i++)
        {
            g2d.fill(this.handles[i]);
        }
    }

    /**
     * Shrinking uses area averaging for a smoother result, while equal or larger sizes use a plain
     * scaled drawImage; the copy is RGB without alpha. The preferred size follows the scaled size
     * so the scroll pane's range tracks the zoom.
     */
    private void updateScaledImage()
    {
        int origWidth = this.image.getWidth();
        int origHeight = this.image.getHeight();
        // e.g. a 1001-pixel-wide image at zoom 0.25 gives round(250.25) = 250.
        int scaledWidth = Math.round(origWidth * this.zoom);
        int scaledHeight = Math.round(origHeight * this.zoom);
        this.scaledImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = this.scaledImage.createGraphics();
        if (scaledWidth < origWidth)
        {
            g2.drawImage(this.image.getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        }
        else
        {
            g2.drawImage(this.image, 0, 0, scaledWidth, scaledHeight, null);
        }
        g2.dispose();
        this.setPreferredSize(new Dimension(scaledWidth, scaledHeight));
    }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent e)
    {
        float oldZoom = this.zoom;

        if (e.getWheelRotation() < 0)
        {
            this.zoom *= 2;
        }
        else
        {
            this.zoom /= 2;
        }
        // A negative rotation (wheel up) doubled the zoom, a positive one halved it; from 2,
        // another step up gives 4, which is clamped back to 2, so oldZoom equals zoom and nothing
        // is rebuilt.
        this.zoom = Math.min(Math.max(this.zoom, 0.25f), 2);

        if (oldZoom != this.zoom)
        {
            this.updateScaledImage();
            // revalidate lets the scroll pane pick up the new preferred size before the repaint.
            this.revalidate();
            this.repaint();
        }
    }

    @Override
    public final void mouseClicked(MouseEvent e)
    {
        // Moves the crop's top-left corner to the clicked image pixel and keeps its size; e.g. at
        // zoom 2 with offsetX 50, a click at x 250 maps to image x 100.
        int pointX = (int) ((e.getX() - this.offsetX) / this.zoom);
        int pointY = (int) ((e.getY() - this.offsetY) / this.zoom);
        this.cropRect.setLocation(pointX, pointY);
        this.updateCropBounds();
        // Recomputed because the clamp may have shrunk a full-image crop that was moved toward the
        // right or bottom edge.
        this.cropAtFullSize = this.cropRect.width == this.image.getWidth() && this.cropRect.height == this.image.getHeight();
        this.repaint();
    }

    @Override
    public final void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public final void mouseExited(MouseEvent e)
    {
    }

    @Override
    public final void mousePressed(MouseEvent e)
    {
    }

    @Override
    public final void mouseReleased(MouseEvent e)
    {
        // Ends the gesture: the next drag event starts a new one, and activeHandle stays -1 until
        // mouseMoved finds a handle again.
        this.dragging = false;
        this.movingCrop = false;
        this.activeHandle = -1;
        this.cropAtFullSize = this.cropRect.width == this.image.getWidth() && this.cropRect.height == this.image.getHeight();
    }

    @Override
    public final void mouseMoved(MouseEvent e)
    {
        // Image pixels are needed for the crop test, while handles are compared in raw panel
        // coordinates because they are stored that way.
        int imgX = (int) ((e.getX() - this.offsetX) / this.zoom);
        int imgY = (int) ((e.getY() - this.offsetY) / this.zoom);
        boolean overHandle = false;

        // The loop does not stop at a hit, so where small-crop handles overlap the highest index
        // wins.
        for (int i = 0; i < this.handles.length; i++)
        {
            if (this.handles[i] != null && this.handles[i].contains(e.getX(), e.getY()))
            {
                this.setCursor(new Cursor(this.handleCursorTypes[i]));
                this.activeHandle = i;
                overHandle = true;
            }
        }

        if (!overHandle)
        {
            this.activeHandle = -1;
            if (this.cropRect.contains(imgX, imgY) && !this.cropAtFullSize)
            {
                // Ctrl over the crop shows the resize cursor that matches ctrl-dragging in
                // mouseDragged.
                if (e.isControlDown())
                {
                    this.setCursor(this.seResizeCursor);
                    return;
                }
                this.setCursor(this.moveCursor);
            }
            else
            {
                this.setCursor(this.crosshairCursor);
            }
        }
    }

    @Override
    public final void mouseDragged(MouseEvent e)
    {
        // The first event of a gesture (dragging false) only records start points and picks a
        // mode; later events apply the change since the previous event. dragging is set at the
        // very end, so the first event never applies a delta.
        int pointX = (int) ((e.getX() - this.offsetX) / this.zoom);
        int pointY = (int) ((e.getY() - this.offsetY) / this.zoom);
        Point screenPoint = new Point(e.getPoint());
        SwingUtilities.convertPointToScreen(screenPoint, (Component) e.getSource());
        // Buttons and ctrl are read from the extended modifiers, which report what is held during
        // the drag.
        boolean left = (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK;
        boolean right = (e.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) == MouseEvent.BUTTON3_DOWN_MASK;
        boolean ctrl = (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK;

        if (!this.dragging)
        {
            this.dragStartImage.setLocation(pointX, pointY);
            this.dragStartScreen.setLocation(e.getPoint());
            SwingUtilities.convertPointToScreen(this.dragStartScreen, (Component) e.getSource());
            this.lastImagePoint.setLocation(pointX, pointY);

            // With no handle active, a left press inside a movable crop starts moving it, any
            // other left press starts a new 5x5 crop at the pointer for later events to stretch,
            // and a right press records the scroll position for panning.
            if (this.activeHandle < 0)
            {
                if (this.cropRect.contains(pointX, pointY) && left && !this.cropAtFullSize)
                {
                    this.movingCrop = true;
                }
                else if (left)
                {
                    this.cropRect.setLocation(pointX, pointY);
                    this.cropRect.setSize(5, 5);
                }
                else if (right)
                {
                    // The panel must be the view of a JScrollPane's viewport, as ImageTabPanel
                    // sets up: the viewport is the parent and the scroll pane is its parent.
                    JScrollPane scrollPane = (JScrollPane) this.getParent().getParent();
                    int xpos = scrollPane.getHorizontalScrollBar().getValue();
                    int ypos = scrollPane.getVerticalScrollBar().getValue();
                    this.scrollOrigin.setLocation(xpos, ypos);
                }
            }
        }
        else
        {
            // Deltas are in image pixels; at zoom 0.5 a 10-pixel pointer move gives dx 20.
            int dx = pointX - this.lastImagePoint.x;
            int dy = pointY - this.lastImagePoint.y;

            if (left)
            {
                if (ctrl)
                {
                    // Ctrl resizes from the bottom-right corner in any mode, keeping the top-left
                    // fixed.
                    this.cropRect.setSize(this.cropRect.width + dx, this.cropRect.height + dy);
                }
                else if (this.movingCrop)
                {
                    // The move is applied only if the right and bottom edges stay inside the
                    // image; going past the left or top is clamped afterwards by updateCropBounds.
                    if ((this.cropRect.x + this.cropRect.width + dx <= this.image.getWidth())
                            && (this.cropRect.y + this.cropRect.height + dy <= this.image.getHeight()))
                    {
                        this.cropRect.setLocation(this.cropRect.x + dx, this.cropRect.y + dy);
                    }
                }
                else
                {
                    if (this.activeHandle >= 0)
                    {
                        // Each case moves only the edges of its handle and keeps the opposite
                        // edges fixed; e.g. dragging handle 0 right by 10 turns x 50, width 200
                        // into x 60, width 190, so the right edge stays at 250.
                        switch (this.activeHandle)
                        {
                            case 0:
                                this.cropRect.setBounds(this.cropRect.x + dx, this.cropRect.y + dy, this.cropRect.width - dx,
                                        this.cropRect.height - dy);
                                break;
                            case 1:
                                this.cropRect.setBounds(this.cropRect.x, this.cropRect.y + dy, this.cropRect.width,
                                        this.cropRect.height - dy);
                                break;
                            case 2:
                                this.cropRect.setBounds(this.cropRect.x, this.cropRect.y + dy, this.cropRect.width + dx,
                                        this.cropRect.height - dy);
                                break;
                            case 3:
                                this.cropRect.setBounds(this.cropRect.x, this.cropRect.y, this.cropRect.width + dx,
                                        this.cropRect.height);
                                break;
                            case 4:
                                this.cropRect.setBounds(this.cropRect.x, this.cropRect.y, this.cropRect.width + dx,
                                        this.cropRect.height + dy);
                                break;
                            case 5:
                                this.cropRect.setBounds(this.cropRect.x, this.cropRect.y, this.cropRect.width,
                                        this.cropRect.height + dy);
                                break;
                            case 6:
                                this.cropRect.setBounds(this.cropRect.x + dx, this.cropRect.y, this.cropRect.width - dx,
                                        this.cropRect.height + dy);
                                break;
                            case 7:
                                this.cropRect.setBounds(this.cropRect.x + dx, this.cropRect.y, this.cropRect.width - dx,
                                        this.cropRect.height);
                                break;
                        }
                    }
                    else
                    {
                        // Stretches a new crop from its fixed top-left to the pointer; dragging up
                        // or left gives a negative size, which updateCropBounds raises to 5.
                        this.cropRect.setSize(pointX - this.cropRect.x, pointY - this.cropRect.y);
                    }
                }
            }
            else if (right)
            {
                this.setCursor(this.handCursor);
                // Panning subtracts the pointer's screen travel from the starting scroll values;
                // moving 40 pixels right from a horizontal value of 300 scrolls to 260, clamped to
                // 0 and the bar's maximum.
                int dxScreen = screenPoint.x - this.dragStartScreen.x;
                int dyScreen = screenPoint.y - this.dragStartScreen.y;
                JScrollPane scrollPane = (JScrollPane) this.getParent().getParent();
                int newScrollX = this.scrollOrigin.x - dxScreen;
                int newScrollY = this.scrollOrigin.y - dyScreen;
                int finalX = Math.min(Math.max(newScrollX, 0), scrollPane.getHorizontalScrollBar().getMaximum());
                int finalY = Math.min(Math.max(newScrollY, 0), scrollPane.getVerticalScrollBar().getMaximum());
                scrollPane.getHorizontalScrollBar().setValue(finalX);
                scrollPane.getVerticalScrollBar().setValue(finalY);
            }
            this.lastImagePoint.setLocation(pointX, pointY);
        }
        // Runs on every drag event, the first included, so a fresh 5x5 crop is clamped at once and
        // the size label stays current.
        this.updateCropBounds();
        this.repaint();
        this.dragging = true;
    }

    /**
     * Clamps cropRect to the image and writes "WxH > wxh" to the tab's size label. Position is
     * forced into 0..image size, then width and height are raised to at least 5 and capped at the
     * space left; the cap comes last, so near the right or bottom edge a side can drop below 5.
     * E.g. with an 800-pixel-wide image, x -10 and width 3 become x 0 and width 5, while x 790
     * with width 50 becomes width 10.
     */
    private void updateCropBounds()
    {
        int constrainedX = Math.min(Math.max((int) this.cropRect.getX(), 0), this.image.getWidth());
        int constrainedY = Math.min(Math.max((int) this.cropRect.getY(), 0), this.image.getHeight());
        int constrainedWidth = Math.min(Math.max(this.cropRect.getSize().width, 5), this.image.getWidth() - constrainedX);
        int constrainedHeight = Math.min(Math.max(this.cropRect.getSize().height, 5), this.image.getHeight() - constrainedY);
        this.cropRect.setBounds(constrainedX, constrainedY, constrainedWidth, constrainedHeight);
        this.owner.sizeLabel.setText(this.image.getWidth() + "x" + this.image.getHeight() + " > " + this.cropRect.width + "x"
                + this.cropRect.height);
    }
}
