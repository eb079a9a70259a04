/*
 * Entry point that passes its arguments unchanged to the cli package's Convert2AVW main.
 */
package edu.garsalio.ric.convert2avw;

public class Convert2AVW {
	
	public static void main(String[] args){
		edu.garsalio.ric.cli.convert2avw.Convert2AVW.main(args);
	}
}
