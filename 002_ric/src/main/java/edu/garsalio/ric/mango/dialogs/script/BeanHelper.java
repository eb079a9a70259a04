package edu.garsalio.ric.mango.dialogs.script;

import edu.garsalio.ric.utilities.AppLogger;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Looks up the bean properties of the scripting API classes for the script manager's property
 * lists and its lookup of dotted names.
 */
final class BeanHelper {
    private BeanHelper() {}

    /**
     * The bean information of a class as the Introspector gives it. A class the Introspector
     * cannot take is logged and gives bean information with no properties, so that callers can
     * always read the property descriptors.
     */
    static BeanInfo getBeanInfo(Class<?> beanType) {
        try {
            return Introspector.getBeanInfo(beanType);
        } catch (IntrospectionException ex) {
            AppLogger.warn(ex);
            return new SimpleBeanInfo() {
                @Override
                public PropertyDescriptor[] getPropertyDescriptors() {
                    return new PropertyDescriptor[0];
                }
            };
        }
    }
}
