package org.dalvivia.lightui.swing.spreadsheet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import org.dordanex.json.JSONObject;
import org.dordanex.spreadsheet.formula.EvaluationError;
import org.dordanex.spreadsheet.usermodel.Cell;
import org.dalvivia.lightui.spreadsheet.CellBorder;
import org.dalvivia.lightui.spreadsheet.CellValueList;
import org.dalvivia.lightui.spreadsheet.ConditionalFormatting;
import org.dalvivia.lightui.spreadsheet.ConditionalFormattingRule;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;
import org.dalvivia.lightui.spreadsheet.SheetRow;
import org.dalvivia.lightui.swing.icon.DefaultIcon;

/**
 * Panneau principal contenant le JTable pour un onglet de feuille.
 */
public class LightSpreadsheetTab extends JPanel {
    private static final Logger LOGGER = Logger.getLogger(LightSpreadsheetTab.class.getName());

    public static final Color SELECTION_BORDER_COLOR = Color.decode("#3D94B6");
    private final Sheet sheet;
    private final JTable table;
    private final SheetTableModel tableModel;
    private JTable rowHeaderTable; // Table des n° de ligne

    // Presse-papier interne pour conserver formules, formats et tailles des cellules.
    private final List<ClipboardEntry> clipboardCells = new ArrayList<>();
    // Texte copie dans le presse-papier systeme ; sert a detecter si l'OS a ecrase la copie.
    private String clipboardLastText;

    // Composants de la barre de formule
    private JLabel cellAddressLabel;
    private JTextField formulaTextField;

    // Selecteurs pour le formatage des cellules
    private ColorAndSizeSelector colorAndSizeSelector;
    private AlignmentSelector alignmentSelector;
    private BorderSelector borderSelector;
    private ConditionalFormatSelector conditionalFormatSelector;
    private JToggleButton lockToggle;

    protected boolean showLockedCells;

    /**
     * dRow and dCol are offsets from the top-left of the copied selection, and cell is an
     * independent snapshot.
     */
    private static final class ClipboardEntry {
        int dRow;
        int dCol;
        SheetCell cell;
    }

    // Système d'écoute des modifications
    private List<SheetListener> sheetListeners = new ArrayList<>();
    // Gestionnaire d'annulation/refaire par feuille
    private final SpreadsheetUndoManager undoManager = new SpreadsheetUndoManager();

    // Dialogue Rechercher/Remplacer (créé paresseusement)
    private FindReplaceDialog findReplaceDialog;
    // Erreurs des cellules de la feuille courante, indexees par ligne/colonne "logique".
    private final Map<Long, String> cellErrors = new HashMap<>();

    public LightSpreadsheetTab(Sheet sheet) {
        this.sheet = sheet;
        this.tableModel = new SheetTableModel(sheet, this);
        this.table = new OverflowJTable(tableModel, sheet);
        // Désactiver les highlights de survol sur les en-têtes
        table.getTableHeader().putClientProperty("FlatLaf.style", "hoverBackground: null; pressedBackground: null");
        initializeTable();
        setupLayout();
        setupSelectionListener();
        setupContextMenu();
        setupFindShortcuts();
    }

    /**
     * Ajoute un écouteur d'événements spreadsheet.
     * 
     * @param listener l'écouteur à ajouter
     */
    public void addSheetListener(SheetListener listener) {
        sheetListeners.add(listener);
    }

    /**
     * Indique si une action d'annulation est disponible.
     * 
     * @return true si canUndo
     */
    public boolean canUndo() {
        return undoManager.canUndo();
    }

    /**
     * Indique si une action de rétablissement est disponible.
     * 
     * @return true si canRedo
     */
    public boolean canRedo() {
        return undoManager.canRedo();
    }

    /**
     * Annule la dernière action.
     */
    public void undo() {
        undoManager.undo();
    }

    /**
     * Rétablit la dernière action annulée.
     */
    public void redo() {
        undoManager.redo();
    }

    void addUndoableEdit(SpreadsheetEdit edit) {
        undoManager.addEdit(edit);
    }

    public void fireCellsChanged(List<SheetCell> cells) {
        System.err.println("LightSpreadsheetTab.fireCellsChanged()" + cells);
        for (SheetListener listener : sheetListeners) {
            listener.cellsChanged(sheet, cells);
        }
    }

    public void fireSheetChanged() {
        System.out.println("LightSpreadsheetTab.fireSheetChanged()");
        for (SheetListener listener : sheetListeners) {
            listener.sheetChanged(sheet);
        }
    }

