package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.dordanex.json.JSONObject;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;
import org.dalvivia.lightui.spreadsheet.SheetRow;

/**
 * Poignee de recopie (auto-remplissage) d'une selection contigue de la feuille ouverte. En
 * glissant la poignee dans le coin bas-droit de la selection, les cellules ajoutees recoivent les
 * valeurs extrapolees : suites de nombres arithmetiques, dates avec un pas constant, references de
 * formules decalees, ou textes dont l'entier final est incremente ("F1"&nbsp;→&nbsp;"F2").
 * <p>
 * Le remplissage se fait vers le bas, le haut, la droite ou la gauche de la selection.
 * </p>
 */
public class AutoFillHandler {

    /**
     * The handle is a 6-pixel square centred on the bottom-right corner of the last selected cell.
     */
    private static final int HANDLE_SIZE = 6;
    /**
     * Widens the hit area by 2 pixels on each side, so clicks within a 10-pixel square grab the
     * handle.
     */
    private static final int HANDLE_HIT_MARGIN = 2;
    /**
     * Default step for a single date source cell: one day in milliseconds, 24 × 3600 × 1000.
     */
    private static final long DAY_MILLIS = 86400000L;

    private static final int NONE = 0;
    private static final int DOWN = 1;
    private static final int UP = 2;
    private static final int RIGHT = 3;
    private static final int LEFT = 4;

    // refs de cellules dans une formule : $ facultatif, 1 a 3 lettres, $ facultatif, puis les
    // chiffres (chaque partie est capturee pour la re-emettre independamment). Les fonctions (SUM)
    // ne matchent pas (pas de chiffre final), les noms suivis de "(" sont exclus plus bas.
    private static final Pattern CELL_REF = Pattern.compile("(\\$?)([A-Za-z]{1,3})(\\$?)([0-9]{1,7})");
    // entier terminal d'un texte : groupe 1 = prefixe, groupe 2 = entier (avec eventuels zeros de
    // tete).
    private static final Pattern TRAILING_INTEGER = Pattern.compile("^(.*?)([0-9]+)$", Pattern.DOTALL);

    private final JTable table;
    private final Sheet sheet;
    private final LightSpreadsheetTab tab;

    // selection de reference, memorisee au debut du glisser.
    private int selMinRow, selMaxRow, selMinCol, selMaxCol;
    private boolean dragging;
    private int direction = NONE;
    private int extension;

    private boolean handleCursor;
    private boolean consumeNextClick;

    public AutoFillHandler(JTable table, Sheet sheet, LightSpreadsheetTab tab) {
        this.table = table;
        this.sheet = sheet;
        this.tab = tab;
    }

    /**
     * Traite un evenement souris recu par la table. Doit etre appele en amont du traitement normal
     * du JTable.
     * 
     * @param e l'evenement.
     * @return {@code true} si l'evenement a ete consomme (ne pas le propager au JTable).
     */
    public boolean handleMouseEvent(MouseEvent e) {
        switch (e.getID()) {
        case MouseEvent.MOUSE_CLICKED:
            // After a handle drag, the click that follows the release is swallowed so the table
            // does not reselect a cell.
            if (this.consumeNextClick) {
                this.consumeNextClick = false;
                return true;
            }
            return false;
        case MouseEvent.MOUSE_PRESSED:
            return handlePressed(e);
        case MouseEvent.MOUSE_RELEASED:
            return handleReleased();
        case MouseEvent.MOUSE_MOVED:
            updateCursor(e.getPoint());
            return false;
        case MouseEvent.MOUSE_DRAGGED:
            return handleDragged(e);
        default:
            return false;
        }
    }

    private boolean handlePressed(MouseEvent e) {
        // Right clicks and clicks during cell editing are never treated as a fill gesture.
        if (!SwingUtilities.isLeftMouseButton(e) || this.table.isEditing())
            return false;
        if (!isOnHandle(e.getPoint()))
            return false;

        final int[] rows = this.table.getSelectedRows();
        final int[] cols = this.table.getSelectedColumns();
        // The selected index arrays are ascending, so the first and last entries are the selection
        // bounds.
        this.selMinRow = rows[0];
        this.selMaxRow = rows[rows.length - 1];
        this.selMinCol = cols[0];
        this.selMaxCol = cols[cols.length - 1];
        this.dragging = true;
        this.direction = NONE;
        this.extension = 0;
        // Arms the suppression of the following MOUSE_CLICKED; it is cleared only when that click
        // arrives.
        this.consumeNextClick = true;
        this.table.requestFocusInWindow();
        return true;
    }

