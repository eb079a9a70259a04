package edu.garsalio.ric.mango.dialogs.script;

/**
 * One property or public field of a scripting API class as listed in the script manager's
 * properties box: its name and its type. Ordering, equality and hashing use only the name.
 */
public class ScriptField implements Comparable<ScriptField> {
    private final String   name;
    private final Class<?> type;

    public ScriptField(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public int compareTo(ScriptField sf) {
        return name.compareTo(sf.name);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) { return true; }
        if(obj == null) { return false; }
        if(getClass() != obj.getClass()) { return false; }
        ScriptField other = (ScriptField) obj;
        if(name == null) {
            if(other.name != null) { return false; }
        }
        else if(!name.equals(other.name)) { return false; }
        return true;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (name == null ? 0 : name.hashCode());
        return result;
    }

    /**
     * The name alone is what a script writes after the variable, as in m_VolMan.name.
     */
    @Override
    public String toString() {
        return name;
    }
}
