package com.belmeren;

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

    @Override
    public boolean run() {
        if (!((File) getInputValue(1)).exists()) {
            throw new EventGraph.BlockedException();
        }
        return true;
    }
}
