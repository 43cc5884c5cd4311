package com.belmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmeren.function.desktop.OpenFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dordanex.json.JSON;
import org.dordanex.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventGraphTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The node throws only on its first run. First run of b: runs is [a, b], indexOf b is 1, which
     * equals size-1, so it blocks. On resume, runs is [a, b, b], indexOf is 1 and size-1 is 2, so
     * it returns true.
     */
    private static FlowNode recording(String name, List<String> runs, boolean blockOnce) {
        FlowNode node = new FlowNode(name);
        node.setExecutor(() -> {
            runs.add(name);
            if (blockOnce && runs.indexOf(name) == runs.size() - 1) {
                throw new EventGraph.BlockedException();
            }
            return true;
        });
        return node;
    }

    @Test
    public void runsInExecutionOrderAndResumesBlockedNode() {
        List<String> runs = new ArrayList<>();
        List<String> active = new ArrayList<>();
        FlowNode a = recording("a", runs, false);
        FlowNode b = recording("b", runs, true);
        FlowNode c = recording("c", runs, false);
        EventGraph graph = new EventGraph();
        // The nodes are added out of order, so the run order must come from the connections.
        graph.addNode(c);
        graph.addNode(a);
        graph.addNode(b);
        graph.connect(a.getOutputs().get(0), b.getInputs().get(0));
        graph.connect(b.getOutputs().get(0), c.getInputs().get(0));
        graph.addListener(new EventGraphListener() {
            @Override
            public void nodeActivated(Node node) {
                active.add(node.getName());
            }

            @Override
            public void nodeDeactivated(Node node) {
                active.remove(node.getName());
            }
        });

        graph.start();
        assertEquals(List.of("a", "b"), runs);
        assertTrue(graph.isBlocked());
        assertFalse(graph.isEnded());
        // The blocked node b must also have been deactivated, leaving no active node.
        assertTrue(active.isEmpty());

        graph.resume();
        // b appears twice because the blocked run is recorded too.
        assertEquals(List.of("a", "b", "b", "c"), runs);
        assertFalse(graph.isBlocked());
        assertTrue(graph.isEnded());
    }

    @Test
    public void blockedGraphResumesAfterJSONRoundTrip() throws Exception {
        Engine engine = new Engine();
        engine.register("WaitForFile", WaitForFile.class);
        File file = new File(this.tmp.getRoot(), "go");
        EventGraph graph = WaitForFile.graph(file);
        // Set before start, so the export must carry the parameter as well as the state.
        graph.setParameter("_schema_name_", "s1");
        graph.start();
        assertTrue(graph.isBlocked());

        String text = graph.exportGraphAndState(engine).toString();
        EventGraph read = new EventGraph();
        read.initFromJSON((JSONObject) JSON.parse(text), engine);
        assertEquals(graph.getUUID(), read.getUUID());
        assertEquals("s1", read.getParameter("_schema_name_"));
        assertEquals(file, read.getNodes().get(0).getInputValue(1));
        assertTrue(read.isBlocked());
        // Exporting the read graph must give the same text, so the round trip loses nothing.
        assertEquals(text, read.exportGraphAndState(engine).toString());

        read.resume();
        // With no file yet, resuming leaves the graph blocked.
        assertTrue(read.isBlocked());
        assertTrue(file.createNewFile());
        read.resume();
        assertTrue(read.isEnded());
    }

    @Test(expected = IllegalArgumentException.class)
    public void dataPinCannotFeedExecutionPin() {
        WaitForFile wait = new WaitForFile();
        OpenFile open = new OpenFile();
        // connect itself must throw; the graph is never started.
        new EventGraph().connect(wait.getOutputs().get(0), open.getInputs().get(1));
    }
}
