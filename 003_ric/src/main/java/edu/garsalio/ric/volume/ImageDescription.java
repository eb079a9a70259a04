package edu.garsalio.ric.volume;

/** This stores the meta data about an image.  It is an attempt to store
 *  properties about an image.
 */
public class ImageDescription implements Cloneable
{
        private String scanID,scanName,scanTime,scanDate,description;
        /**
         * Set by every setter and never cleared; neither constructor sets it, and clone copies it.
         */
        private boolean edited;

        public ImageDescription()
        {
            description="";
            scanDate="";
            scanTime="";
            scanName="";
            scanID="";
        }

        /** Creates the description
         * @param anID an identification string, usually a patient identification string
         * @param aName a name identifying the patient
         * @param aTime the scan time
         * @param aDate the scan date
         * @param aDescription a description of the scan
         */
        public ImageDescription(String anID,String aName,String aTime,String aDate,String aDescription)
        {
                // Arguments are stored as given, so nulls stay null, unlike the no-argument
                // constructor, which uses empty strings.
                scanID=anID;
                scanName=aName;
                scanTime=aTime;
                scanDate=aDate;
                description=aDescription;
        }

        public Object clone()
        {
                Object ob=null;
                // Shallow copy; the fields are Strings and a boolean, so nothing mutable is
                // shared. Any exception is swallowed and null is returned.
                try { ob=super.clone(); } catch(Exception ex){}
                return(ob);
        }

        public String getID(){return(scanID);}

        public void setID(String anID)
        {
                scanID=anID;
                edited=true;
        }

        public String getName(){return(scanName);}

        public void setName(String aName)
        {
                scanName=aName;
                edited=true;
        }

        public String getTime(){return(scanTime);}

        public void setTime(String aTime)
        {
                scanTime=aTime;
                edited=true;
        }

        public String getDate(){return(scanDate);}

        public void setDate(String aDate)
        {
                scanDate=aDate;
                edited=true;
        }

        public String getDescription(){return(description);}

        public void setDescription(String aDescription)
        {
                description=aDescription;
                edited=true;
        }

        /**
         * For example, ID "123" and name "Doe" give "123 Doe"; getAllTime puts the date first.
         */
        public String getAllID(){return(scanID+" "+scanName);}

        public String getAllTime(){return(scanDate+" "+scanTime);}

        public boolean hasBeenEdited(){return(edited);}
}
