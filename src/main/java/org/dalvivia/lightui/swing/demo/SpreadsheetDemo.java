/*
 * Builds a two-sheet spreadsheet panel. The first sheet holds labels, values and formula cells
 * that read a date, two amounts and a material picked from a list; the second holds ten material
 * names with their weights per kilo. Once built, all sheets go through
 * FormulaEvaluator.computeValues a first time. An action listener then keeps the model in step
 * with edits: on cells-changed it decodes the changed cells from the event parameters, stores them
 * into the matching sheet, recomputes every sheet and sends only the modified cells back through
 * the event's context. Evaluation errors are printed, not thrown.
 */
package org.dalvivia.lightui.swing.demo;

import java.awt.Color;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.dordanex.json.JSON;
import org.dordanex.json.JSONObject;
import org.dordanex.spreadsheet.formula.EvaluationError;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;
import org.dalvivia.lightui.spreadsheet.CellBorder;
import org.dalvivia.lightui.spreadsheet.CellValueList;
import org.dalvivia.lightui.spreadsheet.FormulaEvaluationResult;
import org.dalvivia.lightui.spreadsheet.FormulaEvaluator;
import org.dalvivia.lightui.spreadsheet.LightUISpreadsheet;
import org.dalvivia.lightui.spreadsheet.Sheet;
import org.dalvivia.lightui.spreadsheet.SheetCell;

public class SpreadsheetDemo extends LightUIFrame {

    SpreadsheetDemo() {
        final LightUIPanel p = createPanel();
        setContentPanel(p);
    }

