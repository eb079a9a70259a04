/*
 * Declares DataUtility, a public class with no fields or methods.
 */
package edu.garsalio.ric.plugins.mangoplugin.diseaseanalysis;

public class DataUtility {
}
