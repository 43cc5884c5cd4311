/*
 * Draws a white panel that links rows of a left list to rows of a right list. Each left index gets
 * a dot near the left edge and each right index a dot near the right edge, placed at that row's
 * vertical centre from its offset and row height. When more than one dot is drawn in total,
 * horizontal bars join each dot to the middle and a vertical bar spans from the highest dot to the
 * lowest. Each setter repaints only when its value really changes.
 */
package org.dordanex.ui.table;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Arrays;

import javax.swing.JPanel;

public class RowMatcherPanel extends JPanel {
	
	public static final Color BLUE_COLOR = Color.decode("#1E88E5");
	public static final Color GREEN_COLOR = Color.decode("#00C853");
	
	private int[] leftIndexes = new int[0];
	private int[] rightIndexes = new int[0];
	
	private int offsetLeft = 0;
	private int rowHeightLeft = 20;
	private int offsetRight = 0;
	private int rowHeightRight = 20;
	
	private Color color = BLUE_COLOR;
	
	public RowMatcherPanel(int rowHeightLeft, int rowHeightRight) {
		this.rowHeightLeft = rowHeightLeft;
		this.rowHeightRight = rowHeightRight;
	}
	
	public void setColor(Color color) {
		if (!this.color.equals(color)) {
			this.color = color;
			repaint();
		}
	}
	
	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		g.setColor(color);
		int ovalRadius = 5;
		int minY = Integer.MAX_VALUE;
		int maxY = 0;
		// Bars are drawn only for two or more dots in total; a single dot stands alone.
		boolean multi = leftIndexes.length + rightIndexes.length > 1;
		for (int i = 0; i < leftIndexes.length; i++) {
			int x = ovalRadius+2;
			// Row centre, for example offset 0, height 20, index 3 gives y = 0 + 60 + 10 = 70.
			int y = offsetLeft + rowHeightLeft * leftIndexes[i] + rowHeightLeft/2;
			g.fillOval(x-ovalRadius, y-ovalRadius, ovalRadius*2, ovalRadius*2);
			if (multi) {
				g.fillRect(x, y-2, getWidth()/2-x, 4);
			}
			if (y < minY) {
				minY = y;
			}
			if (y > maxY) {
				maxY = y;
			}
		}
		for (int i = 0; i < rightIndexes.length; i++) {
			int x = getWidth()-ovalRadius-2;
			int y = offsetRight + rowHeightRight * rightIndexes[i] + rowHeightRight/2;
			g.fillOval(x-ovalRadius, y-ovalRadius, ovalRadius*2, ovalRadius*2);
			if (multi) {
				g.fillRect(getWidth()/2, y-2, x-getWidth()/2, 4);
			}
			if (y < minY) {
				minY = y;
			}
			if (y > maxY) {
				maxY = y;
			}
		}
		
		if (multi) {
			// A 4-pixel-wide bar on the centre line, reaching 2 pixels past the highest and lowest
			// dots.
			g.fillRect(getWidth()/2-2, minY-2, 4, maxY-minY+4);
		}
	}

	public void setLeftIndex(int[] leftIndex) {
		// Arrays.equals compares contents, so passing an equal array triggers no repaint; the
		// array is stored as given.
		if (!Arrays.equals(leftIndex, this.leftIndexes)) {
			this.leftIndexes = leftIndex;
			repaint();
		}
	}

	public void setRightIndex(int[] rightIndex) {
		if (!Arrays.equals(rightIndex, this.rightIndexes)) {
			this.rightIndexes = rightIndex;
			repaint();
		}
	}

	public void setLeftOffset(int leftOffset) {
		if (leftOffset != this.offsetLeft) {
			this.offsetLeft = leftOffset;
			repaint();
		}
	}

	public void setRightOffset(int rightOffset) {
		if (rightOffset != this.offsetRight) {
			this.offsetRight = rightOffset;
			repaint();
		}
	}
	
}