    private boolean handleDragged(MouseEvent e) {
        if (!this.dragging)
            return false;
        final Point p = e.getPoint();
        int row = this.table.rowAtPoint(p);
        if (row < 0)
            row = p.y < 0 ? 0 : this.table.getRowCount() - 1;
        int col = this.table.columnAtPoint(p);
        if (col < 0)
            col = p.x < 0 ? 0 : this.table.getColumnCount() - 1;

        // cellules ajoutees dans chaque direction
        final int beyondDown = row > this.selMaxRow ? row - this.selMaxRow : 0;
        final int beyondUp = row < this.selMinRow ? this.selMinRow - row : 0;
        final int beyondRight = col > this.selMaxCol ? col - this.selMaxCol : 0;
        final int beyondLeft = col < this.selMinCol ? this.selMinCol - col : 0;

        // Only one axis wins. With 3 rows below and 5 columns right, the fill goes RIGHT by 5; on
        // a tie, vertical is chosen.
        final int vertical = Math.max(beyondDown, beyondUp);
        final int horizontal = Math.max(beyondRight, beyondLeft);
        if (vertical == 0 && horizontal == 0) {
            this.direction = NONE;
            this.extension = 0;
        } else if (vertical >= horizontal) {
            // On a tie between down and up, down is chosen; the same applies to right over left.
            this.direction = beyondDown >= beyondUp ? DOWN : UP;
            this.extension = vertical;
        } else {
            this.direction = beyondRight >= beyondLeft ? RIGHT : LEFT;
            this.extension = horizontal;
        }

        this.table.scrollRectToVisible(this.table.getCellRect(row, col, true));
        this.table.repaint();
        return true;
    }

    private boolean handleReleased() {
        if (!this.dragging)
            return false;
        this.dragging = false;
        // Drag state is reset in finally, so a failure inside applyFill still clears the preview
        // outline.
        try {
            if (this.direction != NONE && this.extension > 0)
                applyFill();
        } finally {
            this.direction = NONE;
            this.extension = 0;
            this.table.repaint();
        }
        return true;
    }

