package com.belmeren;

import com.belmeren.function.desktop.OpenFile;
import com.belmeren.variable.FilePin;

import java.io.File;

/**
 * Test node that blocks its graph until the file on its input exists.
 */
public class WaitForFile extends FlowNode {

    public WaitForFile() {
        super("Wait For File");
        inputs.add(new FilePin(this, "File", Pin.PinMode.INPUT));
    }

    /**
     * A graph that blocks until the file exists, then opens no file.
     */
    public static EventGraph graph(File file) {
        WaitForFile wait = new WaitForFile();
        wait.getInputDataPin(0).setValue(file);
        OpenFile open = new OpenFile();
        EventGraph graph = new EventGraph();
        graph.addNode(wait);
        graph.addNode(open);
        graph.connect(wait.getOutputs().get(0), open.getInputs().get(0));
        return graph;
    }

    @Override
    public boolean run() {
        if (!((File) getInputValue(1)).exists()) {
            throw new EventGraph.BlockedException();
        }
        return true;
    }
}