    public static LightUIPanel createPanel() {
        final LightUIPanel p = new LightUIPanel();
        final LightUILine line = new LightUILine();
        // Together with setFillWidth and setWeightX on the spreadsheet below, this asks the layout
        // to stretch the sheet in both directions.
        line.setWeightY(1);
        line.setFillHeight(true);
        final LightUISpreadsheet child = new LightUISpreadsheet();
        Sheet sheet1 = new Sheet();
        sheet1.setName("Feuille1");
        sheet1.setActive(true);
        sheet1.setMode(Sheet.OperationMode.DESIGNER);
        SheetCell a1 = new SheetCell();
        a1.setValue("Spreadsheet Demo");
        a1.setFontSize(16);
        a1.setHorizontalAlignment(1);
        a1.setVerticalAlignment(1);
        a1.setBackgroundColor(Color.decode("#3c096c"));
        a1.setTextColor(Color.WHITE);
        a1.setBold(true);
        a1.setLocked(true);
        // Cells here are placed by A1-style address, while the materials sheet places them by row
        // and column index.
        sheet1.put("A1", a1);

        SheetCell c2 = new SheetCell();
        c2.setValue("Total HT");
        c2.setHorizontalAlignment(0);
        c2.setVerticalAlignment(2);
        c2.setBold(true);
        c2.setLocked(true);
        sheet1.put("C2", c2);

        SheetCell c3 = new SheetCell();
        c3.setValue("Total TVA");
        c3.setHorizontalAlignment(0);
        c3.setVerticalAlignment(0);
        c3.setBold(true);
        c3.setLocked(true);
        sheet1.put("C3", c3);

        SheetCell c4 = new SheetCell();
        c4.setValue("Total TTC");
        c4.setHorizontalAlignment(0);
        c4.setVerticalAlignment(1);
        c4.setBold(true);
        c4.setLocked(true);
        sheet1.put("C4", c4);

        SheetCell d1 = new SheetCell();
        d1.setVerticalAlignment(2);
        d1.setBorderBottom(new CellBorder(Color.BLACK, 2));
        // D1 holds the current instant, so the month text that A2 and A3 derive from it changes
        // with the date the demo runs.
        d1.setValue(Instant.now());
        sheet1.put("D1", d1);
        SheetCell d2 = new SheetCell();
        d2.setVerticalAlignment(2);
        d2.setBorderBottom(new CellBorder(Color.BLACK, 2));
        d2.setValue(12);
        sheet1.put("D2", d2);
        SheetCell d3 = new SheetCell();
        d3.setVerticalAlignment(0);
        d3.setValue(new BigDecimal("0.3"));
        sheet1.put("D3", d3);
        SheetCell a2 = new SheetCell();
        a2.setValue("");
        // A2 and A3 both compute a month name from D1, one through a TEXT format and one by
        // indexing a CHOOSE list with MONTH(D1); for a date in March, MONTH gives 3 and CHOOSE
        // picks its third entry.
        a2.setFormula("=TEXT(D1,\"mmmm\")");
        sheet1.put("A2", a2);
        SheetCell a3 = new SheetCell();
        a3.setValue("");
        a3.setFormula("=CHOOSE(MONTH(D1),\"janvier\",\"février\",\"mars\",\"avril\",\"mai\",\"juin\",\"juillet\",\"août\",\"septembre\",\"octobre\",\"novembre\",\"décembre\")");
        sheet1.put("A3", a3);
        SheetCell d4 = new SheetCell();
        d4.setValue(0);
        d4.setFormula("D2+D3");
        d4.setLocked(true);
        d4.setHorizontalAlignment(2);
        d4.setVerticalAlignment(1);
        d4.setBackgroundColor(Color.decode("#3c6e71"));
        d4.setTextColor(Color.WHITE);
        sheet1.put("D4", d4);
        SheetCell c6 = new SheetCell();
        c6.setValue("Matière");
        c6.setHorizontalAlignment(0);
        c6.setVerticalAlignment(1);
        c6.setBold(true);
        c6.setLocked(true);
        sheet1.put("C6", c6);
        SheetCell d6 = new SheetCell();
        d6.setValue("Cuivre");
        d6.setVerticalAlignment(1);
        // The value list reads the material names from the Matieres sheet, which
        // createMaterialsSheet fills at A2:A11; D6 starts on one of those names so D7's lookup
        // finds a match.
        d6.setValueList(new CellValueList("Matieres!A2:A11"));
        sheet1.put("D6", d6);

        SheetCell c7 = new SheetCell();
        c7.setValue("Poids au kilo");
        c7.setHorizontalAlignment(0);
        c7.setVerticalAlignment(1);
        c7.setBold(true);
        c7.setLocked(true);
        sheet1.put("C7", c7);
        SheetCell d7 = new SheetCell();
        d7.setValue(0);
        // Looks up D6 in the first column of Matieres!A2:B11 and returns column 2, the weight,
        // with the trailing 0 asking for an exact match. With D6 = Cuivre, D7 becomes 8.96 and D8
        // below becomes 10 * 8.96 = 89.6.
        d7.setFormula("=RECHERCHEV(D6,Matieres!A2:B11,2,0)");
        d7.setLocked(true);
        d7.setVerticalAlignment(1);
        d7.setBackgroundColor(Color.decode("#3c6e71"));
        d7.setTextColor(Color.WHITE);
        sheet1.put("D7", d7);

        SheetCell d8 = new SheetCell();
        d8.setFormula("=10*D7");
        sheet1.put("D8", d8);

        sheet1.setColumnWidth(0, 130);
        sheet1.setColumnWidth(2, 110);
        sheet1.setColumnWidth(3, 100);
        sheet1.getRow(0).setHeight(60);
        sheet1.getRow(3).setHeight(80);
        sheet1.setLastVisibleColumnIndex(4);
        sheet1.setLastVisibleRowIndex(8);

        child.add(sheet1);
        child.add(createMaterialsSheet());
        System.out.println("SpreadsheetDemo.SpreadsheetDemo()" + sheet1.toJSON().toString(2));
        child.setFillWidth(true);
        child.setWeightX(1);
        line.addChild(child);
        p.addLine(line);

        // Evaluated once before the listener exists, so formula cells hold computed values when
        // first shown; errors are only printed.
        recalculate(child);

        child.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // For cells-changed, params is laid out as sheet UUID, count, then count cell JSON
                // strings. For example, [5, 2, json, json] puts two cells into the sheet whose
                // UUID is 5.
                List<?> params = evt.getParams();
                long t1 = System.currentTimeMillis();
                System.out.println("SpreadsheetDemo.createPanel().new LightUIActionListener() {...}.actionPerformed()" + params);
                if (evt.getType().equals("cells-changed")) {
                    // Each sheet's UUID is compared with params.get(0); only the matching sheet
                    // receives the decoded cells, and the others are skipped.
                    for (Sheet s : child.getSheets()) {
                        int sheetUUID = (Integer) params.get(0);
                        if (s.getUUID() != sheetUUID)
                            continue;
                        int size = (Integer) params.get(1);
                        for (int i = 0; i < size; i++) {
                            String cellRef = (String) params.get(2 + i);
                            // A fresh cell is built from each JSON string and stored at its own
                            // row and column indexes, not at a position chosen by the loop.
                            SheetCell cell = new SheetCell();
                            cell.fromJSON((JSONObject) JSON.parse(cellRef));
                            System.out.println(cell);
                            // FIXME manage multi-sheets changes
                            s.put(cell.getRowIndex(), cell.getColumnIndex(), cell);
                        }
                    }
                    // All sheets are recomputed after the edits are stored, because a formula on
                    // one sheet may read cells on another, as D7 reads Matieres.
                    FormulaEvaluationResult result = SpreadsheetDemo.recalculate(child);
                    long t2 = System.currentTimeMillis();
                    System.out.println("SpreadsheetDemo " + (t2 - t1) + "ms");
                    // send changes to client side
                    for (Map.Entry<Sheet, List<SheetCell>> entry : result.getModifiedCells().entrySet()) {
                        List<SheetCell> modifiedCells = entry.getValue();
                        System.out.println("Modified cells: " + modifiedCells + " " + evt.getContext());
                        // Sheets with no modified cells are skipped, so the client receives one
                        // update per sheet that actually changed.
                        if (!modifiedCells.isEmpty()) {
                            evt.getContext().update(child, entry.getKey(), modifiedCells);
                        }
                    }
                } else if (evt.getType().equals("sheet-changed")) {
                    System.out.println("Sheet changed : " + params);
                }
            }
        });
        return p;
    }

    /**
     * Builds the lookup table: a header row at A1:B1, then material i at row i+1 column 0 and its
     * weight at row i+1 column 1, so the ten entries fill A2:B11. For example, i = 3 puts Cuivre
     * and 8.96 on the fifth row.
     */
    private static Sheet createMaterialsSheet() {
        Sheet sheet = new Sheet();
        sheet.setName("Matieres");
        sheet.setMode(Sheet.OperationMode.DESIGNER);

        SheetCell headerName = new SheetCell();
        headerName.setValue("Matière");
        headerName.setBold(true);
        headerName.setLocked(true);
        headerName.setBackgroundColor(Color.decode("#3c096c"));
        headerName.setTextColor(Color.WHITE);
        headerName.setVerticalAlignment(1);
        sheet.put("A1", headerName);

        SheetCell headerWeight = new SheetCell();
        headerWeight.setValue("Poids au kilo");
        headerWeight.setBold(true);
        headerWeight.setLocked(true);
        headerWeight.setBackgroundColor(Color.decode("#3c096c"));
        headerWeight.setTextColor(Color.WHITE);
        headerWeight.setHorizontalAlignment(0);
        headerWeight.setVerticalAlignment(1);
        sheet.put("B1", headerWeight);

        String[] materials = {
                "Acier",
                "Aluminium",
                "Bronze",
                "Cuivre",
                "Fonte",
                "Inox",
                "Laiton",
                "Plomb",
                "Titane",
                "Zinc"
        };
        // Parallel to materials: weights[i] belongs to materials[i], so both arrays must keep the
        // same length and order, since the loop bound comes from materials alone.
        String[] weights = {
                "7.85",
                "2.70",
                "8.80",
                "8.96",
                "7.20",
                "8.00",
                "8.50",
                "11.34",
                "4.51",
                "7.14"
        };

        int materialCount = materials.length;
        for (int i = 0; i < materialCount; i++) {
            SheetCell name = new SheetCell();
            name.setValue(materials[i]);
            name.setLocked(true);
            sheet.put(i + 1, 0, name);

            SheetCell weight = new SheetCell();
            // Weights are parsed as BigDecimal from strings, so a value like 8.96 is kept exactly
            // rather than as the nearest double.
            weight.setValue(new BigDecimal(weights[i]));
            weight.setHorizontalAlignment(0);
            sheet.put(i + 1, 1, weight);
        }

        sheet.setColumnWidth(0, 130);
        sheet.setColumnWidth(1, 110);
        sheet.setLastVisibleColumnIndex(3);
        sheet.setLastVisibleRowIndex(12);
        return sheet;
    }

    /**
     * Runs FormulaEvaluator.computeValues over every sheet of the spreadsheet and prints each
     * evaluation error as sheet!address with its message; the result is returned so the listener
     * can push the modified cells.
     */
    private static FormulaEvaluationResult recalculate(final LightUISpreadsheet child) {
        FormulaEvaluationResult result = FormulaEvaluator.computeValues(child.getSheets());
        for (EvaluationError error : result.getErrors()) {
            System.out
                    .println("SpreadsheetDemo.recalculate() error " + error.getSheet().getSheetName() + "!" + error.getCell().getAddress() + " : " + error.getException().getMessage());
        }
        return result;
    }

    public static void main(String[] args) throws Exception {
        final SpreadsheetDemo f = new SpreadsheetDemo();
        f.setTitle("Spreadsheet Demo");
        LightUIFrameDemo.showFrame(f);
    }

}
