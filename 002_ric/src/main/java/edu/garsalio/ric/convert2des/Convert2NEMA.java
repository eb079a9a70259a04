/*
 * Entry point that passes its arguments unchanged to the cli package's Convert2NEMA main.
 */
package edu.garsalio.ric.convert2des;

public class Convert2NEMA {
	
	public static void main(String[] args){
		edu.garsalio.ric.cli.convert2des.Convert2NEMA.main(args);
	}
}
