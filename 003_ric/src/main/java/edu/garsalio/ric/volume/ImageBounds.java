package edu.garsalio.ric.volume;

public class ImageBounds
{
        private int xMin,xMax,yMin,yMax,zMin,zMax;
        private int tMin,tMax;
        /**
         * Set only by setValues; setTimeRange leaves it unchanged.
         */
        private boolean valuesSet;

        public ImageBounds()
        {

        }

        public ImageBounds(int minX,int maxX,int minY,int maxY,int minZ,int maxZ)
        {
                setValues(minX,maxX,minY,maxY,minZ,maxZ);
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
