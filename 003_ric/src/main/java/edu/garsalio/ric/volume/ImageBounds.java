package edu.garsalio.ric.volume;

public class ImageBounds
{
        private int xMin,xMax,yMin,yMax,zMin,zMax;
        private int tMin,tMax;
        /**
         * Set only by setValues and copied by the copy constructor; the setRange and
         * setTimeRange methods leave it unchanged.
         */
        private boolean valuesSet;

        public ImageBounds()
        {

        }

        public ImageBounds(int minX,int maxX,int minY,int maxY,int minZ,int maxZ)
        {
                setValues(minX,maxX,minY,maxY,minZ,maxZ);
        }

        /** Creates a copy of the given bounds, time range included.
         * @param ib the bounds to copy
         */
        public ImageBounds(ImageBounds ib)
        {
                xMin=ib.xMin;
                xMax=ib.xMax;
                yMin=ib.yMin;
                yMax=ib.yMax;
                zMin=ib.zMin;
                zMax=ib.zMax;
                tMin=ib.tMin;
                tMax=ib.tMax;
                valuesSet=ib.valuesSet;
        }

        public void setValues(int minX,int maxX,int minY,int maxY,int minZ,int maxZ)
        {
                xMin=minX;
                xMax=maxX;
                yMin=minY;
                yMax=maxY;
                zMin=minZ;
                zMax=maxZ;
                valuesSet=true;
        }

        /** Set the range of timepoints
         * @param minT the minimum timepoint to be set
         * @param maxT the maximum timepoint to be set
         */
        public void setTimeRange(int minT,int maxT)
        {
            tMin=minT;
            tMax=maxT;
        }

        /** Set the range of columns.
         * @param minX the minimum column to be set
         * @param maxX the maximum column to be set
         */
        public void setRangeX(int minX,int maxX)
        {
            xMin=minX;
            xMax=maxX;
        }

        /** Set the range of rows.
         * @param minY the minimum row to be set
         * @param maxY the maximum row to be set
         */
        public void setRangeY(int minY,int maxY)
        {
            yMin=minY;
            yMax=maxY;
        }

        /** Set the range of slices.
         * @param minZ the minimum slice to be set
         * @param maxZ the maximum slice to be set
         */
        public void setRangeZ(int minZ,int maxZ)
        {
            zMin=minZ;
            zMax=maxZ;
        }

        /** Set the range of timepoints; the same as setTimeRange.
         * @param minT the minimum timepoint to be set
         * @param maxT the maximum timepoint to be set
         */
        public void setRangeT(int minT,int maxT)
        {
            setTimeRange(minT,maxT);
        }

        /** Returns true if the voxel lies within the spatial ranges, ends included; the time
         * range is ignored.
         */
        public boolean inBounds(int x,int y,int z)
        {
            return(x>=xMin && x<=xMax && y>=yMin && y<=yMax && z>=zMin && z<=zMax);
        }

        public boolean valuesHaveBeenSet()
        {
                return(valuesSet);
        }

        public int getMinX(){return(xMin);}

        public int getMaxX(){return(xMax);}

        public int getMinY(){return(yMin);}

        public int getMaxY(){return(yMax);}

        public int getMinZ(){return(zMin);}

        public int getMaxZ(){return(zMax);}

        /** Get the minimum timepoint.
        * @return the minimum timepoint
        */
       public int getMinT()
       {
           return(tMin);
       }

       /** Get the maximum timepoint.
        * @return the maximum timepoint
       */
      public int getMaxT()
      {
          return(tMax);
      }

        /**
         * True when any spatial axis has equal min and max; the time range is ignored. For
         * example, x [0,255], y [0,255], z [10,10] gives true.
         */
        public boolean isSingleSlice()
        {
                return(xMin==xMax || yMin==yMax || zMin==zMax);
        }

        public String toString()
        {
                // Example output: "[0, 255] [0, 255] [0, 59] [0, 9]".
                return("["+xMin+", "+xMax+"]" + " ["+yMin+", "+yMax+"]" + " ["+zMin+", "+zMax+"]"+" [" + tMin + ", " + tMax + "]");
        }
}
