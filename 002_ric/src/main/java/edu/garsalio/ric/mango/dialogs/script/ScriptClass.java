package edu.garsalio.ric.mango.dialogs.script;

/**
 * One class of the scripting API as listed in the script manager's class box: the short name a
 * script uses for it (for example m_VolMan) and the class itself. Equality and hashing use both,
 * so a new instance selects the matching entry of the class box.
 */
public class ScriptClass {
    private final String   shortName;
    private final Class<?> type;

    /**
     * Short name of fifteen spaces with a null type, used to size the class box.
     */
    public static final ScriptClass PROTOTYPE = new ScriptClass("               ", null);

    public ScriptClass(String shortName, Class<?> type) {
        this.shortName = shortName;
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) { return true; }
        if(obj == null) { return false; }
        if(getClass() != obj.getClass()) { return false; }
        ScriptClass other = (ScriptClass) obj;
        if(shortName == null) {
            if(other.shortName != null) { return false; }
        }
        else if(!shortName.equals(other.shortName)) { return false; }
        if(type == null) {
            if(other.type != null) { return false; }
        }
        else if(!type.equals(other.type)) { return false; }
        return true;
    }

    public String getShortName() {
        return shortName;
    }

    public Class<?> getType() {
        return type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (shortName == null ? 0 : shortName.hashCode());
        result = prime * result + (type == null ? 0 : type.hashCode());
        return result;
    }

    /**
     * The short name is what the class box shows and what the script manager compares against
     * its M_VOLMAN and M_CTX names.
     */
    @Override
    public String toString() {
        return shortName;
    }
}