    private void initializeTable() {
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setRowHeight(20);
        table.setShowGrid(true);
        table.setGridColor(Color.LIGHT_GRAY);
        table.setIntercellSpacing(new Dimension(1, 1));
        table.setCellSelectionEnabled(true);
        // Both the row and column models allow a single interval, so the selected indices are
        // contiguous and the first and last entries bound the range.
        table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        // Sélection d'un seul intervalle également pour les colonnes.
        table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

        // En-têtes de colonne
        JTableHeader header = table.getTableHeader();
        header.setReorderingAllowed(false);
        header.setDefaultRenderer(new ColumnHeaderRenderer(table));

        // Mode Editor sans en-têtes.
        if (sheet.getMode().equals(Sheet.OperationMode.EDITOR)) {
            table.setTableHeader(null);
            table.setShowGrid(false);
        }

        // Rendu multiligne des cellules.
        table.setDefaultRenderer(Object.class, new MultiLineCellRenderer(sheet, this));

        // Appliquer les largeurs de colonnes sauvegardées
        for (int i = 0; i < table.getColumnCount(); i++) {
            int width = sheet.getColumnWidth(i);
            table.getColumnModel().getColumn(i).setPreferredWidth(width);
        }

        // Écouteur de redimensionnement des colonnes pour la sauvegarde automatique
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnAdded(TableColumnModelEvent e) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
                // Sauvegarder les largeurs actuelles des colonnes
                for (int i = 0; i < table.getColumnCount(); i++) {
                    TableColumn column = table.getColumnModel().getColumn(i);
                    int newWidth = column.getWidth();
                    sheet.setColumnWidth(i, newWidth);
                }
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });

        table.setDefaultEditor(Object.class, new FormulaCellEditor(tableModel, sheet));

        // Ajouter la poignee de remplissage automatique en mode designer.
        if (sheet.getMode() == Sheet.OperationMode.DESIGNER) {
            ((OverflowJTable) table).setFillHandler(new AutoFillHandler(table, sheet, this));
        }

        // Menu deroulant des valeurs pre-enregistrees dans les cellules editables (designer et
        // saisie en mode normal ; jamais en consultation seule).
        if (sheet.getMode() != Sheet.OperationMode.VIEWER) {
            ((OverflowJTable) table).setValueListHandler(new ValueListHandler(table, sheet));
        }

        // Notifier les écouteurs des cellules sélectionnées à chaque changement du modèle
        table.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Every model change reports the current selection, not the cells that changed,
                // and nothing is sent when the selection is empty.
                List<SheetCell> selectedCells = getSelectedCells();
                if (!selectedCells.isEmpty()) {
                    fireCellsChanged(selectedCells);
                }
            }
        });
    }

    public boolean isShowLockedCells() {
        return showLockedCells;
    }

    private JPanel createFormulaBar() {
        JPanel formulaBar = new JPanel(new BorderLayout(0, 0));
        formulaBar.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));

        // Adresse de la cellule
        cellAddressLabel = new JLabel("");
        cellAddressLabel.setPreferredSize(new Dimension(80, 20));
        cellAddressLabel.setHorizontalAlignment(JLabel.CENTER);
        cellAddressLabel.setBackground(Color.WHITE);
        cellAddressLabel.setOpaque(false);

        // Champ de formule
        formulaTextField = new JTextField();
        formulaTextField.setEnabled(false);
        formulaTextField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyFormulaBarValue();
            }
        });

        // Panneau contenant l'adresse et le bouton de verrouillage
        JPanel labelPanel = new JPanel(new BorderLayout());
        labelPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        // Bouton de verrouillage/déverrouillage
        lockToggle = new JToggleButton(DefaultIcon.getIcon("#unlock"));
        lockToggle.setSelectedIcon(DefaultIcon.getIcon("#lock"));
        lockToggle.setPreferredSize(new Dimension(22, 22));
        lockToggle.setBorderPainted(true);
        lockToggle.setFocusPainted(false);
        lockToggle.setBackground(Color.WHITE);
        lockToggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only cells whose lock state actually changes are updated and reported.
                // getSelectedCells creates any missing cells in the selection.
                final boolean lock = lockToggle.isSelected();

                List<SheetCell> modifiedCells = new ArrayList<>();
                for (SheetCell cell : getSelectedCells()) {
                    if (cell.isLocked() != lock) {
                        modifiedCells.add(cell);
                        cell.setLocked(lock);
                    }
                }

                // Mettre à jour l'état enabled du champ de formule
                formulaTextField.setEnabled(!lock);

                // Rafraichir l'affichage
                table.repaint();

                fireCellsChanged(modifiedCells);
            }
        });

        labelPanel.add(lockToggle, BorderLayout.EAST);
        labelPanel.add(cellAddressLabel, BorderLayout.CENTER);

        formulaBar.add(labelPanel, BorderLayout.WEST);
        formulaBar.add(formulaTextField, BorderLayout.CENTER);

        return formulaBar;
    }

    private void setupSelectionListener() {
        // The formula bar, selectors and lock toggle exist only in designer mode, so the listener
        // is not installed in other modes.
        if (sheet.getMode() != Sheet.OperationMode.DESIGNER) {
            return;
        }

        ListSelectionListener selectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Updates wait until the selection stops adjusting, so dragging does not refresh
                // the bar on every intermediate change.
                if (!e.getValueIsAdjusting()) {
                    updateFormulaBar();
                    updateSelectors();

                    // Compteurs pour déterminer l'état du bouton de verrouillage
                    int lockCount = 0;
                    int unlockCount = 0;

                    // Vérifier si toutes les cellules de la sélection sont verrouillées
                    for (SheetCell cell : getSelectedCells()) {
                        if (cell.isLocked()) {
                            lockCount++;
                        } else {
                            unlockCount++;
                        }
                    }

                    // The toggle shows locked only when every selected cell is locked; mixed or
                    // empty selections show unlocked.
                    if (lockCount > 0 && unlockCount == 0) {
                        lockToggle.setSelected(true);
                    } else if (unlockCount > 0 && lockCount == 0) {
                        lockToggle.setSelected(false);
                    } else {
                        // Mixed state ou aucune cellule
                        lockToggle.setSelected(false);
                    }
                }
            }
        };
        // Attache l'écouteur à la fois à la sélection des lignes et des colonnes.
        table.getSelectionModel().addListSelectionListener(selectionListener);
        // Listening to both models is needed because a change of column only affects the column
        // selection model.
        table.getColumnModel().getSelectionModel().addListSelectionListener(selectionListener);
    }

    private void updateSelectors() {
        // The selectors exist only in designer mode; elsewhere they stay null and this method does
        // nothing.
        if (colorAndSizeSelector == null || alignmentSelector == null || borderSelector == null || conditionalFormatSelector == null) {
            return;
        }

        int[] selectedRows = table.getSelectedRows();
        int[] selectedCols = table.getSelectedColumns();

        if (selectedRows.length == 0 || selectedCols.length == 0) {
            return;
        }

        // Charger le formatage de la première cellule sélectionnée.
        int row = selectedRows[0];
        int col = selectedCols[0];
        SheetRow sheetRow = sheet.getRow(row);
        SheetCell cell = null;
        if (sheetRow != null) {
            cell = sheetRow.getCell(col);
        }

        // A missing cell shows the defaults the selectors were built with: size 12, black text, no
        // background, left/top alignment and no borders.
        if (cell == null) {
            colorAndSizeSelector.setFontSize(12);
            colorAndSizeSelector.setTextColor(Color.BLACK);
            colorAndSizeSelector.setBackgroundColor(null);
            colorAndSizeSelector.setBold(false);
            colorAndSizeSelector.setItalic(false);
            alignmentSelector.setHorizontalAlign(SwingConstants.LEFT);
            alignmentSelector.setVerticalAlign(SwingConstants.TOP);
            borderSelector.setLeftSelected(false);
            borderSelector.setRightSelected(false);
            borderSelector.setTopSelected(false);
            borderSelector.setBottomSelected(false);
            conditionalFormatSelector.setRules(null);
            return;
        }

        // Définir les valeurs du sélecteur de couleur et de taille
        colorAndSizeSelector.setTextColor(cell.getTextColor() != null ? cell.getTextColor() : Color.BLACK);
        colorAndSizeSelector.setBackgroundColor(cell.getBackgroundColor());
        colorAndSizeSelector.setBold(cell.isBold());
        colorAndSizeSelector.setItalic(cell.isItalic());
        colorAndSizeSelector.setFontSize(cell.getFontSize());

        // Définir les valeurs du sélecteur d’alignement
        alignmentSelector.setHorizontalAlign(cell.getHorizontalAlignment());
        alignmentSelector.setVerticalAlign(cell.getVerticalAlignment());

        // Définir les valeurs du sélecteur de bordures
        borderSelector.setLeftSelected(cell.getBorderLeft() != null);
        borderSelector.setRightSelected(cell.getBorderRight() != null);
        borderSelector.setTopSelected(cell.getBorderTop() != null);
        borderSelector.setBottomSelected(cell.getBorderBottom() != null);
        if (cell.getBorderLeft() != null) {
            borderSelector.setLeftBorderColor(cell.getBorderLeft().getColor());
            borderSelector.setLeftBorderSize(cell.getBorderLeft().getWidthInPixels());
        }
        if (cell.getBorderRight() != null) {
            borderSelector.setRightBorderColor(cell.getBorderRight().getColor());
            borderSelector.setRightBorderSize(cell.getBorderRight().getWidthInPixels());
        }
        if (cell.getBorderTop() != null) {
            borderSelector.setTopBorderColor(cell.getBorderTop().getColor());
            borderSelector.setTopBorderSize(cell.getBorderTop().getWidthInPixels());
        }
        if (cell.getBorderBottom() != null) {
            borderSelector.setBottomBorderColor(cell.getBorderBottom().getColor());
            borderSelector.setBottomBorderSize(cell.getBorderBottom().getWidthInPixels());
        }

        // Définir les valeurs du sélecteur de formatage conditionnel
        if (cell.getConditionalFormatting() != null) {
            conditionalFormatSelector.setRules(cell.getConditionalFormatting().getRules());
        } else {
            conditionalFormatSelector.setRules(null);
        }
    }

    /**
     * Retourne la liste des cellules actuellement sélectionnées, en créant dans la feuille les
     * cellules manquantes.
     */
    private final List<SheetCell> getSelectedCells() {
        int[] selectedRows = table.getSelectedRows();
        int[] selectedCols = table.getSelectedColumns();

        List<SheetCell> cells = new ArrayList<>();
        if (selectedRows.length == 0 || selectedCols.length == 0) {
            return cells;
        }

        for (int i = 0; i < selectedRows.length; i++) {
            int row = selectedRows[i];
            for (int j = 0; j < selectedCols.length; j++) {
                int col = selectedCols[j];
                SheetCell cell = getOrCreateCell(row, col);
                cells.add(cell);
            }
        }
        return cells;
    }

    private void applyColorAndSizeToSelectedCells() {
        List<SheetCell> selectedCells = getSelectedCells();
        if (selectedCells.isEmpty()) {
            return;
        }

        int fontSize = colorAndSizeSelector.getFontSize();
        Color textColor = colorAndSizeSelector.getTextColor();
        Color backgroundColor = colorAndSizeSelector.getBackgroundColor();
        boolean bold = colorAndSizeSelector.isBold();
        boolean italic = colorAndSizeSelector.isItalic();

        for (SheetCell cell : selectedCells) {
            cell.setFontSize(fontSize);
            cell.setTextColor(textColor);
            cell.setBackgroundColor(backgroundColor);
            cell.setBold(bold);
            cell.setItalic(italic);
        }

        // Rafraîchir l'affichage
        refresh();
    }

    private void applyAlignmentToSelectedCells() {
        List<SheetCell> selectedCells = getSelectedCells();
        if (selectedCells.isEmpty()) {
            return;
        }

        int hAlign = alignmentSelector.getHorizontalAlign();
        int vAlign = alignmentSelector.getVerticalAlign();

        for (SheetCell cell : selectedCells) {
            cell.setHorizontalAlignment(hAlign);
            cell.setVerticalAlignment(vAlign);
        }

        // Rafraichir l'affichage
        refresh();
    }

    private void applyBordersToSelectedCells() {
        List<SheetCell> selectedCells = getSelectedCells();
        if (selectedCells.isEmpty()) {
            return;
        }

        boolean leftSelected = borderSelector.isLeftSelected();
        boolean rightSelected = borderSelector.isRightSelected();
        boolean topSelected = borderSelector.isTopSelected();
        boolean bottomSelected = borderSelector.isBottomSelected();

        for (SheetCell cell : selectedCells) {
            if (leftSelected) {
                cell.setBorderLeft(new CellBorder(borderSelector.getLeftBorderColor(), borderSelector.getLeftBorderSize()));
            } else {
                cell.setBorderLeft(null);
            }

            if (rightSelected) {
                cell.setBorderRight(new CellBorder(borderSelector.getRightBorderColor(), borderSelector.getRightBorderSize()));
            } else {
                cell.setBorderRight(null);
            }

            if (topSelected) {
                cell.setBorderTop(new CellBorder(borderSelector.getTopBorderColor(), borderSelector.getTopBorderSize()));
            } else {
                cell.setBorderTop(null);
            }

            if (bottomSelected) {
                cell.setBorderBottom(new CellBorder(borderSelector.getBottomBorderColor(), borderSelector.getBottomBorderSize()));
            } else {
                cell.setBorderBottom(null);
            }
        }

        // Rafraichir l'affichage
        refresh();
    }

    private void applyConditionalFormatToSelectedCells() {
        List<SheetCell> selectedCells = getSelectedCells();
        if (selectedCells.isEmpty()) {
            return;
        }

        java.util.List<ConditionalFormattingRule> rules = conditionalFormatSelector.getRules();
        int cellCount = selectedCells.size();
        for (int i = 0; i < cellCount; i++) {
            SheetCell cell = selectedCells.get(i);
            // An empty rule list removes the conditional formatting rather than storing an empty
            // one. Each cell gets its own ConditionalFormatting wrapper, built from the same rules
            // list.
            if (rules.isEmpty()) {
                cell.setConditionalFormatting(null);
            } else {
                ConditionalFormatting cf = new ConditionalFormatting();
                cf.setRules(rules);
                cell.setConditionalFormatting(cf);
            }
        }

        // Rafraichir l'affichage
        refresh();
    }

    /**
     * Obtient ou crée une cellule aux coordonnées données.
     * 
     * @param row indice de ligne
     * @param col indice de colonne
     * @return la SheetCell (existante ou nouvellement créée)
     */
    private SheetCell getOrCreateCell(int row, int col) {
        SheetRow sheetRow = sheet.getRow(row);
        if (sheetRow == null) {
            sheetRow = sheet.createRow(row);
        }

        SheetCell cell = sheetRow.getCell(col);
        if (cell == null) {
            cell = sheetRow.createCell(col);
        }
        return cell;
    }

    private void updateFormulaBar() {
        if (cellAddressLabel == null || formulaTextField == null) {
            return;
        }

        int[] selectedRows = table.getSelectedRows();
        int[] selectedCols = table.getSelectedColumns();

        if (selectedRows.length == 0 || selectedCols.length == 0) {
            cellAddressLabel.setText("");
            formulaTextField.setText("");
            formulaTextField.setEnabled(false);
            return;
        }

        // Afficher la plage actuelle dans le libellé d'adresse.
        String startCell = getColumnLabel(selectedCols[0]) + (selectedRows[0] + 1);
        String cellAddress;

        if (selectedRows.length == 1 && selectedCols.length == 1) {
            cellAddress = startCell;
        } else {
            String endCell = getColumnLabel(selectedCols[selectedCols.length - 1]) + (selectedRows[selectedRows.length - 1] + 1);
            cellAddress = startCell + ":" + endCell;
        }

        cellAddressLabel.setText(cellAddress);

        // Uniquement activer l'édition si une seule cellule est sélectionnée
        if (selectedRows.length == 1 && selectedCols.length == 1) {
            String editValue = tableModel.getCellEditValue(selectedRows[0], selectedCols[0]);
            formulaTextField.setText(editValue);
            formulaTextField.setEnabled(tableModel.isCellEditable(selectedRows[0], selectedCols[0]));
        } else {
            formulaTextField.setText("");
            formulaTextField.setEnabled(false);
        }
    }

    private void applyFormulaBarValue() {
        int[] selectedRows = table.getSelectedRows();
        int[] selectedCols = table.getSelectedColumns();

        // The text is applied only when exactly one cell is selected; with any other selection,
        // Enter does nothing.
        if (selectedRows.length == 1 && selectedCols.length == 1) {
            String value = formulaTextField.getText();
            tableModel.setValueAt(value, selectedRows[0], selectedCols[0]);
            updateFormulaBar();
        }
    }

    private String getColumnLabel(int column) {
        StringBuilder label = new StringBuilder();
        int col = column;
        // This builds a bijective base-26 label: 0 gives A, 25 gives Z, 26 gives AA, 701 gives ZZ,
        // and 702 gives AAA. Subtracting 1 after each division is what makes AA follow Z.
        while (col >= 0) {
            label.insert(0, (char) ('A' + (col % 26)));
            col = (col / 26) - 1;
        }
        return label.toString();
    }

    private void setupLayout() {
        setLayout(new BorderLayout());

        // Panneau conteneur pour la barre d'outils et la barre de formule (en mode designer)
        if (sheet.getMode() == Sheet.OperationMode.DESIGNER) {

            // Les selecteurs sont alignes sur la premiere ligne de la grille.
            JPanel designerPanel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.fill = GridBagConstraints.BOTH;

            // Selecteur de couleur et de taille
            colorAndSizeSelector = new ColorAndSizeSelector(12, Color.BLACK, null, false);
            colorAndSizeSelector.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    applyColorAndSizeToSelectedCells();
                }
            });
            designerPanel.add(colorAndSizeSelector, c);
            c.gridx++;

            // Selecteur de formatage conditionnel
            conditionalFormatSelector = new ConditionalFormatSelector(false);
            conditionalFormatSelector.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    applyConditionalFormatToSelectedCells();
                }
            });
            designerPanel.add(conditionalFormatSelector, c);
            c.gridx++;

            // Selecteur d'alignement
            alignmentSelector = new AlignmentSelector(false);
            alignmentSelector.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    applyAlignmentToSelectedCells();
                }
            });
            designerPanel.add(alignmentSelector, c);
            c.gridx++;

            // Selecteur de bordures
            borderSelector = new BorderSelector(false, false, false, false, false);
            borderSelector.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    applyBordersToSelectedCells();
                }
            });
            designerPanel.add(borderSelector, c);
            c.gridx = 0;
            c.gridwidth = 4;
            c.gridy++;
            c.weightx = 1;

            // La barre de formule occupe toute la largeur sur la ligne suivante.
            designerPanel.add(createFormulaBar(), c);

            add(designerPanel, BorderLayout.NORTH);

            // Barre inférieure pour le redimensionnement des lignes/colonnes visibles
            JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

            JCheckBox showLockedCellsCheckBox = new JCheckBox("Mettre en \u00e9vidence les cellules verrouill\u00e9es");
            bottomPanel.add(showLockedCellsCheckBox);
            showLockedCellsCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showLockedCells = showLockedCellsCheckBox.isSelected();
                    table.repaint();
                }
            });

            // Sélecteur de lignes visibles
            bottomPanel.add(new JLabel("  Lignes : "));
            // The spinners show counts while the sheet stores last indices, so the count is the
            // index plus one. Rows are bounded to 1..5000 and columns to 1..500.
            JSpinner rowsSpinner = new JSpinner(new SpinnerNumberModel(sheet.getLastVisibleRowIndex() + 1, 1, 5000, 1));
            bottomPanel.add(rowsSpinner);

            // Sélecteur de colonnes visibles
            bottomPanel.add(new JLabel("  Colonnes : "));
            JSpinner colsSpinner = new JSpinner(new SpinnerNumberModel(sheet.getLastVisibleColumnIndex() + 1, 1, 500, 1));
            bottomPanel.add(colsSpinner);

            add(bottomPanel, BorderLayout.SOUTH);

            // Écouteur de changement pour les sélecteurs lignes/colonnes visibles
            ChangeListener visibleRangeListener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // Sauvegarder les largeurs de colonnes existantes par indice de colonne
                    int previousColumnCount = table.getColumnCount();
                    int[] savedColumnWidths = new int[previousColumnCount];
                    for (int i = 0; i < previousColumnCount; i++) {
                        savedColumnWidths[i] = sheet.getColumnWidth(i);
                    }

                    // Sauvegarder les hauteurs de lignes existantes (uniquement les hauteurs
                    // personnalisées)
                    Map<Integer, Integer> savedRowHeights = new HashMap<>();
                    int defaultHeight = table.getRowHeight();
                    int previousRowCount = table.getRowCount();
                    for (int i = 0; i < previousRowCount; i++) {
                        int height = table.getRowHeight(i);
                        // Only heights that differ from the table default are kept, so rows
                        // without a custom height keep following the default.
                        if (height != defaultHeight) {
                            savedRowHeights.put(i, height);
                        }
                    }

                    // Mettre à jour la plage visible dans le modèle de feuille
                    int colCount = (Integer) colsSpinner.getValue();
                    sheet.setLastVisibleColumnIndex(colCount - 1);

                    int rowCount = (Integer) rowsSpinner.getValue();
                    sheet.setLastVisibleRowIndex(rowCount - 1);

                    // Notifier la table que la structure a changé
                    tableModel.fireTableStructureChanged();

                    // Restaurer les largeurs de colonnes par indice de colonne
                    for (int i = 0; i < colCount; i++) {
                        // Columns newly made visible have no saved width, so they take the width
                        // stored in the sheet.
                        int width = i < savedColumnWidths.length ? savedColumnWidths[i] : sheet.getColumnWidth(i);
                        table.getColumnModel().getColumn(i).setPreferredWidth(width);
                    }

                    // Restaurer les hauteurs de lignes sauvegardées
                    ((RowHeaderTableModel) rowHeaderTable.getModel()).setRowCount(rowCount);

                    for (Map.Entry<Integer, Integer> entry : savedRowHeights.entrySet()) {
                        int row = entry.getKey();
                        int height = entry.getValue();
                        // Uniquement restaurer si l'indice de ligne est encore valide dans les
                        // nouvelles limites
                        if (row < rowCount) {
                            table.setRowHeight(row, height);
                            if (rowHeaderTable != null) {
                                rowHeaderTable.setRowHeight(row, height);
                            }
                        }
                    }

                    // Notifier que la structure de la feuille a changé
                    fireSheetChanged();
                }
            };

            rowsSpinner.addChangeListener(visibleRangeListener);
            colsSpinner.addChangeListener(visibleRangeListener);
        }

        // Création du ScrollPane
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(null);

        // Créer et ajouter la table des n° de ligne en mode non EDITOR
        if (!sheet.getMode().equals(Sheet.OperationMode.EDITOR)) {
            rowHeaderTable = new RowHeaderTable(table, tableModel, sheet);
            scrollPane.setRowHeaderView(rowHeaderTable);

            // Installe des écouteurs de sélection afin de mettre à jour les en-têtes lorsque la
            // sélection change
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    table.getTableHeader().repaint();
                    rowHeaderTable.repaint();
                }
            });
            table.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    table.getTableHeader().repaint();
                    rowHeaderTable.repaint();
                }
            });
        } else {
            // Mode Editor : s'assurer que les hauteurs des lignes correspondent à la feuille
            updateRowHeightsFromSheet();
        }

        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Met à jour la hauteur des lignes du JTable à partir des données de hauteur de ligne du modèle
     * de feuille. Seules les lignes dont la hauteur diffère de 24 sont mises à jour.
     */
    public void updateRowHeightsFromSheet() {
        int rowCount = table.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            SheetRow row = sheet.getRow(i);
            if (row != null) {
                int height = row.getHeight();
                // 24 is taken as the height that needs no override. Rows of any other height are
                // set explicitly, and rows without a SheetRow keep the table default of 20.
                if (height != 24) {
                    table.setRowHeight(i, height);
                }
            }
        }
    }

    /**
     * Force le rafraichissement de la table. Appele lorsque le modele de feuille change.
     */
    public void refresh() {
        // Sauvegarde les hauteurs de lignes personnalisees avant le rendu.
        Map<Integer, Integer> rowHeights = new HashMap<>();
        int defaultHeight = table.getRowHeight();
        for (int i = 0; i < table.getRowCount(); i++) {
            int height = table.getRowHeight(i);
            if (height != defaultHeight) {
                rowHeights.put(i, height);
            }
        }

        // Sauvegarde la selection actuelle de lignes/colonnes.
        int[] selectedRows = table.getSelectedRows();
        int[] selectedCols = table.getSelectedColumns();

        // fireTableDataChanged clears the selection and can reset row heights, so both are
        // captured before and restored after.
        tableModel.fireTableDataChanged();

        // Rétablit la selection par ligne/colonne.
        if (selectedRows.length > 0 && selectedCols.length > 0) {
            int rowCount = table.getRowCount();
            int colCount = table.getColumnCount();

            // Ajoute chaque ligne a la selection (n'ecrase pas les selections precedentes)
            for (int i = 0; i < selectedRows.length; i++) {
                // Indices beyond the current row or column count are skipped when restoring, which
                // avoids out-of-range selection after the sheet shrinks.
                if (selectedRows[i] < rowCount) {
                    table.addRowSelectionInterval(selectedRows[i], selectedRows[i]);
                }
            }
            // Ajoute chaque selection de colonne
            for (int i = 0; i < selectedCols.length; i++) {
                if (selectedCols[i] < colCount) {
                    table.addColumnSelectionInterval(selectedCols[i], selectedCols[i]);
                }
            }
        }

        // Restaure les hauteurs personnalisees de lignes.
        for (Map.Entry<Integer, Integer> entry : rowHeights.entrySet()) {
            int row = entry.getKey();
            int height = entry.getValue();
            if (row < table.getRowCount()) {
                table.setRowHeight(row, height);
                // Met a jour la table des en-tetes de ligne si elle existe.
                if (rowHeaderTable != null && row < rowHeaderTable.getRowCount()) {
                    rowHeaderTable.setRowHeight(row, height);
                }
            }
        }
    }

    private void setupContextMenu() {
        if (sheet.getMode() != Sheet.OperationMode.DESIGNER) {
            return;
        }

        final JPopupMenu popup = createPopupMenu();

        // Ajoute un MouseListener pour déclencher le menu contextuel.
        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShow(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShow(e);
            }

            private void maybeShow(MouseEvent e) {
                // The popup trigger arrives on press on some platforms and on release on others,
                // so both events are checked.
                if (!e.isPopupTrigger()) {
                    return;
                }

                // Trouve la ligne et la colonne sous le curseur.
                int row = table.rowAtPoint(e.getPoint());
                int col = table.columnAtPoint(e.getPoint());

                // Selectionne la cellule sous le curseur si elle n'est pas deja selectionnee.
                if (row >= 0 && col >= 0 && !table.isCellSelected(row, col)) {
                    table.changeSelection(row, col, false, false);
                }

                // Affiche le menu contextuel.
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        };

        table.addMouseListener(mouseAdapter);
    }

    private JPopupMenu createPopupMenu() {
        JPopupMenu popup = new JPopupMenu();

        // Menu portable : Command sur macOS, Ctrl ailleurs.
        final int menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        // Couper, copier et coller le contenu des cellules sélectionnées.
        JMenuItem cutItem = new JMenuItem("Couper");
        cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, menuMask));
        cutItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cutSelection();
            }
        });
        popup.add(cutItem);

        JMenuItem copyItem = new JMenuItem("Copier");
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, menuMask));
        copyItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copySelection();
            }
        });
        popup.add(copyItem);

        JMenuItem pasteItem = new JMenuItem("Coller");
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, menuMask));
        pasteItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pasteClipboard();
            }
        });
        popup.add(pasteItem);

        // Options avancées de collage, style tableur : valeurs, formatage, transposition.
        JMenu specialPasteMenu = new JMenu("Collage sp\u00e9cial");

        JMenuItem pasteValuesItem = new JMenuItem("Coller les valeurs");
        pasteValuesItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pasteClipboard(true, false, false);
            }
        });
        specialPasteMenu.add(pasteValuesItem);

        JMenuItem pasteFormattingItem = new JMenuItem("Coller le formatage");
        pasteFormattingItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pasteClipboard(false, true, false);
            }
        });
        specialPasteMenu.add(pasteFormattingItem);

        specialPasteMenu.addSeparator();

        JMenuItem pasteTransposedItem = new JMenuItem("Coller avec transposition");
        pasteTransposedItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pasteClipboard(true, true, true);
            }
        });
        specialPasteMenu.add(pasteTransposedItem);

        JMenuItem pasteTransposedValuesItem = new JMenuItem("Coller les valeurs (transpos\u00e9)");
        pasteTransposedValuesItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pasteClipboard(true, false, true);
            }
        });
        specialPasteMenu.add(pasteTransposedValuesItem);

        JMenuItem pasteTransposedFormattingItem = new JMenuItem("Coller le formatage (transpos\u00e9)");
        pasteTransposedFormattingItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pasteClipboard(false, true, true);
            }
        });
        specialPasteMenu.add(pasteTransposedFormattingItem);

        popup.add(specialPasteMenu);

        // Raccourcis clavier du presse-papier sur la table.
        final InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final ActionMap actionMap = table.getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, menuMask), "lightui-cut");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, menuMask), "lightui-copy");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, menuMask), "lightui-paste");
        actionMap.put("lightui-cut", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cutSelection();
            }
        });
        actionMap.put("lightui-copy", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copySelection();
            }
        });
        actionMap.put("lightui-paste", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pasteClipboard();
            }
        });

        // Effacer le contenu des cellules sélectionnées via la touche Suppr du tableau.
        final InputMap focusedInputMap = table.getInputMap(JComponent.WHEN_FOCUSED);
        focusedInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "lightui-delete");
        actionMap.put("lightui-delete", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearSelection();
            }
        });

        // Annuler / rétablir.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuMask), "lightui-undo");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, menuMask), "lightui-redo");
        actionMap.put("lightui-undo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                undoManager.undo();
            }
        });
        actionMap.put("lightui-redo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                undoManager.redo();
            }
        });

        popup.addSeparator();

        // Effacer le contenu
        JMenuItem clearContentItem = new JMenuItem("Effacer le contenu");
        clearContentItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        clearContentItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearSelection();
            }
        });
        popup.add(clearContentItem);

        popup.addSeparator();

        // Rechercher / Remplacer
        JMenuItem findItem = new JMenuItem("Rechercher / Remplacer...");
        findItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, menuMask));
        findItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFindReplaceDialog();
            }
        });
        popup.add(findItem);

        popup.addSeparator();

        // Liste de valeurs.
        JMenuItem valueListItem = new JMenuItem("Liste de valeurs...");
        valueListItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editValueListOfSelectedCells();
            }
        });
        popup.add(valueListItem);

        popup.addSeparator();

        // Insérer ligne/colonne
        JMenu insertMenu = new JMenu("Ins\u00e9rer");
        JMenuItem insertRowItem = new JMenuItem("Une ligne");
        insertRowItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertRowAtSelection();
            }
        });
        insertMenu.add(insertRowItem);
        JMenuItem insertColItem = new JMenuItem("Une colonne");
        insertColItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertColumnAtSelection();
            }
        });
        insertMenu.add(insertColItem);
        popup.add(insertMenu);

        // Supprimer ligne/colonne
        JMenu clearMenu = new JMenu("Supprimer");
        JMenuItem clearRowsItem = new JMenuItem("Les lignes s\u00e9lectionn\u00e9es");
        clearRowsItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelectedRows();
            }
        });
        clearMenu.add(clearRowsItem);
        JMenuItem clearColsItem = new JMenuItem("Les colonnes s\u00e9lectionn\u00e9es");
        clearColsItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelectedColumns();
            }
        });
        clearMenu.add(clearColsItem);
        popup.add(clearMenu);

        return popup;
    }

    /**
     * Edite la liste de valeurs de la selection via le dialogue dedie. Pre-remplit le dialogue a
     * partir de la liste existante de la premiere cellule selectionnee ; cree la liste (et la
     * cellule si necessaire) sur l'ensemble de la selection a la confirmation, ou la supprime si
     * l'utilisateur supprime la liste.
     */
    private void editValueListOfSelectedCells() {
        final int[] selectedRows = table.getSelectedRows();
        final int[] selectedCols = table.getSelectedColumns();
        if (selectedRows.length == 0 || selectedCols.length == 0) {
            return;
        }

        final SheetCell firstCell = this.tableModel.getCellsAt(selectedRows[0], selectedCols[0]);
        final CellValueList initialValueList = firstCell != null ? firstCell.getValueList() : null;

        final Window window = SwingUtilities.getWindowAncestor(this);
        // The dialog gets a Frame owner only when the enclosing window is a Frame; otherwise it
        // receives null.
        final Frame parentFrame = window instanceof Frame ? (Frame) window : null;
        final CellValueListDialog dialog = new CellValueListDialog(parentFrame, this.sheet, initialValueList);
        dialog.setVisible(true);
        if (!dialog.isConfirmed()) {
            return;
        }

        final CompoundSpreadsheetEdit edit = new CompoundSpreadsheetEdit("Liste de valeurs");
        final List<SheetCell> modifiedCells = new ArrayList<>();
        final int rowCount = selectedRows.length;
        final int colCount = selectedCols.length;
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                final int row = selectedRows[i];
                final int col = selectedCols[j];
                // La suppression d'une liste est un no-op sur une cellule inexistante : ne pas en
                // creer une juste pour la supprimer.
                if (dialog.isRemoved() && this.tableModel.getCellsAt(row, col) == null) {
                    continue;
                }
                final SheetCell cell = getOrCreateCell(row, col);
                final JSONObject before = cell.toJSON(Sheet.OperationMode.DESIGNER);
                if (dialog.isRemoved()) {
                    cell.setValueList(null);
                } else {
                    cell.setValueList(new CellValueList(dialog.getRange()));
                }
                final JSONObject after = cell.toJSON(Sheet.OperationMode.DESIGNER);
                // Comparing the JSON before and after records only cells that really changed. This
                // keeps redundant entries out of undo and out of the change notification.
                if (!before.toString().equals(after.toString())) {
                    edit.addEdit(new CellEditEdit(this.sheet, this, row, col, before, after));
                    modifiedCells.add(cell);
                }
            }
        }

        // Nothing changed, so neither an undo step nor a notification is produced.
        if (edit.isEmpty()) {
            return;
        }
        addUndoableEdit(edit);
        refresh();
        fireCellsChanged(modifiedCells);
    }

    /** Efface le contenu des cellules selectionnees, ignorant les cellules verrouillees. */
    private void clearSelection() {
        // Laisser Suppr dans l'editeur efface seulement le texte en cours de saisie.
        if (table.isEditing()) {
            return;
        }
        int[] selectedRows = table.getSelectedRows();
        int[] selectedCols = table.getSelectedColumns();
        if (selectedRows.length == 0 || selectedCols.length == 0) {
            return;
        }
        ClearCellsEdit edit = new ClearCellsEdit(sheet, this);
        int rLen = selectedRows.length;
        int cLen = selectedCols.length;
        for (int i = 0; i < rLen; i++) {
            int r = selectedRows[i];
            SheetRow sr = sheet.getRow(r);
            if (sr == null) {
                continue;
            }
            for (int j = 0; j < cLen; j++) {
                int c = selectedCols[j];
                SheetCell cell = sr.getCell(c);
                // Locked cells and never-created cells are left untouched. Each cleared cell's
                // prior JSON is captured before blanking so undo can restore it.
                if (cell != null && !cell.isLocked()) {
                    edit.addClearedCell(r, c, cell.toJSON(Sheet.OperationMode.DESIGNER));
                    cell.setBlank();
                }
            }
        }
        // Nothing was cleared, so no undo entry is added and listeners are not notified.
        if (edit.isEmpty()) {
            return;
        }
        undoManager.addEdit(edit);
        refresh();
        fireSheetChanged();
    }

    /**
     * Copie les cellules sélectionnées dans le presse-papier, puis les retire de la feuille.
     */
    private void cutSelection() {
        int[] selectedRows = table.getSelectedRows();
        int[] selectedCols = table.getSelectedColumns();
        if (selectedRows.length == 0 || selectedCols.length == 0) {
            return;
        }
        // The copy happens before the cells are removed, so both the internal clipboard and the
        // system text hold the values that existed. Like clearing, cutting leaves locked cells in
        // place and records an undoable edit.
        copySelection(); // Conserve le texte pour le chemin de collage externe.
        ClearCellsEdit edit = new ClearCellsEdit(sheet, this);
        int rLen = selectedRows.length;
        int cLen = selectedCols.length;
        for (int i = 0; i < rLen; i++) {
            int r = selectedRows[i];
            SheetRow sr = sheet.getRow(r);
            if (sr == null) {
                continue;
            }
            for (int j = 0; j < cLen; j++) {
                int c = selectedCols[j];
                SheetCell cell = sr.getCell(c);
                if (cell != null && !cell.isLocked()) {
                    edit.addClearedCell(r, c, cell.toJSON(Sheet.OperationMode.DESIGNER));
                    sr.removeCell(c);
                }
            }
        }
        if (!edit.isEmpty()) {
            undoManager.addEdit(edit);
        }
        refresh();
        fireSheetChanged();
    }

    /** Copie les cellules sélectionnées dans le presse-papier interne d'abord ; texte du système en best-effort. */
    private void copySelection() {
        int[] selectedRows = table.getSelectedRows();
        int[] selectedCols = table.getSelectedColumns();
        if (selectedRows.length == 0 || selectedCols.length == 0) {
            return;
        }
        int originRow = selectedRows[0];
        int originCol = selectedCols[0];
        // Cleared only once a non-empty selection is confirmed, so copying with no selection keeps
        // the previous clipboard.
        clipboardCells.clear();
        StringBuilder sb = new StringBuilder();
        int rLen = selectedRows.length;
        int cLen = selectedCols.length;
        for (int i = 0; i < rLen; i++) {
            int r = selectedRows[i];
            for (int j = 0; j < cLen; j++) {
                int c = selectedCols[j];
                SheetRow sr = sheet.getRow(r);
                SheetCell cell = (sr != null) ? sr.getCell(c) : null;

                if (cell != null) {
                    // The cell is copied through a JSON round trip, so later edits to the source
                    // cell do not change what will be pasted.
                    SheetCell clone = new SheetCell();
                    clone.fromJSON(cell.toJSON(Sheet.OperationMode.DESIGNER));
                    ClipboardEntry entry = new ClipboardEntry();
                    // Offsets are stored relative to the top-left of the selection so a paste can
                    // re-anchor them at any target. Empty cells produce no entry but still add a
                    // tab or newline to the text, which keeps the text grid rectangular.
                    entry.dRow = r - originRow;
                    entry.dCol = c - originCol;
                    entry.cell = clone;
                    clipboardCells.add(entry);
                    sb.append(cellAsText(cell));
                }
                if (j < cLen - 1) {
                    sb.append('\t');
                }
            }
            if (i < rLen - 1) {
                sb.append('\n');
            }
        }
        String text = sb.toString();
        // Remembered before the system write so a paste can tell whether the system clipboard
        // still holds this copy. If the write fails, the two texts will not match and the internal
        // clipboard is not used.
        clipboardLastText = text;
        try {
            Clipboard sysClip = Toolkit.getDefaultToolkit().getSystemClipboard();
            sysClip.setContents(new StringSelection(text), null);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to write to system clipboard", ex);
        }
    }

    private String cellAsText(SheetCell cell) {
        if (cell == null) {
            return "";
        }
        Object val = cell.getValue();
        if (val == null) {
            return "";
        }
        return val.toString();
    }

    /** Colle depuis le presse-papier par defaut : valeurs + formatage, sans transposition. */
    private void pasteClipboard() {
        pasteClipboard(true, true, false);
    }

    /**
     * Colle depuis le presse-papier interne (en collant seulement valeurs et/ou formatage selon les
     * indicateurs demandes) ; revient au texte systeme pour les donnees issues d'ailleurs, avec les
     * valeurs toujours collees. Si {@code transpose} est vrai, les lignes et colonnes copies sont
     * echangees.
     */
    private void pasteClipboard(boolean pasteValues, boolean pasteFormatting, boolean transpose) {
        int[] selectedRows = table.getSelectedRows();
        int[] selectedCols = table.getSelectedColumns();
        if (selectedRows.length == 0 || selectedCols.length == 0) {
            return;
        }
        int targetRow0 = selectedRows[0];
        int targetCol0 = selectedCols[0];

        String sysText = null;
        try {
            Clipboard sysClip = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (sysClip.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                sysText = (String) sysClip.getData(DataFlavor.stringFlavor);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read from system clipboard", ex);
        }

        // Utiliser le presse-papier interne uniquement si non vide, existant et correspondant toujours au
        // dernier texte copié par cette application (evite d'ecraser le collage depuis une autre application).
        boolean useInternal = !clipboardCells.isEmpty() && sysText != null && sysText.equals(clipboardLastText);

        // Coller des valeurs externes ne demande que les valeurs ; coller seulement le formatage depuis une autre application n'a rien a coller.
        if (!useInternal && !pasteValues) {
            return;
        }

        FillCellsEdit edit = new FillCellsEdit(this.sheet, this);

        if (!useInternal) {
            if (sysText == null || sysText.length() <= 0) {
                return;
            }
            // The limit -1 keeps trailing empty strings, so empty lines and empty trailing fields
            // still occupy a row or column position. A final newline yields one empty last
            // element, which the loop below skips.
            String[] lines = sysText.split("\\r?\\n", -1);
            int linesLen = lines.length;
            for (int i = 0; i < linesLen; i++) {
                String line = lines[i];
                // Only the last line is skipped when empty; empty lines in the middle still
                // advance the target row, so blank rows in the source stay blank rows in the
                // sheet.
                if (i == linesLen - 1 && line.length() == 0) {
                    continue; // Ignore la seule ligne vide finale.
                }
                // The limit -1 keeps empty trailing fields, so "a\t\t" fills three cells and the
                // last two become empty values.
                String[] fields = line.split("\t", -1);
                int fieldsLen = fields.length;
                for (int j = 0; j < fieldsLen; j++) {
                    // With transpose, the field index picks the row and the line index picks the
                    // column. For example, line 1, field 2 pasted at target (5, 3) lands at row 7,
                    // col 4.
                    final int r = transpose ? targetRow0 + j : targetRow0 + i;
                    final int c = transpose ? targetCol0 + i : targetCol0 + j;
                    if (r < 0 || c < 0) {
                        continue;
                    }
                    final SheetRow row = getOrCreateRow(r);
                    final SheetCell existingCell = row.getCell(c);
                    final JSONObject beforeJson;
                    if (existingCell != null) {
                        // Locked cells are never overwritten by a paste; they are skipped without
                        // being recorded in the edit.
                        if (existingCell.isLocked()) {
                            continue;
                        }
                        beforeJson = existingCell.toJSON(Sheet.OperationMode.DESIGNER);
                    } else {
                        beforeJson = null;
                    }
                    final SheetCell cell = (existingCell == null) ? row.createCell(c) : existingCell;
                    cell.setValue(fields[j]);
                    final JSONObject afterJson = cell.toJSON(Sheet.OperationMode.DESIGNER);
                    edit.addFilledCell(r, c, beforeJson, afterJson);
                }
            }
        } else {
            int size = clipboardCells.size();
            for (int i = 0; i < size; i++) {
                ClipboardEntry entry = clipboardCells.get(i);
                // The offsets are relative to the copied top-left cell, so transposing swaps them.
                // A cell copied at (+1, +3) lands at (+3, +1) from the target anchor.
                final int dRow = transpose ? entry.dCol : entry.dRow;
                final int dCol = transpose ? entry.dRow : entry.dCol;
                final int r = targetRow0 + dRow;
                final int c = targetCol0 + dCol;
                if (r < 0 || c < 0) {
                    continue;
                }

                final SheetRow row = getOrCreateRow(r);
                final SheetCell existingCell = row.getCell(c);
                final JSONObject beforeJson;
                if (existingCell != null) {
                    if (existingCell.isLocked()) {
                        continue;
                    }
                    beforeJson = existingCell.toJSON(Sheet.OperationMode.DESIGNER);
                } else {
                    beforeJson = null;
                }

                final SheetCell newCell;
                // A full paste builds a fresh cell from the snapshot, with row and col rewritten
                // so the cell's own coordinates match its new position. A partial paste mutates
                // the existing cell so that the properties not pasted are kept.
                if (pasteValues && pasteFormatting) {
                    // Remplace tout : utilise l'instantane copie tel quel. Le collage partiel preserve l'identite de la cellule existante.
                    newCell = new SheetCell();
                    final JSONObject json = entry.cell.toJSON(Sheet.OperationMode.DESIGNER);
                    json.put("row", r);
                    json.put("col", c);
                    newCell.fromJSON(json);
                } else {
                    newCell = (existingCell != null) ? existingCell : row.createCell(c);
                    if (pasteValues) {
                        applyValues(entry.cell, newCell);
                    }
                    if (pasteFormatting) {
                        applyFormatting(entry.cell, newCell);
                    }
                }

                // The cell is set even when it was mutated in place, because a full paste creates
                // a new instance that must replace the old one in the row.
                row.setCell(c, newCell);

                final JSONObject afterJson = newCell.toJSON(Sheet.OperationMode.DESIGNER);
                edit.addFilledCell(r, c, beforeJson, afterJson);
            }
        }

        if (!edit.isEmpty()) {
            undoManager.addEdit(edit);
        }
        refresh();
        fireSheetChanged();
    }

    /** Copie seulement les donnees de valeur de {@code source} dans {@code target}. */
    private void applyValues(SheetCell source, SheetCell target) {
        target.setRawValue(source.getValue());
        target.setValueType(source.getValueType());
        target.setFormula(source.getFormula());
        target.setError(source.getError());
    }

    /** Copie seulement les proprietes de formatage de {@code source} dans {@code target}. */
    private void applyFormatting(SheetCell source, SheetCell target) {
        target.setBackgroundColor(source.getBackgroundColor());
        target.setTextColor(source.getTextColor());
        target.setBold(source.isBold());
        target.setItalic(source.isItalic());
        target.setFontSize(source.getFontSize());
        target.setHorizontalAlignment(source.getHorizontalAlignment());
        target.setVerticalAlignment(source.getVerticalAlignment());
        target.setBorderLeft(source.getBorderLeft());
        target.setBorderRight(source.getBorderRight());
        target.setBorderTop(source.getBorderTop());
        target.setBorderBottom(source.getBorderBottom());
        target.setConditionalFormatting(source.getConditionalFormatting());
        target.setLocked(source.isLocked());
    }

    private SheetRow getOrCreateRow(int rowIndex) {
        SheetRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /** Insere une ligne vide a la premiere ligne selectionnee - les lignes suivantes se decalent vers le bas. */
    private void insertRowAtSelection() {
        int[] selectedRows = table.getSelectedRows();
        int rowIndex;
        if (selectedRows.length == 0) {
            rowIndex = 0;
        } else {
            rowIndex = selectedRows[0];
        }
        sheet.insertRow(rowIndex);
        // The visible range grows by one so the last row before the insertion stays visible after
        // the shift.
        sheet.setLastVisibleRowIndex(sheet.getLastVisibleRowIndex() + 1);
        tableModel.fireTableStructureChanged();
        int colCount = table.getColumnCount();
        for (int i = 0; i < colCount; i++) {
            int width = sheet.getColumnWidth(i);
            table.getColumnModel().getColumn(i).setPreferredWidth(width);
        }
        if (rowHeaderTable != null) {
            ((RowHeaderTableModel) rowHeaderTable.getModel()).setRowCount(sheet.getLastVisibleRowIndex() + 1);
        }
        updateRowHeightsFromSheet();
        refresh();
    }

    /** Insere une colonne vide a la premiere colonne selectionnee - les colonnes suivantes se decalent vers la droite. */
    private void insertColumnAtSelection() {
        int[] selectedCols = table.getSelectedColumns();
        int colIndex;
        if (selectedCols.length == 0) {
            colIndex = 0;
        } else {
            colIndex = selectedCols[0];
        }
        sheet.insertColumn(colIndex);
        sheet.setLastVisibleColumnIndex(sheet.getLastVisibleColumnIndex() + 1);
        tableModel.fireTableStructureChanged();
        int colCount = table.getColumnCount();
        for (int i = 0; i < colCount; i++) {
            int width = sheet.getColumnWidth(i);
            table.getColumnModel().getColumn(i).setPreferredWidth(width);
        }
        updateRowHeightsFromSheet();
        refresh();
    }

    /** Supprime toutes les lignes selectionnees. Supprime la ligne des donnees et rafraichit la table. */
    private void removeSelectedRows() {
        int[] selectedRows = table.getSelectedRows();
        if (selectedRows.length == 0) {
            return;
        }
        // Supprime en partant du plus grand indice pour ne pas decaler les indices restant a traiter.
        int len = selectedRows.length;
        // Removing from the highest index down keeps the lower indices still to process valid. The
        // visible row bound shrinks by one for each removed row.
        for (int i = len - 1; i >= 0; i--) {

            sheet.removeRow(selectedRows[i]);
            sheet.setLastVisibleRowIndex(sheet.getLastVisibleRowIndex() - 1);
        }
        // A structure change rebuilds the table columns and drops their preferred widths, so the
        // saved widths are reapplied just after.
        tableModel.fireTableStructureChanged();
        int colCount = table.getColumnCount();
        for (int i = 0; i < colCount; i++) {
            int width = sheet.getColumnWidth(i);
            table.getColumnModel().getColumn(i).setPreferredWidth(width);
        }
        if (rowHeaderTable != null) {
            ((RowHeaderTableModel) rowHeaderTable.getModel()).setRowCount(sheet.getLastVisibleRowIndex() + 1);
        }
        updateRowHeightsFromSheet();
        refresh();
        fireSheetChanged();
    }

    /** Supprime toutes les colonnes selectionnees. Supprime la colonne des donnees et rafraichit la table. */
    private void removeSelectedColumns() {
        int[] selectedCols = table.getSelectedColumns();
        if (selectedCols.length == 0) {
            return;
        }
        // Supprime en partant du plus grand indice pour ne pas decaler les indices restant a traiter.
        int len = selectedCols.length;
        for (int i = len - 1; i >= 0; i--) {
            sheet.removeColumn(selectedCols[i]);
            sheet.setLastVisibleColumnIndex(sheet.getLastVisibleColumnIndex() - 1);
        }
        tableModel.fireTableStructureChanged();
        int colCount = table.getColumnCount();
        for (int i = 0; i < colCount; i++) {
            int width = sheet.getColumnWidth(i);
            table.getColumnModel().getColumn(i).setPreferredWidth(width);
        }
        updateRowHeightsFromSheet();
        refresh();
        fireSheetChanged();
    }

    // ------------------------------------------------------------------
    // Rechercher / Remplacer
    // ------------------------------------------------------------------

    /** Lie Cmd/Ctrl-F et F3 a actions rechercher / rechercher suivant dans la table. */
    private void setupFindShortcuts() {
        final int menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        final InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final ActionMap actionMap = table.getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, menuMask), "lightui-find");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "lightui-find-next");
        actionMap.put("lightui-find", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFindReplaceDialog();
            }
        });
        actionMap.put("lightui-find-next", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                findNext();
            }
        });
    }

    /**
     * Affiche le dialogue Rechercher/Remplacer pour cet onglet.
     */
    public void showFindReplaceDialog() {
        // The dialog is created on first use and reused afterwards, so it keeps the last search
        // between openings.
        if (this.findReplaceDialog == null) {
            this.findReplaceDialog = new FindReplaceDialog(SwingUtilities.getWindowAncestor(this), this);
        }
        this.findReplaceDialog.open();
    }

    /**
     * Rejoue la derniere recherche, ou ouvre le dialogue si aucune recherche n'est en cours.
     */
    public void findNext() {
        // With no prior search text, F3 opens the dialog instead of searching.
        if (this.findReplaceDialog != null && this.findReplaceDialog.hasSearchText()) {
            this.findReplaceDialog.findNext();
        } else {
            showFindReplaceDialog();
        }
    }

    /**
     * @return la feuille affichée dans cet onglet.
     */
    public Sheet getSheet() {
        return sheet;
    }

    /**
     * Accès au composant table.
     * 
     * @return la JTable utilisée par cet onglet
     */
    public JTable getTable() {
        return table;
    }

    /** Modèle d'affichage de la table. */
    SheetTableModel getTableModel() {
        return tableModel;
    }

    /**
     * Remplace les erreurs mémorisées pour la feuille courante et rafraîchit les tables. Une liste
     * `null` efface simplement les anciennes erreurs.
     */
    public void setErrors(final List<EvaluationError> errors) {
        // The old errors are always cleared first, so a null or empty list leaves no errors.
        this.cellErrors.clear();
        if (errors != null) {
            final int size = errors.size();
            for (int i = 0; i < size; i++) {
                final EvaluationError error = errors.get(i);
                final Cell cell = error.getCell();
                // Errors without a cell cannot be placed in the grid, so they are ignored.
                if (cell != null) {
                    final int row = cell.getRowIndex();
                    final int col = cell.getColumnIndex();
                    this.cellErrors.put(cellKey(row, col), errorMessage(error));
                }
            }
        }
        this.table.repaint();
        if (this.rowHeaderTable != null) {
            this.rowHeaderTable.repaint();
        }
    }

    private static String errorMessage(final EvaluationError error) {
        final Exception exception = error.getException();
        // The message falls back from a generic label, to the exception message, to the
        // exception's class name when the message is empty.
        if (exception == null) {
            return "Erreur";
        }
        final String message = exception.getMessage();
        if (message != null && message.length() > 0) {
            return message;
        }
        return exception.getClass().getSimpleName();
    }

    /** Clé compacte ligne/colonne d'une cellule. */
    private static long cellKey(final int row, final int col) {
        // Packs row into the high 32 bits and col into the low 32 bits; the mask stops a negative
        // col from sign-extending over the row bits. Example: row 2, col 5 gives
        // 0x0000000200000005, so distinct (row, col) pairs never collide.
        return ((long) row << 32) | ((long) col & 0xffffffffL);
    }

    /** Message d'erreur mémorisé pour une cellule de la feuille, ou `null` si aucun. */
    public String getErrorMessage(final int row, final int col) {
        return this.cellErrors.get(cellKey(row, col));
    }
}
