package org.dordanex.ocr.extractor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

/**
 * A data extractor.
 */
public class DataExtractor {

    private String name = "";
    private String uuid;
    private final List<DataExtractorRule> rules = new ArrayList<>();

    /**
     * Make a data extractor.
     */
    public DataExtractor() {
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * Set the name.
     * @param name The new name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the name.
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the UUID.
     * @return The UUID.
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Add a rule.
     * @param rule The rule to add.
     */
    public void add(DataExtractorRule rule) {
        this.rules.add(rule);
    }

    /**
     * Get the first rule.
     * @return The first rule. May return null if no rules exist.
     */
    public DataExtractorRule getFirstRule() {
        if (this.rules.isEmpty()) {
            return null;
        }

        return this.rules.get(0);
    }

    /**
     * Get the rules.
     * @return The rules.
     */
    public List<DataExtractorRule> getRules() {
        // Returns the live list, so changes made by the caller change this extractor.
        return rules;
    }

    /**
     * Load this data extractor from JSON.
     * @param obj The JSON object.
     */
    public void loadFromJSON(JSONObject obj) {
        // Clearing comes first, so a call on an extractor that already holds rules replaces them
        // rather than appending. If a later read fails, the rules stay empty while the name and
        // UUID may already be overwritten.
        this.rules.clear();
        this.name = obj.getString("name");
        // The UUID from the JSON replaces the random one made in the constructor, so a saved
        // extractor keeps its identity across a save and load.
        this.uuid = obj.getString("uuid");

        JSONArray ruleArray = obj.getJSONArray("rules");

        for (Object item : ruleArray) {
            DataExtractorRule rule = new DataExtractorRule();
            // Each array element must be a JSON object; any other element fails this cast.
            rule.loadFromJSON((JSONObject) item);
            this.rules.add(rule);
        }
    }

    /**
     * Save this data extractor as JSON.
     * @return The JSON object.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put("name", this.name);
        result.put("uuid", this.uuid);
        JSONArray ruleArray = new JSONArray();
        for (DataExtractorRule rule : this.rules) {
            ruleArray.add(rule.toJSON());
        }
        result.put("rules", ruleArray);
        return result;
    }
}
