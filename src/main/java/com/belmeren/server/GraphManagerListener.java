package com.belmeren.server;

import com.belmeren.EventGraph;

/**
 * Listener notified about the execution of the managed graphs.<br />
 * It provides {@link #executionStarted(EventGraph)}, {@link #executionResumed(EventGraph)}, {@link #executionEndedSuccessfully(EventGraph)} and {@link #executionBlocked(EventGraph)}
 */
public interface GraphManagerListener {

	
	void executionStarted(EventGraph graph) ;
	
	void executionResumed(EventGraph graph) ;

	/**
	 * Called after the graph's stored files have been deleted.
	 */
	void executionEndedSuccessfully(EventGraph graph);
	
	/**
	 * Called after the graph has been saved with its current state.
	 */
	void executionBlocked(EventGraph graph);
}
