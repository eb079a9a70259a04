/*
 * Entry point that hands all arguments on to the command-line Newmat main.
 */
package edu.garsalio.ric.newmat;

public class Newmat {
	public static void main(String[] args) {
		edu.garsalio.ric.cli.newmat.Newmat.main(args);
	}
}
