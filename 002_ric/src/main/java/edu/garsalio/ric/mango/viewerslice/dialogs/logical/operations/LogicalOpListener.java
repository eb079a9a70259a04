/*
 * Callback that receives the finished statistics of a logical overlay combination.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations;

import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

public interface LogicalOpListener {
    void logicalCalculationFinished(AnalysisImpl analysis);
}
