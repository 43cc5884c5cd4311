/*
 * Renders the name cell of the attachment table. One shared label is reused for every cell. Each
 * call converts the view row to a model row, looks up that attachment, picks a folder or file
 * icon, and sets a background for selection, hover (using the view's rollover row) or white. The
 * inner label first paints as a normal label, then draws decorations from the right edge leftward:
 * a favorite icon, a metadata icon and one filled box per tag. Painting reads the attachment that
 * the last renderer call stored on the label, so the label must not be painted before a call has
 * set one.
 */
package org.dalvivia.erp.core.edm;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.dordanex.utils.StringUtils;

public class FileTableCellRenderer implements TableCellRenderer {
    /**
     * Both icons are loaded once per renderer from resources beside this class, and are then
     * shared by every cell it paints.
     */
    private final ImageIcon imageIconDir = new ImageIcon(this.getClass().getResource("folder-small.png"));
    private final ImageIcon imageIconFile = new ImageIcon(this.getClass().getResource("file-small.png"));
    /**
     * A single label serves every cell: the table paints the returned component at once, so each
     * call overwrites the state left by the previous cell.
     */
    private final IconLabel label = new IconLabel();
    private final AttachmentListView view;

    public FileTableCellRenderer(AttachmentListView view) {
        this.view = view;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        label.setOpaque(true);
        // The value must be non-null, since toString is called on it directly.
        label.setText(value.toString());

        // Once the table is sorted or filtered, view and model rows differ; without this
        // conversion the icon and decorations would come from another row's attachment.
        final int modelRow = table.convertRowIndexToModel(row);
        // The cast requires the table's model to be an AttachmentTableModel.
        AttachmentTableModel tableModel = (AttachmentTableModel) table.getModel();
        Attachment attachment = tableModel.getAttachment(modelRow);

        if (attachment.isFolder()) {
            label.setIcon(this.imageIconDir);
        } else {
            label.setIcon(this.imageIconFile);
        }
        // Kept on the label so its paint method can draw the favorite, metadata and tag
        // decorations for this row.
        label.setAttachment(attachment);
        label.setForeground(Color.BLACK);
        if (isSelected) {
            label.setBackground(AttachmentListView.SELECTION_COLOR);
        } else if (view.getRollOverRowIndex() == row) {
            label.setBackground(AttachmentListView.HOVER_COLOR);
        } else {
            label.setBackground(Color.WHITE);
        }

        return label;
    }

    /**
     * Label that adds right-aligned decorations on top of its normal text and icon, using the
     * attachment set just before it is painted.
     */
    class IconLabel extends JLabel {

        private final Image imageFavorite = new ImageIcon(this.getClass().getResource("fav-list.png")).getImage();
        private final Image imageMetas = new ImageIcon(this.getClass().getResource("metas-small.png")).getImage();
        private Attachment attachment;

        public void setAttachment(Attachment attachment) {
            this.attachment = attachment;
        }

        /**
         * Purple at alpha 200 out of 255, so the tag boxes are slightly translucent over the label
         * background.
         */
        public Color tagBackground = new Color(69, 39, 160, 200);
        /**
         * Caches measured tag widths, keyed only by the displayed text, so the font metrics are
         * not queried again for a tag already seen; entries are never removed.
         */
        private final Map<String, Integer> cache = new HashMap<String, Integer>();

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            // right is an x cursor that starts 2 px in from the edge and moves left as each
            // decoration is drawn.
            int right = getWidth() - 2;

            if (attachment.isFavorite()) {
                // favorite icon
                int imgWidth = imageFavorite.getWidth(null);
                // Drawn at y 2 with its right side on the cursor; the cursor then moves left by
                // the image width.
                g.drawImage(imageFavorite, right - imgWidth, 2, null);
                right -= imgWidth;
            }

            if (!attachment.getAllMetadatas().isEmpty()) {
                // metadata icon
                int imgWidth = imageMetas.getWidth(null) + 3;
                // The 3 px added to the width leave a gap between this icon and whatever was drawn
                // to its right.
                g.drawImage(imageMetas, right - imgWidth, 4, null);
                right -= imgWidth;
            }

            // tags
            List<String> tags = attachment.getTags();
            if (!tags.isEmpty()) {
                Graphics2D g2d = (Graphics2D) g;
                // Asks for LCD subpixel antialiasing for the white tag text.
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                FontMetrics metrics = g.getFontMetrics();

                for (String tag : tags) {
                    if (tag.equals(TagUtils.TAG_REQUIRE_VALIDATION)) {
                        // The validation tag is shown under a French label instead of its raw key.
                        tag = "à valider";
                    }
                    tag = StringUtils.firstUp(tag);
                    Integer cached = cache.get(tag);
                    if (cached == null) {
                        Rectangle2D stringBounds = metrics.getStringBounds(tag, g);
                        cached = (int) stringBounds.getWidth();
                        cache.put(tag, cached);
                    }
                    int tWidth = cached;
                    // Moving left by the width plus 10 leaves 6 px of padding inside the box and 4
                    // px between boxes: from right 100 with a 40 px tag, right becomes 50, the box
                    // spans x 50 to 95 and the text starts at 53.
                    right -= tWidth;
                    right -= 10;
                    // tag background
                    g.setColor(tagBackground);
                    g.fillRect(right, 1, tWidth + 6, getHeight() - 3);
                    // tag text
                    g.setColor(Color.WHITE);
                    // Centers the baseline vertically: with height 20, font height 14 and ascent
                    // 11, y = 1 + (16 - 14) / 2 + 11 = 13.
                    int y = 1 + ((getHeight() - 4) - metrics.getHeight()) / 2 + metrics.getAscent();
                    g.drawString(tag, right + 3, y);
                }
            }
        }

    }
}
