/*
 * Gives the instant at which a history entry was made.
 */
package org.dordanex.sql.component.history;

import java.time.Instant;

public interface IHistoryEntry {
    Instant getDateTime();
}
