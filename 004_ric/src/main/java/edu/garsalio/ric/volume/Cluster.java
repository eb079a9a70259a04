package edu.garsalio.ric.volume;

/**
 * One cluster found by a cluster or connected-component analysis: its statistics and the volume
 * it was found in.
 */
public interface Cluster {

	public Analysis getAnalysis();

	public ImageVolume getVolume();
}
