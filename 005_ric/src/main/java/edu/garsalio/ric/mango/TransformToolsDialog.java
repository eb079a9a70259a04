/*
 * Declares a public class that has no fields, constructors or methods.
 */
package edu.garsalio.ric.mango;

public class TransformToolsDialog {
}