    private void updateCursor(Point p) {
        // While a cell is being edited the handle is hidden, so the crosshair cursor is never
        // shown.
        final boolean over = !this.table.isEditing() && isOnHandle(p);
        if (over != this.handleCursor) {
            this.handleCursor = over;
            this.table.setCursor(over ? Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR) : Cursor.getDefaultCursor());
        }
    }

    private boolean isOnHandle(Point p) {
        final Rectangle handle = getHandleBounds();
        if (handle == null)
            return false;
        // getHandleBounds returns a new Rectangle on each call, so growing it here does not affect
        // the painted handle.
        handle.grow(HANDLE_HIT_MARGIN, HANDLE_HIT_MARGIN);
        return handle.contains(p);
    }

    /** Rectangle de la poignee, en coordonnees de la table, ou null s'il n'y a pas de selection. */
    private Rectangle getHandleBounds() {
        final int[] rows = this.table.getSelectedRows();
        final int[] cols = this.table.getSelectedColumns();
        if (rows.length == 0 || cols.length == 0)
            return null;
        final Rectangle r = this.table.getCellRect(rows[rows.length - 1], cols[cols.length - 1], false);
        final int half = HANDLE_SIZE / 2;
        // Example: for a cell ending at x=100, half is 3, so the handle spans x 96 to 101.
        return new Rectangle(r.x + r.width - half - 1, r.y + r.height - half - 1, HANDLE_SIZE, HANDLE_SIZE);
    }

    /** Dessine le contour pointille de la zone de remplissage et la poignee. */
    public void paint(Graphics g) {
        // Nothing is painted while editing, which matches the handle being inert in that state.
        if (this.table.isEditing())
            return;

        if (this.dragging && this.direction != NONE && this.extension > 0) {
            int minRow = this.selMinRow, maxRow = this.selMaxRow, minCol = this.selMinCol, maxCol = this.selMaxCol;
            switch (this.direction) {
            case DOWN:
                maxRow += this.extension;
                break;
            case UP:
                minRow -= this.extension;
                break;
            case RIGHT:
                maxCol += this.extension;
                break;
            case LEFT:
                minCol -= this.extension;
                break;
            }
            // The union of the corner cells' rectangles is the full outline of the source plus the
            // extended area.
            final Rectangle union = this.table.getCellRect(minRow, minCol, true).union(this.table.getCellRect(maxRow, maxCol, true));
            final Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(LightSpreadsheetTab.SELECTION_BORDER_COLOR);
            g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 3f }, 0f));
            g2.drawRect(union.x, union.y, union.width - 1, union.height - 1);
            g2.dispose();
        }

        final Rectangle handle = getHandleBounds();
        if (handle == null)
            return;
        g.setColor(Color.WHITE);
        // The white rectangle is one pixel larger on each side and gives the handle a contrasting
        // rim.
        g.fillRect(handle.x - 1, handle.y - 1, handle.width + 2, handle.height + 2);
        g.setColor(LightSpreadsheetTab.SELECTION_BORDER_COLOR);
        g.fillRect(handle.x, handle.y, handle.width, handle.height);
    }

    // --- application du remplissage ---------------------------------------------------------

    private void applyFill() {
        final FillCellsEdit edit = new FillCellsEdit(this.sheet, this.tab);

        if (this.direction == DOWN || this.direction == UP) {
            final boolean down = this.direction == DOWN;
            // For UP, the source rows are listed from the bottom up, so index 0 is the cell
            // nearest the fill and the series continues outward.
            final int n = this.selMaxRow - this.selMinRow + 1;
            final int[] srcRows = new int[n];
            for (int i = 0; i < n; i++)
                srcRows[i] = down ? this.selMinRow + i : this.selMaxRow - i;
            final int[] tgtRows = new int[this.extension];
            for (int k = 0; k < this.extension; k++)
                tgtRows[k] = down ? this.selMaxRow + 1 + k : this.selMinRow - 1 - k;
            for (int c = this.selMinCol; c <= this.selMaxCol; c++) {
                fillLane(srcRows, constantArray(c, n), tgtRows, constantArray(c, this.extension), edit);
            }
        } else { // DROITE ou GAUCHE
            final boolean right = this.direction == RIGHT;
            final int n = this.selMaxCol - this.selMinCol + 1;
            final int[] srcCols = new int[n];
            for (int i = 0; i < n; i++)
                srcCols[i] = right ? this.selMinCol + i : this.selMaxCol - i;
            final int[] tgtCols = new int[this.extension];
            for (int k = 0; k < this.extension; k++)
                tgtCols[k] = right ? this.selMaxCol + 1 + k : this.selMinCol - 1 - k;
            for (int r = this.selMinRow; r <= this.selMaxRow; r++) {
                fillLane(constantArray(r, n), srcCols, constantArray(r, this.extension), tgtCols, edit);
            }
        }

        // etendre la selection source sur la zone remplie
        final int newMinRow = this.direction == UP ? this.selMinRow - this.extension : this.selMinRow;
        final int newMaxRow = this.direction == DOWN ? this.selMaxRow + this.extension : this.selMaxRow;
        final int newMinCol = this.direction == LEFT ? this.selMinCol - this.extension : this.selMinCol;
        final int newMaxCol = this.direction == RIGHT ? this.selMaxCol + this.extension : this.selMaxCol;
        // The selection is widened even when no cell changed, so it always covers the filled area.
        this.table.setRowSelectionInterval(newMinRow, newMaxRow);
        this.table.setColumnSelectionInterval(newMinCol, newMaxCol);

        // Nothing is pushed to undo or refreshed when every target already matched its result.
        if (edit.isEmpty())
            return;
        this.tab.addUndoableEdit(edit);
        this.tab.refresh();
        this.tab.fireSheetChanged();
    }

    private static int[] constantArray(int value, int length) {
        final int[] a = new int[length];
        Arrays.fill(a, value);
        return a;
    }

    /**
     * Remplit une "ligne" de cellules. Les cellules source sont indexees sur la progression du
     * remplissage ; le type de remplissage est determine par les cellules source : toutes des
     * nombres → suite arithmetique, toutes des dates → pas constant, sinon logique par cellule.
     */
    private void fillLane(int[] srcRows, int[] srcCols, int[] tgtRows, int[] tgtCols, FillCellsEdit edit) {
        final int n = srcRows.length;
        final SheetCell[] sources = new SheetCell[n];
        for (int i = 0; i < n; i++)
            sources[i] = getCellAt(srcRows[i], srcCols[i]);

        boolean allNumeric = true, allDate = true;
        for (int i = 0; i < n; i++) {
            final SheetCell src = sources[i];
            // A missing, formula or valueless source disables both series modes for the whole
            // lane, so each cell is copied on its own.
            if (src == null || hasFormula(src) || src.getValue() == null) {
                allNumeric = allDate = false;
                break;
            }
            if (src.getValueType() != SheetCell.ValueType.NUMERIC)
                allNumeric = false;
            if (src.getValueType() != SheetCell.ValueType.DATE)
                allDate = false;
        }

        BigDecimal numericBase = null, numericStep = null;
        // A single numeric cell has no step, so it is copied as is rather than incremented.
        if (allNumeric && n >= 2) {
            final BigDecimal first = (BigDecimal) sources[0].getValue();
            final BigDecimal last = (BigDecimal) sources[n - 1].getValue();
            numericBase = last;
            // Example: 2, 4, 7 gives step (7-2)/2 = 2.5, so the targets are 9.5, 12, 14.5. The
            // step is rounded half-up to 10 decimals.
            numericStep = last.subtract(first).divide(BigDecimal.valueOf(n - 1L), 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        Instant dateBase = null;
        long dateStepMillis = 0;
        if (allDate) {
            dateBase = (Instant) sources[n - 1].getValue();
            if (n >= 2) {
                final Instant first = (Instant) sources[0].getValue();
                // The step is integer division of the span in milliseconds, so any sub-millisecond
                // remainder of the average is dropped.
                dateStepMillis = (dateBase.toEpochMilli() - first.toEpochMilli()) / (n - 1L);
            } else {
                dateStepMillis = DAY_MILLIS;
            }
        }

        final int targetCount = tgtRows.length;
        for (int k = 0; k < targetCount; k++) {
            final int tr = tgtRows[k];
            final int tc = tgtCols[k];
            // Sources repeat cyclically over the targets, so style and formulas follow a pattern
            // of length n.
            final SheetCell src = sources[k % n];
            final SheetRow row = getOrCreateRow(tr);
            final SheetCell existing = row.getCell(tc);
            // An empty source over an empty target creates nothing, so no cell is made needlessly.
            if (existing == null && src == null)
                continue;
            // Locked target cells are skipped and keep their content.
            if (existing != null && existing.isLocked())
                continue;

            // The snapshot is taken before any change and serves as the undo state; null means the
            // cell did not exist.
            final JSONObject before = existing != null ? existing.toJSON(Sheet.OperationMode.DESIGNER) : null;
            final SheetCell target = existing != null ? existing : row.createCell(tc);

            if (src == null) {
                target.setBlank();
            } else {
                // copie du style, c.a.d. tout le JSON de la cellule source, adapte a la position.
                final JSONObject json = src.toJSON(Sheet.OperationMode.DESIGNER);
                // The copied JSON carries the source coordinates, so they are overwritten before
                // fromJSON.
                json.put("row", tr);
                json.put("col", tc);
                target.fromJSON(json);

                if (hasFormula(src)) {
                    // The shift is measured from this target's own source cell, not from the
                    // selection edge.
                    target.setFormula(shiftReferences(src.getFormula(), tr - srcRows[k % n], tc - srcCols[k % n]));
                } else if (numericStep != null) {
                    target.setValue(numericBase.add(numericStep.multiply(BigDecimal.valueOf(k + 1L))));
                } else if (dateBase != null) {
                    target.setValue(dateBase.plusMillis(dateStepMillis * (k + 1L)));
                } else if (src.getValueType() == SheetCell.ValueType.STRING && src.getValue() != null) {
                    // k / n + 1 counts completed cycles: with sources "F1","G1" the targets are
                    // "F2","G2","F3","G3".
                    final String incremented = incrementTrailingInteger((String) src.getValue(), k / n + 1L);
                    if (incremented != null)
                        target.setValue(incremented);
                }
            }

            final JSONObject after = target.toJSON(Sheet.OperationMode.DESIGNER);
            // Cells whose serialized JSON is unchanged are left out of the edit, so an empty edit
            // means a no-op.
            if (before == null || !before.toString().equals(after.toString()))
                edit.addFilledCell(tr, tc, before, after);
        }
    }

    private static boolean hasFormula(SheetCell cell) {
        return cell.getFormula() != null && !cell.getFormula().isEmpty();
    }

    private SheetCell getCellAt(int rowIndex, int colIndex) {
        final SheetRow row = this.sheet.getRow(rowIndex);
        return row == null ? null : row.getCell(colIndex);
    }

    private SheetRow getOrCreateRow(int rowIndex) {
        SheetRow row = this.sheet.getRow(rowIndex);
        if (row == null)
            row = this.sheet.createRow(rowIndex);
        return row;
    }

    // --- incrementation de texte ------------------------------------------------------------

    /**
     * Incremente l'entier terminal d'un texte, en preservant la largeur des zeros de tete :
     * "F1" + 1 = "F2", "F09" + 1 = "F10", "F099" + 1 = "F100". Une valeur devenue negative n'est
     * pas rembourree.
     * 
     * @param text le texte source.
     * @param increment le pas (peut etre negatif).
     * @return le texte incremente, ou {@code null} s'il ne se termine pas par un entier.
     */
    static String incrementTrailingInteger(String text, long increment) {
        final Matcher m = TRAILING_INTEGER.matcher(text);
        if (!m.matches())
            return null;
        final String digits = m.group(2);
        final BigInteger value = new BigInteger(digits).add(BigInteger.valueOf(increment));
        String result = value.toString();
        // Example: "F099" + 1 gives "100", padded to 3 digits as "F100"; "F01" - 3 gives "F-2",
        // unpadded.
        if (value.signum() >= 0) {
            // seules les valeurs positives sont rembourrees avec les zeros de tete.
            final StringBuilder padded = new StringBuilder(result);
            while (padded.length() < digits.length())
                padded.insert(0, '0');
            result = padded.toString();
        }
        return m.group(1) + result;
    }

    // --- decalage des references de formules ------------------------------------------------

    /**
     * Decale les references de cellules d'une formule : une reference non absolue est decalee, une
     * reference absolue (avec "$") ne change pas. Les references decalees hors de la feuille
     * donnent "#REF!". Les noms fonctions/proprietes (suivis de "(") ne sont pas touches.
     * 
     * @param formula la formule source.
     * @param dRow decalage en lignes.
     * @param dCol decalage en colonnes.
     * @return la formule decalee.
     */
    static String shiftReferences(String formula, int dRow, int dCol) {
        // A zero offset returns the very same string without scanning.
        if (formula == null || (dRow == 0 && dCol == 0))
            return formula;
        final int len = formula.length();
        final StringBuilder out = new StringBuilder(len + 8);
        final Matcher m = CELL_REF.matcher(formula);
        boolean inString = false;
        int i = 0;
        while (i < len) {
            char ch = formula.charAt(i);
            if (ch == '"') {
                // Double quotes toggle a string state, so refs inside literals such as "A1" are
                // never shifted.
                inString = !inString;
                out.append(ch);
                i++;
                continue;
            }
            if (!inString && (ch == '$' || Character.isLetter(ch))) {
                // une ref commence sur une frontiere de mot, pas a l'interieur d'un identifiant
                // (ex. "CELLEG5") ni dans un identifiant a point (ex. "$A$7.getValue()"),
                // et n'est pas suivie de "(" (c'est alors une fonction ou une methode).
                final boolean boundary = i == 0 || !isIdentifierChar(formula.charAt(i - 1));
                if (boundary) {
                    m.region(i, len);
                    if (m.lookingAt()) {
                        final int end = m.end();
                        final char next = end < len ? formula.charAt(end) : '\0';
                        // A match followed by "(" or an identifier char is a function name or part
                        // of a longer identifier, so it is copied untouched.
                        if (next != '(' && !isIdentifierChar(next)) {
                            out.append(shiftReference(m, dRow, dCol));
                            i = end;
                            continue;
                        }
                    }
                }
            }
            out.append(ch);
            i++;
        }
        return out.toString();
    }

    private static boolean isIdentifierChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
    }

    private static String shiftReference(Matcher m, int dRow, int dCol) {
        final boolean absCol = !m.group(1).isEmpty();
        final boolean absRow = !m.group(3).isEmpty();
        int col = columnIndex(m.group(2));
        int row = Integer.parseInt(m.group(4));
        if (!absCol)
            col += dCol;
        if (!absRow)
            row += dRow;
        // Row numbers are 1-based and columns 0-based here, so row 0 or a negative column falls
        // off the sheet.
        if (col < 0 || row < 1)
            return "#REF!";
        final StringBuilder ref = new StringBuilder();
        if (absCol)
            ref.append('$');
        ref.append(columnLabel(col));
        if (absRow)
            ref.append('$');
        ref.append(row);
        return ref.toString();
    }

    /** Index de colonne base 0 d'un label ("A" = 0, "Z" = 25, "AA" = 26). */
    private static int columnIndex(String letters) {
        int index = 0;
        for (int i = 0, len = letters.length(); i < len; i++) {
            // Bijective base 26: "AA" gives 1×26 + 1 = 27, minus 1 = 26.
            index = index * 26 + (Character.toUpperCase(letters.charAt(i)) - 'A' + 1);
        }
        return index - 1;
    }

    /** Label de colonne base 0 ("A", "Z", "AA", "AZ", "BA", ...). */
    private static String columnLabel(int column) {
        final StringBuilder label = new StringBuilder();
        int col = column;
        while (col >= 0) {
            label.insert(0, (char) ('A' + col % 26));
            // The minus 1 accounts for the lack of a zero digit: 26 gives "A" then 0, so the label
            // is "AA".
            col = col / 26 - 1;
        }
        return label.toString();
    }
}
