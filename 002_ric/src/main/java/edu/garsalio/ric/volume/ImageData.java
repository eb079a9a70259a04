package edu.garsalio.ric.volume;

public interface ImageData {
    /**
     * Gets the value at the given index.
     * 
     * @param i
     *            the x index
     * @param j
     *            the y index
     * @param k
     *            the z index
     * 
     * @return the value at the index
     */
    public double getValue(int i, int j, int k);

    /**
     * Gets the value at the given index, where the 4th index selects the
     * component or sub-volume.
     * 
     * @param i
     *            the x index
     * @param j
     *            the y index
     * @param k
     *            the z index
     * @param l
     *            the index (component/sub-volume) number
     * 
     * @return the value at the index
     */
    public double getValue(int i, int j, int k, int l);
}
