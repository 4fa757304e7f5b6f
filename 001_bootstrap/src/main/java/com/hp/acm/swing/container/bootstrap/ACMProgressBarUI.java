/*
 * Paints a Swing progress bar with gradient colours read from UIManager keys, in place of the base
 * class's determinate and indeterminate drawing. Both modes first lay down the light
 * ProgressBar.foreground.gradient1..3 colours, then overlay strips of the dark gradient colours
 * whose alpha falls by 0.1 per strip, so a trail fades out behind the leading edge. In
 * indeterminate mode the base class animation supplies a one-pixel box each frame, and prev keeps
 * its last position so the trail can be laid opposite the direction of travel. Text is painted
 * last when string painting is on.
 */
package com.hp.acm.swing.container.bootstrap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class ACMProgressBarUI extends BasicProgressBarUI {
    /**
     * Position along the bar axis (x when horizontal, y when vertical) of the box in the previous
     * indeterminate frame. It starts at 0, so the first frame counts as moving forward whenever
     * the box is past the origin; one value serves both orientations.
     */
    private int prev;

    /**
     * Swing's UI machinery calls this static factory; each bar gets its own instance, which
     * matters because prev holds per-bar animation state.
     */
    public static ComponentUI createUI(JComponent c) {
        return new ACMProgressBarUI();
    }

    @Override
    public void update(Graphics g, JComponent c) {
        super.update(g, c);
    }

    /**
     * Makes the bouncing box one pixel long along the axis, so the box is only a moving marker
     * whose edge anchors the painted trail; otherDimension is ignored.
     */
    @Override
    protected int getBoxLength(int availableLength, int otherDimension) {
        return 1;
    }

    /**
     * Repaints the whole bar on every animation step rather than just the box area, because the
     * fading trail drawn in paintIndeterminate reaches well beyond the box.
     */
    @Override
    protected void setAnimationIndex(int newValue) {
        super.setAnimationIndex(newValue);
        progressBar.repaint();
    }

    @Override
    protected void paintIndeterminate(Graphics g, JComponent c) {

        // Without Java2D, the base class painting is used unchanged.
        if (!(g instanceof Graphics2D)) {
            super.paintIndeterminate(g, c);
        } else {
            Insets insets = progressBar.getInsets(); // area for border
            int barRectWidth = progressBar.getWidth()
                    - (insets.right + insets.left);
            int barRectHeight = progressBar.getHeight()
                    - (insets.top + insets.bottom);

            // Paint the bouncing box.
            Graphics2D g2 = (Graphics2D) g;
            // getBox fills the given rectangle for the current animation index and can return null
            // before the animation has a box.
            boxRect = getBox(boxRect);
            if (boxRect == null) {
                return; // no box to paint yet
            }
            // movement direction of the box since the previous frame
            int dir;
            // dir is positive when the box moved right or down since the last frame; zero or
            // negative is treated as moving backward below. Example: previous x 40, current x 43
            // gives dir 3.
            if (progressBar.getOrientation() == JProgressBar.HORIZONTAL) {
                dir = boxRect.x - prev;
                prev = boxRect.x;
            } else {
                dir = boxRect.y - prev;
                prev = boxRect.y;
            }

            if (boxRect != null) {
                // These keys, and the dark ones below, must be present in the UI defaults;
                // getColor yields null otherwise, and GradientPaint does not accept null colours.
                Color c1 = UIManager.getColor("ProgressBar.foreground.gradient1");
                Color c2 = UIManager.getColor("ProgressBar.foreground.gradient2");
                Color c3 = UIManager.getColor("ProgressBar.foreground.gradient3");
                float alpha = 1.0f;

                // Width in pixels of each trail strip, and the step between strips.
                int delta = 3;
                if (progressBar.getOrientation() == JProgressBar.HORIZONTAL) {
                    // Top half gets gradient1 to gradient2; a second fill from half height blends
                    // gradient2 to gradient3. With height 20 the second fill starts at top + 9 and
                    // is 15 tall, overlapping the first by one pixel.
                    g2.setPaint(new GradientPaint(0, 2, c1, 0, barRectHeight / 3, c2));
                    g2.fillRect(insets.left, insets.top, barRectWidth, barRectHeight / 2);
                    g2.setPaint(new GradientPaint(0, 2 * (barRectHeight / 4), c2, 0,
                            barRectHeight + 1, c3));
                    g2.fillRect(insets.left, 2 * (barRectHeight / 4) + insets.top - 1, barRectWidth,
                            3 * (barRectHeight / 4));

                    // When moving forward the start shifts past the box width, so the strips run
                    // back from the leading edge; e.g. x 43, width 1, dir 3 gives pos 44, then 41,
                    // 38 and so on. Moving backward, strips run forward from x.
                    int pos = boxRect.x;
                    if (dir > 0) {
                        pos += boxRect.width;
                    }
                    int max = insets.left + progressBar.getWidth();
                    // Each pass paints one strip with alpha (int)(alpha * 255), so 255 then 229,
                    // and lowers alpha by 0.1, fading out after about ten strips; it also stops
                    // once pos leaves the open range between 0 and max.
                    while (pos > 0 && pos < max && alpha > 0) {
                        c1 = createAlphaColor(UIManager.getColor("ProgressBar.foreground.dark.gradient1"), (int) (alpha * 255));
                        c2 = createAlphaColor(UIManager.getColor("ProgressBar.foreground.dark.gradient2"), (int) (alpha * 255));
                        c3 = createAlphaColor(UIManager.getColor("ProgressBar.foreground.dark.gradient3"), (int) (alpha * 255));
                        g2.setPaint(new GradientPaint(insets.left, insets.top, c1, insets.left, barRectHeight / 3, c2));
                        // Upper third of the box height uses dark gradient1 to gradient2; the
                        // lower two thirds use dark gradient2 to gradient3.
                        g2.fillRect(pos, boxRect.y, delta,
                                boxRect.height / 3);
                        g2.setPaint(new GradientPaint(insets.left, (barRectHeight / 2), c2,
                                insets.left, barRectHeight + 1, c3));
                        g2.fillRect(pos, boxRect.y + boxRect.height / 3, delta,
                                2 * boxRect.height / 3);
                        if (dir > 0) {
                            pos -= delta;
                        } else {
                            pos += delta;
                        }
                        alpha -= 0.1;
                    }
                } else {
                    // Mirrors the horizontal fill across x: the left half gets gradient1 to
                    // gradient2, then a fill from half width, three quarters of the width wide,
                    // gradient2 to gradient3.
                    g2.setPaint(new GradientPaint(insets.left, insets.top, c1, barRectWidth / 2, insets.top, c2));
                    g2.fillRect(insets.left, insets.top, barRectWidth / 2, barRectHeight);

                    g2.setPaint(new GradientPaint(insets.left + 2 * (barRectWidth / 4), insets.top, c2,
                            barRectWidth + 1, insets.top, c3));
                    g2.fillRect(insets.left + 2 * (barRectWidth / 4), insets.top, 3 * (barRectWidth / 4), barRectHeight);

                    // Same trail logic as the horizontal branch, stepping along y; max is
                    // insets.top plus the full bar height.
                    int pos = boxRect.y;
                    if (dir > 0) {
                        pos += boxRect.height;
                    }
                    int max = insets.top + progressBar.getHeight();
                    while (pos > 0 && pos < max && alpha > 0) {
                        c1 = createAlphaColor(UIManager.getColor("ProgressBar.foreground.dark.gradient1"), (int) (alpha * 255));
                        c2 = createAlphaColor(UIManager.getColor("ProgressBar.foreground.dark.gradient2"), (int) (alpha * 255));
                        c3 = createAlphaColor(UIManager.getColor("ProgressBar.foreground.dark.gradient3"), (int) (alpha * 255));
                        g2.setPaint(new GradientPaint(insets.left, insets.top, c1, barRectWidth / 3, insets.top, c2));
                        // Left third of the box width gets dark gradient1 to gradient2, the
                        // remaining two thirds dark gradient2 to gradient3, each strip delta
                        // pixels tall.
                        g2.fillRect(boxRect.x, pos, boxRect.width / 3, delta);
                        g2.setPaint(new GradientPaint(barRectWidth / 2, insets.top, c2, barRectWidth + 1, insets.top, c3));
                        g2.fillRect(boxRect.x + boxRect.width / 3, pos, 2 * boxRect.width / 3, delta);

                        if (dir > 0) {
                            pos -= delta;
                        } else {
                            pos += delta;
                        }
                        alpha -= 0.1;
                    }
                }
            }
            // Deal with possible text painting
            if (progressBar.isStringPainted()) {
                // The box position and length are passed as the fill range, so the overload below
                // recolours text only where the one-pixel box sits.
                if (progressBar.getOrientation() == SwingConstants.HORIZONTAL) {
                    paintString(g2, insets.left, insets.top, barRectWidth, barRectHeight,
                            boxRect.x, boxRect.width, insets);
                } else {
                    paintString(g2, insets.left, insets.top, barRectWidth, barRectHeight,
                            boxRect.y, boxRect.height, insets);
                }
            }
        }

    }

    /**
     * Draws the text once in the selection background colour across the bar, then again in the
     * selection foreground colour clipped to the range from fillStart spanning amountFull pixels,
     * so text over that range changes colour. The caller's clip is put back at the end; without
     * that, later painting would stay confined to the fill range. Nothing is drawn without
     * Graphics2D.
     */
    protected void paintString(Graphics g, int x, int y, int width, int height, int fillStart,
                               int amountFull, Insets b) {
        if (!(g instanceof Graphics2D)) {
            return;
        }

        Graphics2D g2 = (Graphics2D) g;
        String progressString = progressBar.getString();
        g2.setFont(progressBar.getFont());
        Point renderLocation = getStringPlacement(g2, progressString,
                x, y, width, height);
        Rectangle oldClip = g2.getClipBounds();

        if (progressBar.getOrientation() == SwingConstants.HORIZONTAL) {
            g2.setColor(getSelectionBackground());
            BasicGraphicsUtils.drawString(g2, progressString, 0, renderLocation.x, renderLocation.y);
            g2.setColor(getSelectionForeground());
            // clipRect intersects with the existing clip, so the second pass stays inside both the
            // fill range and the area the caller allowed.
            g2.clipRect(fillStart, y, amountFull, height);
            BasicGraphicsUtils.drawString(g2, progressString, 0, renderLocation.x, renderLocation.y);
        } else { // VERTICAL
            g2.setColor(getSelectionBackground());
            // Vertical text uses the font turned a quarter turn clockwise, and the placement is
            // recomputed because the rotated font measures differently.
            AffineTransform rotate =
                    AffineTransform.getRotateInstance(Math.PI / 2);
            g2.setFont(progressBar.getFont().deriveFont(rotate));
            renderLocation = getStringPlacement(g2, progressString,
                    x, y, width, height);
            BasicGraphicsUtils.drawString(g2, progressString, 0, renderLocation.x, renderLocation.y);
            g2.setColor(getSelectionForeground());
            g2.clipRect(x, fillStart, width, amountFull);
            BasicGraphicsUtils.drawString(g2, progressString, 0,
                    renderLocation.x, renderLocation.y);
        }
        g2.setClip(oldClip);
    }

    /**
     * Draws the fill as thick stroked lines rather than rectangles, letting the stroke's dash
     * pattern form cells, then overlays a dark trail fading back from the fill's end. Unlike
     * paintIndeterminate, it paints nothing when the Graphics is not a Graphics2D.
     */
    @Override
    protected void paintDeterminate(Graphics g, JComponent c) {
        if (!(g instanceof Graphics2D)) {
            return;
        }

        Insets b = progressBar.getInsets(); // area for border
        int barRectWidth = progressBar.getWidth() - (b.right + b.left);
        int barRectHeight = progressBar.getHeight() - (b.top + b.bottom);

        int cellLength = getCellLength();
        int cellSpacing = getCellSpacing();

        // amount of progress to draw
        int amountFull = getAmountFull(b, barRectWidth, barRectHeight);
        // draw the cells
        Graphics2D g2 = (Graphics2D) g;
        Color c1 = UIManager.getColor("ProgressBar.foreground.gradient1");
        Color c2 = UIManager.getColor("ProgressBar.foreground.gradient2");
        Color c3 = UIManager.getColor("ProgressBar.foreground.gradient3");

        if (progressBar.getOrientation() == SwingConstants.HORIZONTAL) {
            // A solid stroke as tall as the bar when there is no spacing; otherwise a half-height
            // stroke dashed as cellLength on, cellSpacing off, so each dash is one cell. With
            // amountFull 0 the dashed form is used even without spacing.
            if (cellSpacing == 0 && amountFull > 0) {
                g2.setStroke(new BasicStroke(barRectHeight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            } else {
                g2.setStroke(new BasicStroke(barRectHeight / 2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[]{cellLength, cellSpacing}, 0f));
            }
            if (c.getComponentOrientation().isLeftToRight()) {
                g2.setPaint(new GradientPaint(0, 2, c1, 0, barRectHeight / 3, c2));
                // Three lines at a quarter, half and three quarters of the height run from the
                // left inset to amountFull; their strokes overlap into one band, the first in
                // gradient1 to gradient2, the others gradient2 to gradient3.
                g2.drawLine(b.left, (barRectHeight / 4) + b.top, amountFull + b.left, (barRectHeight / 4) + b.top);
                g2.setPaint(new GradientPaint(0, barRectHeight / 2, c2, 0,
                        barRectHeight + 1, c3));
                g2.drawLine(b.left, 2 * (barRectHeight / 4) + b.top, amountFull + b.left, 2 * (barRectHeight / 4) + b.top);
                g2.drawLine(b.left, 3 * (barRectHeight / 4) + b.top, amountFull + b.left, 3 * (barRectHeight / 4) + b.top);

                int x = amountFull + b.left;
                final int size = cellLength + cellSpacing;
                // Steps back from the fill's right end by the remainder over one cell period, plus
                // one. Example: cellLength 10, cellSpacing 2, amountFull 50, left inset 1 gives
                // size 12, x 51, 50 % 12 = 2, pos 48. The period must be nonzero, since the
                // remainder divides by it.
                int pos = x - amountFull % size - 1;
                float alpha = 1.0f;
                // Each pass draws one period of the three lines leftward from pos in the dark
                // colours at falling alpha, then moves a period left; it ends at pos 0 or less, or
                // once alpha is no longer positive.
                while (pos > 0 && alpha > 0) {
                    c1 = createAlphaColor(UIManager.getColor("ProgressBar.foreground.dark.gradient1"), (int) (alpha * 255));
                    c2 = createAlphaColor(UIManager.getColor("ProgressBar.foreground.dark.gradient2"), (int) (alpha * 255));
                    c3 = createAlphaColor(UIManager.getColor("ProgressBar.foreground.dark.gradient3"), (int) (alpha * 255));
                    g2.setPaint(new GradientPaint(0, 2, c1, 0, barRectHeight / 3, c2));
                    g2.drawLine(pos, (barRectHeight / 4) + b.top, pos - size, (barRectHeight / 4) + b.top);
                    g2.setPaint(new GradientPaint(0, barRectHeight / 2, c2, 0,
                            barRectHeight + 1, c3));
                    g2.drawLine(pos, 2 * (barRectHeight / 4) + b.top,
                            pos - size, 2 * (barRectHeight / 4) + b.top);
                    g2.drawLine(pos, 3 * (barRectHeight / 4) + b.top,
                            pos - size, 3 * (barRectHeight / 4) + b.top);
                    pos -= size;
                    alpha -= 0.1;
                }
            } else {
                // Right-to-left bars get a single mid-height line from the right edge leftward by
                // amountFull, gradient1 to gradient2, and no dark trail.
                g2.setPaint(new GradientPaint(barRectWidth + b.left, (barRectHeight - 1) * 0.4f, c1, barRectWidth + b.left, barRectHeight - 2, c2));
                g2.drawLine(barRectWidth + b.left, barRectHeight / 2 + b.top, barRectWidth + b.left - amountFull, barRectHeight / 2 + b.top);
            }
        } else { // VERTICAL
            g2.setPaint(new GradientPaint(b.left + (barRectWidth - 1) * 0.4f, b.top + barRectHeight, c1, b.left + barRectWidth, b.top + barRectHeight, c2));
            // Vertical strokes are half the bar width in both cases; only the dash pattern
            // differs.
            if (cellSpacing == 0 && amountFull > 0) {
                g2.setStroke(new BasicStroke(barRectWidth / 2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            } else {
                g2.setStroke(new BasicStroke(barRectWidth / 2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[]{cellLength, cellSpacing}, 0f));
            }
            g2.setPaint(new GradientPaint(b.left, b.top, c1, barRectWidth / 3, b.top, c2));
            // Lines rise from the bottom inset edge by amountFull, at a quarter, half and three
            // quarters of the width.
            g2.drawLine(barRectWidth / 4 + b.left, b.top + barRectHeight, barRectWidth / 4 + b.left, b.top + barRectHeight - amountFull);
            g2.setPaint(new GradientPaint(barRectWidth / 2, b.top, c2, barRectWidth + 1, b.top, c3));
            g2.drawLine(2 * (barRectWidth / 4) + b.left, b.top + barRectHeight, 2 * (barRectWidth / 4) + b.left, b.top + barRectHeight - amountFull);
            g2.drawLine(3 * (barRectWidth / 4) + b.left, b.top + barRectHeight, 3 * (barRectWidth / 4) + b.left, b.top + barRectHeight - amountFull);

            int y = b.top + barRectHeight - amountFull;
            final int size = cellLength + cellSpacing;
            // Mirrors the horizontal start: the fill's top plus the remainder over one period plus
            // one. Example: bottom edge 101, amountFull 50, size 12 gives y 51 and pos 54.
            int pos = y + amountFull % size + 1;
            float alpha = 1.0f;
            // Walks down a period at a time, ending once pos reaches barRectHeight, which excludes
            // the top inset, or alpha is used up.
            while (pos < barRectHeight && alpha > 0) {
                c1 = createAlphaColor(UIManager.getColor("ProgressBar.foreground.dark.gradient1"), (int) (alpha * 255));
                c2 = createAlphaColor(UIManager.getColor("ProgressBar.foreground.dark.gradient2"), (int) (alpha * 255));
                c3 = createAlphaColor(UIManager.getColor("ProgressBar.foreground.dark.gradient3"), (int) (alpha * 255));
                g2.setPaint(new GradientPaint(b.left, b.top, c1, barRectWidth / 3, b.top, c2));
                g2.drawLine(barRectWidth / 4 + b.left, pos, barRectWidth / 4 + b.left, pos + size);
                g2.setPaint(new GradientPaint(barRectWidth / 2, b.top, c2, barRectWidth + 1, b.top, c3));
                g2.drawLine(2 * (barRectWidth / 4) + b.left, pos, 2 * (barRectWidth / 4) + b.left, pos + size);
                g2.drawLine(3 * (barRectWidth / 4) + b.left, pos, 3 * (barRectWidth / 4) + b.left, pos + size);
                pos += size;
                alpha -= 0.1;
            }

        }

        // Deal with possible text painting
        if (progressBar.isStringPainted()) {
            // With five int arguments this resolves to the inherited
            // BasicProgressBarUI.paintString, not the fillStart overload above.
            paintString(g, b.left, b.top, barRectWidth, barRectHeight,
                    amountFull, b);
        }
    }

    /**
     * Keeps the RGB of c with the given alpha, which must lie in 0..255 or Color throws
     * IllegalArgumentException; callers pass (int)(alpha * 255) with alpha above zero, which stays
     * in range. A missing UIManager colour arrives as null and makes getRed throw
     * NullPointerException.
     */
    private Color createAlphaColor(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }
}
