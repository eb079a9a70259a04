/*
 * Pairs a method signature with its return type, plus a signature with user input and a variable
 * name that are filled in later through setters. Ordering, equality and hashing all use the
 * signature alone, so two instances with different return types count as equal and sort together.
 * Printing an instance gives its signature.
 */
package edu.garsalio.ric.mango.dialogs.script;

public class ScriptMethod implements Comparable<ScriptMethod> {
    private Class<?> returnType;
    private String   signature;
    private String   signatureWithUserInput;
    private String   variableName;

    /**
     * A shared instance whose signature is fifteen spaces and whose return type is null.
     */
    public static final ScriptMethod PROTOTYPE = new ScriptMethod("               ", null);

    public ScriptMethod(String signature, Class<?> returnType) {
        this.signature = signature;
        this.returnType = returnType;
    }

    @Override
    public int compareTo(ScriptMethod sm) {
        // This is plain String ordering by signature, so "abs(x)" sorts before "max(a,b)".
        return signature.compareTo(sm.signature);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) { return true; }
        if(obj == null) { return false; }
        if(getClass() != obj.getClass()) { return false; }
        ScriptMethod other = (ScriptMethod) obj;
        // Two null signatures count as equal; the return type, user-input signature and variable
        // name are ignored.
        if(signature == null) {
            if(other.signature != null) { return false; }
        }
        else if(!signature.equals(other.signature)) { return false; }
        return true;
    }

    public Class<?> getReturnType() {
        return returnType;
    }

    public String getSignature() {
        return signature;
    }

    public String getSignatureWithUserInput() {
        return signatureWithUserInput;
    }

    public String getVariableName() {
        return variableName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash is 31 plus the signature's hash, or 31 for a null signature, which keeps it
        // consistent with equals.
        result = prime * result + (signature == null ? 0 : signature.hashCode());
        return result;
    }

    public void setReturnType(Class<?> returnType) {
        this.returnType = returnType;
    }

    /**
     * Changing the signature changes the hash and sort position, so an instance held in a hashed
     * or sorted collection has to be removed before this and added back after it.
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSignatureWithUserInput(String signatureWithUserInput) {
        this.signatureWithUserInput = signatureWithUserInput;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    @Override
    public String toString() {
        // Lists that show items through toString display the bare signature.
        return signature;
    }
}
