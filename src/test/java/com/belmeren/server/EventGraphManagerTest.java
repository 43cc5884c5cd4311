package com.belmeren.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmeren.Engine;
import com.belmeren.EventGraph;
import com.belmeren.WaitForFile;
import com.belmeren.function.desktop.OpenFile;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventGraphManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storesStartsBlocksResumesAndRemovesGraphs() throws Exception {
        File dir = this.tmp.newFolder("graphs");
        File go = new File(this.tmp.getRoot(), "go");
        Engine engine = new Engine();
        engine.register("WaitForFile", WaitForFile.class);
        EventGraphManager manager = new EventGraphManager(dir, engine);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        manager.addListener(new GraphManagerListener() {
            @Override
            public void executionStarted(EventGraph graph) {
            }

            @Override
            public void executionResumed(EventGraph graph) {
            }

            @Override
            public void executionEndedSuccessfully(EventGraph graph) {
                events.add("ended " + graph.getUUID());
            }

            @Override
            public void executionBlocked(EventGraph graph) {
                events.add("blocked " + graph.getUUID());
            }
        });

        EventGraph waiting = WaitForFile.graph(go);
        String uuid = waiting.getUUID();
        EventGraph other = new EventGraph();
        other.addNode(new OpenFile());
        manager.add(waiting);
        manager.add(other);
        assertTrue(new File(dir, uuid + ".json").exists());

        Set<String> stored = new EventGraphManager(dir, engine).getStates().stream()
                .map(EventGraphState::getUuid).collect(Collectors.toSet());
        assertEquals(Set.of(uuid, other.getUUID()), stored);

        manager.remove(other.getUUID());
        assertFalse(new File(dir, other.getUUID() + ".json").exists());

        manager.start(uuid);
        assertEquals("blocked " + uuid, events.poll(10, TimeUnit.SECONDS));
        assertTrue(new File(dir, uuid + ".blocked").exists());
        assertTrue(manager.getState(uuid).isBlocked());

        assertTrue(go.createNewFile());
        assertEquals(List.of(uuid), manager.resumeAllBlocked());
        assertEquals("ended " + uuid, events.poll(10, TimeUnit.SECONDS));
        assertEquals(List.of(), List.of(dir.list()));
    }
}
