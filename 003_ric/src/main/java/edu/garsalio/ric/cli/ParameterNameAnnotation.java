package edu.garsalio.ric.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Using the Annotation below, is essential to give a higher information content
 * to a function that requires multiple parameters. If you do not use the
 * annotation, you will end up having a meaningless parameter_0, parameter_1 in
 * case of multiple options.
 * 
 * For a single parameter, we don't necessarily need to use this annotation.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ParameterNameAnnotation {
	/**
	 * With no names given, this is a one-element array rather than an empty one. RUNTIME retention
	 * lets the names be read by reflection.
	 */
	String[] names() default "";
}
