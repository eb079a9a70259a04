package edu.garsalio.ric.volume;

public class ImageRange implements Cloneable
{
        private double imageMin,imageMax,displayMin,displayMax;
        /**
         * Both arrays stay null until a setter is called; clone keeps a null array null in the
         * copy.
         */
        private float[] slopes,intercepts;
        /** The file offsets of the voxels that hold the image max and min values. */
        private long imageMaxOffset,imageMinOffset;

        public final static double DEFAULT_DATA_SCALE_SLOPE=1;
        public final static double DEFAULT_DATA_SCALE_INTERCEPT=0;


        /**
         * Nothing checks that a min is at or below its max.
         */
        public ImageRange(double iMin,double iMax,double dMin,double dMax)
        {
                imageMin=iMin;
                imageMax=iMax;
                displayMin=dMin;
                displayMax=dMax;
        }

        public Object clone() throws CloneNotSupportedException
        {
                ImageRange ir=new ImageRange(imageMin,imageMax,displayMin,displayMax);
                ir.imageMaxOffset=imageMaxOffset;
                ir.imageMinOffset=imageMinOffset;
                // The arrays are copied element by element, so changing the clone's slopes or
                // intercepts does not affect this object.
                ir.slopes=(slopes==null)?null:new float[slopes.length];
                for (int ctr=0;slopes!=null && ctr<slopes.length;ctr++)
                {
                    ir.slopes[ctr]=slopes[ctr];
                }
                ir.intercepts=(intercepts==null)?null:new float[intercepts.length];
                for (int ctr=0;intercepts!=null && ctr<intercepts.length;ctr++)
                {
                    ir.intercepts[ctr]=intercepts[ctr];
                }
                return(ir);
        }

        /** Returns <code>true</code> if there is a default slope (=1.0) for all
         *  frames in this object, and <code>false</code> otherwise.
         * @return <code>true</code> if there is a default slope (all = 1.0) for all
         *  frames in this object, and <code>false</code> otherwise
         */
        public boolean hasDefaultDataScaleSlope()
        {
            return(hasDefaultDataScaleSlope(slopes));
        }

        /** Returns <code>true</code> if there is a default slope (=1.0) for all
         *  frames, and <code>false</code> otherwise.
         * @return <code>true</code> if there is a default slope (all = 1.0) for all
         *  frames, and <code>false</code> otherwise
         */
        public static boolean hasDefaultDataScaleSlope(float[] someSlopes)
        {
            if (someSlopes==null)
            {
                return(false);
            }
            for (int ctr=0;ctr<someSlopes.length;ctr++)
            {
                 // Exact float comparison: any element other than exactly 1.0, e.g. 0.99999994f,
                 // gives false. An empty array gives true.
                 if (someSlopes[ctr]!=someSlopes[0] || someSlopes[ctr]!=DEFAULT_DATA_SCALE_SLOPE)
                 {
                     return(false);
                 }
            }
            return(true);
        }

        /** Returns <code>true</code> if there is only a single (global) slope
         *  for all frames in this object, and <code>false</code> otherwise.
         * @return <code>true</code> if there is only a single (global) slope
         *  for all frames in this object, and <code>false</code> otherwise
         */
        public boolean hasGlobalDataScaleSlope()
        {
            // A null array gives false; an empty array gives true.
            if (slopes==null)
            {
                return(false);
            }
            for (int ctr=0;ctr<slopes.length;ctr++)
            {
                 if (slopes[ctr]!=slopes[0])
                 {
                     return(false);
                 }
            }
            return(true);
        }

        /** Returns <code>true</code> if there is a default intercept (=0.0) for all
         *  frames in this object, and <code>false</code> otherwise.
         * @return <code>true</code> if there is a default intercept (all = 0.0) for all
         *  frames in this object, and <code>false</code> otherwise
         */
        public boolean hasDefaultDataScaleIntercept()
        {
            return(hasDefaultDataScaleIntercept(intercepts));
        }

        /** Returns <code>true</code> if there is a default intercept (=0.0) for all
         *  frames, and <code>false</code> otherwise.
         * @return <code>true</code> if there is a default intercept (all = 0.0) for all
         *  frames, and <code>false</code> otherwise
         */
        public static boolean hasDefaultDataScaleIntercept(float[] someIntercepts)
        {
            if (someIntercepts==null)
            {
                return(false);
            }
            for (int ctr=0;ctr<someIntercepts.length;ctr++)
            {
                 // Zero is compared with ==, so -0.0f also counts as the default. An empty array
                 // gives true.
                 if (someIntercepts[ctr]!=someIntercepts[0] || someIntercepts[ctr]!=DEFAULT_DATA_SCALE_INTERCEPT)
                 {
                     return(false);
                 }
            }
            return(true);
        }

        /** Returns <code>true</code> if there is only a single (global) intercept
         *  for all frames in this object, and <code>false</code> otherwise.
         * @return <code>true</code> if there is only a single (global) intercept
         *  for all frames in this object, and <code>false</code> otherwise
         */
        public boolean hasGlobalDataScaleIntercept()
        {
            if (intercepts==null)
            {
                return(false);
            }
            for (int ctr=0;ctr<intercepts.length;ctr++)
            {
                 if (intercepts[ctr]!=intercepts[0])
                 {
                     return(false);
                 }
            }
            return(true);
        }


        /** Set the same scale globally for all frames to <code>val</code>. */
        public void setGlobalDataScaleSlope(int num,float val)
        {
            // num sets the frame count; 0 gives an empty array, which then counts as both default
            // and global, and a negative num throws.
            slopes=new float[num];
            for (int ctr=0;ctr<num;ctr++)
            {
               slopes[ctr]=val;
            }
        }

        /** Set the same intercept globally for all frames to <code>val</code>. */
        public void setGlobalDataScaleIntercept(int num,float val)
        {
            intercepts=new float[num];
            for (int ctr=0;ctr<num;ctr++)
            {
               intercepts[ctr]=val;
            }
        }

        /** Sets the slopes of all frames, one per frame.
         * @param val the slopes to be applied
         */
        public void setDataScaleSlopes(float[] val)
        {
            // The array is stored, not copied, so later changes by the caller show through here.
            slopes=val;
        }

        /** Returns the array of slopes for this object
         * @return the array of slopes for this object
         */
        public float[] getDataScaleSlopes()
        {
            // Returns the stored array itself; changes to it alter this object.
            return(slopes);
        }

        /** Sets the intercepts of all frames, one per frame.
         * @param val the intercepts to be applied
         */
        public void setDataScaleIntercepts(float[] val)
        {
            intercepts=val;
        }

        /** Returns the array of intercepts for this object
         * @return the array of intercepts for this object
         */
        public float[] getDataScaleIntercepts()
        {
            return(intercepts);
        }

        public void setImageMin(double val)
        {
                imageMin=val;
        }

        public double getImageMin()
        {
                return(imageMin);
        }

        public void setImageMax(double val)
        {
                imageMax=val;
        }

        public double getImageMax()
        {
                return(imageMax);
        }

        public void setDisplayMin(double val)
        {
                displayMin=val;
        }

        public double getDisplayMin()
        {
                return(displayMin);
        }

        public void setDisplayMax(double val)
        {
                displayMax=val;
        }

        public double getDisplayMax()
        {
                return(displayMax);
        }

        public void setImageMaxOffset(long val)
        {
                imageMaxOffset=val;
        }

        public long getImageMaxOffset()
        {
                return(imageMaxOffset);
        }

        public void setImageMinOffset(long val)
        {
                imageMinOffset=val;
        }

        public long getImageMinOffset()
        {
                return(imageMinOffset);
        }
}
