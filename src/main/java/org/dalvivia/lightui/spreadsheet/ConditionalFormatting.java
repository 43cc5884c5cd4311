package org.dalvivia.lightui.spreadsheet;

import java.util.ArrayList;
import java.util.List;

import org.dordanex.json.JSONAble;
import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

public class ConditionalFormatting implements JSONAble {

    /** Rules, evaluated in order: the first matching rule wins. */
    private final List<ConditionalFormattingRule> rules = new ArrayList<ConditionalFormattingRule>();

    public ConditionalFormatting() {
    }

    public ConditionalFormatting(JSONObject json) {
        fromJSON(json);
    }

    /**
     * @return the rules list, first matching rule wins
     */
    public List<ConditionalFormattingRule> getRules() {
        return this.rules;
    }

    /**
     * Each rule is stored as a copy, so later changes to the caller's rule objects do not affect
     * this formatting.
     */
    public void setRules(List<ConditionalFormattingRule> rules) {
        this.rules.clear();
        if (rules != null) {
            for (int i = 0; i < rules.size(); i++) {
                this.rules.add(rules.get(i).copy());
            }
        }
    }

    /**
     * @return true when no rule is defined
     */
    public boolean isEmpty() {
        return this.rules.isEmpty();
    }

    /**
     * Returns the first rule matching the given value.
     * 
     * @param value the cell value
     * @param type the cell value type
     * @return the first matching rule or null
     */
    public ConditionalFormattingRule getMatchingRule(Object value, SheetCell.ValueType type) {
        for (int i = 0; i < this.rules.size(); i++) {
            final ConditionalFormattingRule rule = this.rules.get(i);
            if (rule.matches(value, type))
                return rule;
        }
        return null;
    }

    /**
     * Returns the first rule matching the value it targets. Each rule evaluates its own cell:
     *
     * <ul>
     *   <li>non-empty testCell: the cell designated by this reference in {@code sheet}, by absolute
     *       position; rules with an invalid reference are skipped.</li>
     *   <li>empty testCell (or null sheet): the given cell itself.</li>
     * </ul>
     * 
     * @param sheet the sheet to resolve the testCell references against
     * @param cell the displayed cell, used by the empty-testCell rules
     * @return the first matching rule or null
     */
    public ConditionalFormattingRule getMatchingRule(Sheet sheet, SheetCell cell) {
        for (int i = 0; i < this.rules.size(); i++) {
            final ConditionalFormattingRule rule = this.rules.get(i);
            final String ref = rule.getTestCellRef();
            final Object value;
            final SheetCell.ValueType type;
            // With a null sheet every rule falls back to testing the displayed cell, even when it
            // has a testCell reference.
            if (ref.isEmpty() || sheet == null) {
                value = cell.getValue();
                type = cell.getValueType();
            } else {
                if (!ConditionalFormattingRule.isValidCellRef(ref))
                    continue;
                // The reference is resolved as an absolute position, so every displayed cell tests
                // the same cell, for example A6.
                final SheetCell testCell = sheet.get(sheet.getRowIndex(ref), sheet.getColumnIndex(ref));
                value = testCell == null ? null : testCell.getValue();
                // A missing tested cell is treated as a null STRING value, which matches IS_EMPTY
                // and never matches numeric operators.
                type = testCell == null ? SheetCell.ValueType.STRING : testCell.getValueType();
            }
            if (rule.matches(value, type))
                return rule;
        }
        return null;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject json = new JSONObject();
        final JSONArray array = new JSONArray();
        for (int i = 0; i < this.rules.size(); i++) {
            array.add(this.rules.get(i).toJSON());
        }
        json.put("rules", array);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        this.rules.clear();
        final JSONArray array = json.optJSONArray("rules");
        if (array != null) {
            // Each entry becomes a rule through fromJSON; an unknown "op" throws
            // IllegalArgumentException and stops the load partway through, after the list has been
            // cleared.
            for (int i = 0, size = array.size(); i < size; i++) {
                this.rules.add(new ConditionalFormattingRule(array.getJSONObject(i)));
            }
        }
    }

}
