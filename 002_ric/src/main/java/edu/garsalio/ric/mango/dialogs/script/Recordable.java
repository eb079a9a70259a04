/*
 * Recordable objects find a method by signature and modifiers, give their script object name, and
 * record actions under a variable name, optionally with arguments, a display flag and an
 * invocation target.
 */
package edu.garsalio.ric.mango.dialogs.script;

import java.lang.reflect.Method;

public interface Recordable {
    public Method findRecordableMethod(String signature, int modifiers);

    public String getScriptObjectName();

    public void recordAction(String variableName);

    public void recordAction(String variableName, String[] args);

    public void recordAction(String variableName, String[] args, boolean displayCommand);

    public void recordAction(String variableName, String[] args, boolean displayCommand, Recordable invocationTarget);
}
