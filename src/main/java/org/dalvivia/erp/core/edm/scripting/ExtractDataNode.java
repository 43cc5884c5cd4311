package org.dalvivia.erp.core.edm.scripting;

import com.belmeren.FlowNode;
import com.belmeren.Pin;
import com.belmeren.variable.FilePin;
import com.belmeren.variable.StringPin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Flow node extracting a piece of data from the text of a document: the first match of its regular
 * expression (its first group when it has one), an empty string when nothing matches.
 */
public class ExtractDataNode extends FlowNode {

    public ExtractDataNode() {
        super("Extraire des données");

        inputs.add(new FilePin(this, "Document", Pin.PinMode.INPUT));
        inputs.add(new StringPin(this, "Expression", Pin.PinMode.INPUT));
        outputs.add(new StringPin(this, "Donnée", Pin.PinMode.OUTPUT));
    }

    /**
     * The expression lives as the value of input pin 1, so this getter and the setter below read
     * and write the same pin that run and canBeExecuted look at.
     */
    public String getExpression() {
        return (String) getInputDataPin(1).getValue();
    }

    public void setExpression(String expression) {
        getInputDataPin(1).setValue(expression);
    }

    /**
     * Returns false without touching the output when either value is null or the file cannot be
     * read. On success the output is always set, to an empty string when nothing matches.
     */
    @Override
    public boolean run() {
        final Object file = getInputValue(1);
        if (file == null || getExpression() == null) {
            return false;
        }
        try {
            final Matcher m = Pattern.compile(getExpression()).matcher(Files.readString(((File) file).toPath()));
            // Example: the expression "No (\d+)" on text "No 42" gives "42"; without any group the
            // whole match "No 42" is given instead.
            getOutputDataPin(0).setValue(m.find() ? m.group(m.groupCount() > 0 ? 1 : 0) : "");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean canBeExecuted() {
        return inputs.get(1).isConnected();
    }
}
